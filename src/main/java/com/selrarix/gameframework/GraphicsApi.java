package com.selrarix.gameframework;

/**
 * The graphics API the native engine is asked to render with.
 */
public enum GraphicsApi
{
    DontCare
}
