package com.selrarix.gameframework;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays one music track with MediaPlayer; m_state tracks asynchronous preparation.
 */
class MusicPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
    private final String TAG = "keen";
    private Context m_context;

    private int m_lastPositionInFile;   // the position to restart the music player at
    private float m_volume = 1.0f;      // the amount of music volume
    private boolean m_isLooping = false;// flag to set sound looping
    private State m_state;
    /**
     * The most recently constructed player serves the static entry points.
     */
    private static MusicPlayer s_instance;

    /**
     * Idle means reset or nothing loaded, Preparing means prepareAsync is pending, Prepared means
     * playback started.
     */
    private enum State
    {
        Idle,
        Preparing,
        Prepared
    }

    private MediaPlayer m_player;


    /**
     * Constructor
     **/
    public MusicPlayer(Context context)
    {
        m_context = context;
        s_instance = this;

        //  Setup the audio player
        m_player = new MediaPlayer();
        m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        m_player.setOnErrorListener(this);
        m_lastPositionInFile = 0;
        m_state = State.Idle;
    }


    /**
     * A method to play an music file
     *
     * @param fileKey The name of the file present in the assets directory
     *                or in the 'extra-packages' folder
     * @param fallback A secondary asset to play if the file is not found
     *                 using the file key
     **/
    public void play(String fileKey, String fallback, boolean isLooping)
    {
        if (m_player != null)
        {
            m_isLooping = isLooping;
            // Search order is assets, then the extra-packages folder, then the fallback from
            // assets only.
            if (!loadFromAssets(fileKey))
            {
                // While a prepare is pending, loadFromAssets returns false and loadFromFile
                // returns true, so the request is dropped without an error.
                if (!loadFromFile(fileKey))
                {
                    Log.e(TAG, "[MusicPlayer] Failed to play file "+fileKey);

                    if (fallback != null) {
                        if (!loadFromAssets(fallback)) {
                            Log.e(TAG, "[MusicPlayer] Failed to play fallback file " + fallback);
                        }
                    }
                }
            }
        }
    }


    /**
     * A method to play an asset file
     *
     * @param filepath The name of the asset to play
     *
     * Handles errors by setting the player state back to idle
     **/
    private boolean loadFromAssets(String filepath)
    {
        // don't try to load while the player is already preparing
        if (m_state == State.Preparing) {
            // Returning false here sends play on to loadFromFile.
            return false;
        }
        try
        {
            // MediaPlayer only accepts a new data source after reset puts it back to the idle
            // state.
            m_player.reset();
            // A missing asset throws IOException and ends in the catch below with state Idle.
            AssetFileDescriptor afd = m_context.getAssets().openFd(filepath);
            if (afd == null) {
                return false;
            }
            m_player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource has returned.
            afd.close();
            m_player.setOnPreparedListener(this);
            m_player.prepareAsync(); // prepare async to not block main thread
            // Preparing is only recorded after prepareAsync started without throwing.
            m_state = State.Preparing;
            return true;
        }
        catch (IOException e)
        {
            Log.e(TAG, "[MusicPlayer] loadFromAssets caused an io exception!");
            e.printStackTrace();

            m_state = State.Idle;
            return false;
        }
        catch(IllegalStateException e)
        {
            Log.e(TAG, "[MusicPlayer] loadFromAssets caused an illegal state exception!");
            e.printStackTrace();

            m_state = State.Idle;
            return false;
        }
        catch(Exception e)
        {
            Log.e(TAG, "[MusicPlayer] loadFromAssets caused an unexpected exception!");
            e.printStackTrace();

            m_state = State.Idle;
            return false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        Log.i(TAG, "[MusicPlayer] onPrepared");
        boolean success = false;
        try
        {
            // start the music player where we left off
            if (m_player != null)
            {
                // Seeks to the position saved by onPause; it is zero for a fresh track.
                m_player.seekTo(m_lastPositionInFile);
            }
            mp.start();
            mp.setLooping(m_isLooping);
            success = true;
        }
        catch(IllegalStateException e)
        {
            Log.e(TAG, "[MusicPlayer] onPrepared caused an illegal state exception!");
            e.printStackTrace();
        }
        catch(Exception e)
        {
            Log.e(TAG, "[MusicPlayer] onPrepared caused an unexpected exception!");
            e.printStackTrace();
        }
        finally
        {
            // Cleared even on failure, so a paused position is used for one prepare only.
            m_lastPositionInFile = 0;
        }

        if (success) {
            m_state = State.Prepared;
        }
        else {
            m_state = State.Idle;
            if (m_player != null) {
                try {
                    // make sure to reset the player if we failed, since at this point state may be unknown
                    m_player.reset();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "[MusicPlayer] onPrepared caused an illegal state exception when calling reset!");
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e(TAG, "[MusicPlayer] onPrepared caused an unexpected exception when calling reset!");
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning true marks the error as handled, so no completion callback follows. The player
        // goes back to Idle, so a failed prepare does not block later play requests.
        Log.e(TAG, "[MusicPlayer] onError called, what = "+what+", extra = "+extra);
        m_state = State.Idle;

        // Error occurred, all handled so return true
        return true;
    }


    /**
     * A method to play an music file
     *
     * @param filename Filename for our music file, including extension
     *                 present in the 'extra-packages' folder
     **/
    private boolean loadFromFile(String filename)
    {
        // don't try to load while the player is already preparing
        if (m_state == State.Preparing) {
            // Reports success while a prepare is pending, though nothing new is loaded.
            return true;
        }

        // The app-private "extra-packages" directory is created if it does not exist yet.
        String fileDir = m_context.getDir("extra-packages", Context.MODE_PRIVATE).getAbsolutePath();

        try
        {
            m_player.reset();
            File file = new File(fileDir+"/"+filename);
            // A missing file returns false after the player was reset, with m_state unchanged.
            if (!file.exists()) {
                return false;
            }
            m_player.setDataSource(fileDir+"/"+filename);
            m_player.setOnPreparedListener(this);
            m_player.prepareAsync(); // prepare async to not block
            m_state = State.Preparing;
            return true;
        }
        catch (IOException e)
        {
            Log.e(TAG, "[MusicPlayer] loadFromFile caused an io exception!");
            e.printStackTrace();

            m_state = State.Idle;
            return false;
        }
        catch(IllegalStateException e)
        {
            Log.e(TAG, "[MusicPlayer] loadFromFile caused an illegal state exception!");
            e.printStackTrace();

            m_state = State.Idle;
            return false;
        }
        catch(Exception e)
        {
            Log.e(TAG, "[MusicPlayer] loadFromFile caused an unexpected exception!");
            e.printStackTrace();

            m_state = State.Idle;
            return false;
        }
    }


    /**
     * A method to stop the music
     **/
    public void stop()
    {
        Log.i(TAG, "[MusicPlayer] stop playback");
        if (m_player != null)
        {
            try
            {
                m_player.reset();
            }
            catch (IllegalStateException e)
            {
                Log.e(TAG, "[MusicPlayer] stop caused an illegal state exception!");
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Log.e(TAG, "[MusicPlayer] stop caused an unexpected exception!");
                e.printStackTrace();
            }
        }
        // The state becomes Idle even if reset threw or the player was released.
        m_state = State.Idle;
    }


    /**
     * A method to check if the music is still playing
     **/
    public boolean isPlaying()
    {
        if (m_player != null)
        {
            try
            {
                // A pending prepare counts as playing, so callers polling this do not start the
                // track again.
                return m_player.isPlaying() || m_state == State.Preparing;
            }
            catch (IllegalStateException e)
            {
                Log.e(TAG, "[MusicPlayer] isPlaying caused an illegal state exception!");
                e.printStackTrace();
                return false;
            }
            catch (Exception e)
            {
                Log.e(TAG, "[MusicPlayer] isPlaying caused an unexpected exception!");
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }


    /**
     * A method to set how loud the music is
     **/
    public void setVolume(float volume)
    {
        if (m_player != null)
        {
            // If we have a new volume
            if (m_volume != volume)
            {
                try {
                    m_player.setVolume(volume, volume);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "[MusicPlayer] setVolume caused an illegal state exception!");
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e(TAG, "[MusicPlayer] setVolume caused an unexpected exception!");
                    e.printStackTrace();
                } finally {
                    // Stored even if setVolume threw; onResume applies the stored value to a new
                    // player.
                    m_volume = volume;
                }
            }
        }
    }

    /**
     * Called when the activity is paused
     */
    public void onPause()
    {
        Log.i(TAG, "[MusicPlayer] onPause");
        if (m_player != null)
        {
            // store where we left off for restoring on resume
            m_lastPositionInFile = m_player.getCurrentPosition();

            // release the media player
            m_player.release();
            // Every public method checks for null, so calls while paused do nothing.
            m_player = null;
            m_state = State.Idle;
        }
    }

    /**
     * Called when the activity is resumed
     */
    public void onResume()
    {
        Log.i(TAG, "[MusicPlayer] onResume");
        if (m_player == null)
        {
            //  Setup the audio player
            m_player = new MediaPlayer();
            m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A new MediaPlayer starts at default volume, so the stored volume is applied again.
            m_player.setVolume(m_volume, m_volume);
            m_player.setOnErrorListener(this);
            m_state = State.Idle;
        }
    }

    /**
     * Static entry points; they need a MusicPlayer to have been constructed first.
     */
    public static void staticPlay(String fileKey, String fallback, boolean isLooping) {s_instance.play(fileKey, fallback, isLooping);}
    public static void staticStop() { s_instance.stop(); }
    public static boolean staticIsPlaying() { return s_instance.isPlaying(); }
    public static void staticSetVolume(float volume) {s_instance.setVolume(volume);}
}
