/*
 * Streams 16-bit stereo PCM at 44.1 kHz. One background thread keeps asking the native engine to
 * fill a buffer, then writes it to a streaming AudioTrack, and the blocking write paces the engine
 * to playback. start and onPause are synchronized, so at most one audio thread exists. onPause
 * returns only after the thread has stopped and released its track.
 */
package com.selrarix.gameframework;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Feeds the engine's audio to the device: a thread fills buffers through Native.fillAudioBuffer
 * and plays them with an AudioTrack. onPause stops the thread, onResume starts it again.
 */
class AudioPlayer implements Runnable
{
    private static final int SAMPLE_RATE = 44100;

    private final long m_framework;
    private Thread m_thread;
    /**
     * Volatile so the audio thread sees onPause clear it without taking the lock.
     */
    private volatile boolean m_running;

    AudioPlayer(long framework)
    {
        m_framework = framework;
    }

    public synchronized void start()
    {
        // A start while a thread is already running does nothing.
        if (m_thread == null)
        {
            m_running = true;
            m_thread = new Thread(this, "AudioPlayer");
            m_thread.start();
        }
    }

    public synchronized void onPause()
    {
        m_running = false;
        if (m_thread != null)
        {
            try
            {
                m_thread.join();
            }
            catch (InterruptedException e)
            {
            }
            // Dropping the reference lets the next start create a new thread; this happens even
            // when the join is interrupted.
            m_thread = null;
        }
    }

    public void onResume()
    {
        start();
    }

    @Override
    public void run()
    {
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        // bufferSize is in bytes, two per 16-bit sample.
        short[] buffer = new short[bufferSize / 2];
        Log.d("keen", "[AudioPlayer] start, " + buffer.length + " samples per buffer");
        track.play();
        while (m_running)
        {
            Native.fillAudioBuffer(m_framework, buffer);
            track.write(buffer, 0, buffer.length);
        }
        track.stop();
        track.release();
        Log.d("keen", "[AudioPlayer] stop");
    }
}
