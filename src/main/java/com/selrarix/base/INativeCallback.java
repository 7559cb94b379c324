package com.selrarix.base;

/**
 * Runs code on the game thread: queued callbacks run on its next update.
 */
public interface INativeCallback
{
    void queueCallback(Runnable r);
}
