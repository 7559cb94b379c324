package com.selrarix.gameframework;

import android.util.Log;

import com.selrarix.base.INativeCallback;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class runs and updates the game within its own thread.
 **/

class GameThread extends Thread implements INativeCallback
{
    GameActivity                    m_activity;
    /**
     * Set by the UI thread and never cleared; until then the loop skips Native.update.
     */
    boolean                         m_hasSurfaceResolution;
    /**
     * Monitor guarding m_destroyGame and used for the shutdown wait/notify handshake.
     */
    Object                          m_destroyGameObject;
    boolean                         m_destroyGame;
    /**
     * Set under m_destroyGameObject once run() has left the game, whether it shut down or threw.
     */
    boolean                         m_gameEnded;
    ConcurrentLinkedQueue<Runnable> m_nativeCallbacks;


    GameThread(GameActivity activity)
    {
        m_activity = activity;
        m_hasSurfaceResolution = false;
        m_destroyGameObject = new Object();
        m_destroyGame = false;
        m_gameEnded = false;
        m_nativeCallbacks = new ConcurrentLinkedQueue<Runnable>();
    }


    /**
     * Called from the UI thread, passes a surface resolution to the thread
     **/
    public void setSurfaceResolution(int width, int height)
    {
        // The native side gets the size before the flag is set, so the first update already has a
        // resolution.
        Native.updateResolution(m_activity.getGameFramework(), width, height);
        m_hasSurfaceResolution = true;
    }


    /**
     * Called from the UI thread, requests the game to shut down and waits for it.
     **/
    public void destroyGameAndWait()
    {
        synchronized(m_destroyGameObject)
        {
            m_destroyGame = true;
            try
            {
                // Returns once run() has left the game and called notifyAll, also when it ended
                // before this call.
                while (!m_gameEnded)
                {
                    m_destroyGameObject.wait();
                }
            }
            catch (InterruptedException e)
            {
                // Probably shouldn't be interrupted...
            }
        }
    }


    /**
     * Called when the thread is spawned, this runs game and update functions.
     **/
    @Override
    public void run()
    {
        setName("GameThread "+getId());
        Log.d("keen", "[GameThread] START");

        try
        {
            // Native initialization runs on this thread, the same one that later runs every
            // update.
            Native.initialize(m_activity.getGameFramework());

            while (true)
            {
                synchronized(m_destroyGameObject)
                {
                    // Read under the lock so the flag set by destroyGameAndWait is seen.
                    if (m_destroyGame)
                    {
                        break;
                    }
                }

                // Check if the game has been sent a surface resolution
                if (m_hasSurfaceResolution)
                {
                    // Update returns false if the back button was pressed
                    if (!Native.update(m_activity.getGameFramework()))
                    {
                        // Handle the back button from the UI thread
                        m_activity.runOnUiThread(new Runnable() {
                            public void run() {
                                m_activity.handleUnhandledBackButton();
                            }
                        });
                    }
                }

                // Runs queued callbacks on the game thread, including ones added while draining.
                while(!m_nativeCallbacks.isEmpty())
                {
                    Runnable r = m_nativeCallbacks.poll();
                    r.run();
                }

                // The loop keeps going after finish(); it only exits when destroyGameAndWait sets
                // the flag.
                if (Native.isDone(m_activity.getGameFramework()))
                {
                    // Finish the activity once the game is done
                    m_activity.finish();
                }
            }

            // Shut down the game
            Log.d("keen", "[GameThread] Shutdown");
            Native.startShutdown(m_activity.getGameFramework());
            // After startShutdown, native updates keep running until the game reports it is done.
            while (!Native.isDone(m_activity.getGameFramework()))
            {
                Native.update(m_activity.getGameFramework());
            }
            Native.shutdown(m_activity.getGameFramework());
        }
        catch(Exception e)
        {
            Log.d("keen", "[GameThread] Exception: "+e);
        }
        finally
        {
            // Notify, so that 'destroyGameAndWait()' finishes
            synchronized(m_destroyGameObject)
            {
                // Wakes the UI thread blocked in destroyGameAndWait.
                m_gameEnded = true;
                m_destroyGameObject.notifyAll();
            }
        }

        // Let the main thread know that it can exit now too
        m_activity.exitActivity();
        Log.d("keen", "[GameThread] EXIT");

    }


    /**
     * Queue a callback to be run on the next update
     **/
    @Override
    public void queueCallback(Runnable r)
    {
        // The queue is concurrent, so any thread may add callbacks.
        m_nativeCallbacks.add(r);
    }
}
