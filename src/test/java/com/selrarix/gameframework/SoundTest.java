/*
 * Exercises MusicPlayer, both through an instance and through its static methods, which act on
 * that same instance as the player checks show, and an AudioPlayer fed by a native engine. Music
 * plays on the shadow media player with a 60-second track and no prepare delay, and the looper
 * clock is moved by hand so the playback position is known.
 */
package com.selrarix.gameframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import com.qualetra.monsterio.EngineLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
    /**
     * Reads the private MediaPlayer behind a MusicPlayer by reflection so its shadow state can be
     * checked.
     */
    private static MediaPlayer player(MusicPlayer music) throws Exception
    {
        Field field = MusicPlayer.class.getDeclaredField("m_player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(music);
    }

    @Test
    public void musicComesFromExtraPackagesAndKeepsItsPositionOverAPause() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // MediaInfo(60000, 0): any source lasts 60 seconds and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // An empty file in the app's extra-packages directory is enough for theme.ogg to be found
        // there though it is not an asset.
        new File(context.getDir("extra-packages", 0), "theme.ogg").createNewFile();
        MusicPlayer music = new MusicPlayer(context);

        // Not an asset, not downloaded, and no fallback: nothing plays.
        music.play("missing.ogg", "missing-too.ogg", true);
        assertFalse(music.isPlaying());

        MusicPlayer.staticPlay("theme.ogg", null, true);
        assertTrue("a pending prepare counts as playing", music.isPlaying());
        // 1500 ms of looper time prepares and plays the track, which is why its position is 1500
        // after the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(player(music).isPlaying());
        assertTrue(player(music).isLooping());
        MusicPlayer.staticSetVolume(0.5f);
        assertEquals(0.5f, shadowOf(player(music)).getLeftVolume(), 0);

        music.onPause();
        assertFalse(music.isPlaying());
        music.onResume();
        assertEquals(0.5f, shadowOf(player(music)).getLeftVolume(), 0);
        // Playing the same file after resume continues from the kept position instead of from 0.
        music.play("theme.ogg", null, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player(music).getCurrentPosition());

        MusicPlayer.staticStop();
        assertFalse(MusicPlayer.staticIsPlaying());

        // A prepare that fails lets the next play through.
        MusicPlayer.staticPlay("theme.ogg", null, true);
        // The error listener stands for a failed prepare; afterwards the music is not playing and
        // the next staticPlay prepares again.
        shadowOf(player(music)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(music.isPlaying());
        MusicPlayer.staticPlay("theme.ogg", null, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player(music).isPlaying());
    }

    @Test
    public void audioIsFedFromTheEngineUntilPausedAndAgainAfterResume() throws Exception
    {
        Native.load();
        AudioPlayer audio = new AudioPlayer(Native.create(new GameActivityParameters(null)));
        EngineLog log = new EngineLog();
        audio.start();
        log.await("fillAudioBuffer");
        audio.onPause();
        // The count is taken after onPause returns, so no further fill may appear in the next 50
        // ms.
        long filled = log.lines().stream().filter(line -> line.startsWith("fillAudioBuffer")).count();
        Thread.sleep(50);
        assertEquals(filled, log.lines().stream().filter(line -> line.startsWith("fillAudioBuffer")).count());
        audio.onResume();
        Thread.sleep(50);
        audio.onPause();
        // The 50 ms after resume must add at least one fill.
        assertTrue(log.lines().stream().filter(line -> line.startsWith("fillAudioBuffer")).count() > filled);
    }
}
