/*
 * Reads the engine's output from the file named by the KEENGAME_LOG environment variable, counting
 * only bytes written after this object was made. Every query re-reads the file and keeps only
 * lines with the "[keengame] " prefix. has matches them in order, and await polls has until it
 * succeeds or ten seconds pass.
 */
package com.qualetra.monsterio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The lines the engine stand-in appended to KEENGAME_LOG since this object was made. */
public final class EngineLog
{
    private static final Path LOG = Paths.get(System.getenv("KEENGAME_LOG"));
    /**
     * The file's byte length at construction marks where this log starts, and lines() decodes only
     * the bytes after it.
     */
    private final long m_start = read().length;

    private static byte[] read()
    {
        try
        {
            // A missing file reads as empty, so a log made before the engine writes anything
            // starts at 0.
            return Files.exists(LOG) ? Files.readAllBytes(LOG) : new byte[0];
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public List<String> lines()
    {
        byte[] all = read();
        String text = new String(all, (int) m_start, all.length - (int) m_start, StandardCharsets.UTF_8);
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n"))
            if (line.startsWith("[keengame] "))
                lines.add(line.substring(11));
        return lines;
    }

    /** Waits up to ten seconds for a line that starts with each of the given texts, in order. */
    public boolean await(String... starts)
    {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; )
        {
            if (has(starts))
                return true;
            try
            {
                // Polls every 10 ms. An interruption gives up with false instead of an error.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }
        List<String> lines = lines();
        lines.removeIf(line -> line.startsWith("fillAudioBuffer"));
        throw new AssertionError("engine lines " + Arrays.toString(starts) + " not in " + lines);
    }

    /**
     * Matches the starts in order against the lines, skipping others. For starts "create" and
     * "update" over lines create, initialize, update, i reaches 1 at create and 2 at update, so
     * the result is true.
     */
    public boolean has(String... starts)
    {
        int i = 0;
        for (String line : lines())
            if (i < starts.length && line.startsWith(starts[i]))
                i++;
        return i == starts.length;
    }
}
