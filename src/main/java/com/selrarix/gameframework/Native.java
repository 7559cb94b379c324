/*
 * Declares the Java side of a JNI bridge to the "keengame" library, plus one pure Java locale
 * helper. Every native method except confirmVirtualKeyboardInput and traceError takes the long
 * framework handle that create returns. GameThread shows the lifetime order on one thread:
 * initialize, then repeated update and isDone calls, then startShutdown, update until isDone is
 * true, and shutdown.
 */
package com.selrarix.gameframework;

import java.util.Locale;

/**
* This class gives access to native games code running in a lower level library.
****/

public class Native
{
    static
    {
        // The static block runs on the class's first use, so the library is loaded before any
        // native method can be called; if it cannot be found, UnsatisfiedLinkError is thrown here.
        System.loadLibrary("keengame");
    }

    /**
     * The body is empty because the call only forces class initialization, which runs the static
     * library load above.
     */
    public static void load()
    {
    }


    //------------------------------------------------------------------------
    // Game lifetime
    //------------------------------------------------------------------------

    public static native long create(GameActivityParameters parms);
    public static native void destroy(long framework);
    public static native void initialize(long framework);
    /**
     * After this call GameThread keeps calling update until isDone reports true, and only then
     * calls shutdown.
     */
    public static native void startShutdown(long framework);
    public static native boolean isDone(long framework);
    /**
     * When this returns false, GameThread posts handleUnhandledBackButton to the activity's UI
     * thread.
     */
    public static native boolean update(long framework);
    public static native void shutdown(long framework);


    //------------------------------------------------------------------------
    // Game state
    //------------------------------------------------------------------------

    public static native void handleMenuButton(long framework);
    public static native void handleBackButton(long framework);
    public static native void memoryWarningReceived(long framework);

    public static native void setGcmToken(long framework, String token);


    //------------------------------------------------------------------------
    // Activity lifecycle
    //------------------------------------------------------------------------

    public static native void onResume(long framework);
    public static native void onPause(long framework);
    public static native void onDestroy(long framework);
    public static native void onSaveInstanceState(long framework);


    //------------------------------------------------------------------------
    // Virtual keyboard
    //------------------------------------------------------------------------

    public static native void confirmVirtualKeyboardInput();
    public static native void updateVirtualKeyboardHeight(long framework, int height);


    //------------------------------------------------------------------------
    // Screen operations
    //------------------------------------------------------------------------

    public static native void surfaceCreated(long framework, Object surface);
    public static native void surfaceDestroyed(long framework);
    public static native void surfaceChanged(long framework);
    /**
     * GameThread calls this from setSurfaceResolution on the UI thread; until the first call, the
     * game loop skips update and only drains callbacks and checks isDone.
     */
    public static native void updateResolution(long framework, int width, int height);
    public static native void setScreenDpi(long framework, float dpiX, float dpiY);


    //------------------------------------------------------------------------
    // User input
    //------------------------------------------------------------------------

    public static native void touchStart(long framework, float tx, float ty, int pointerIndex);
    public static native void touchMove(long framework, float tx, float ty, int pointerIndex);
    public static native void touchEnd(long framework, int pointerIndex );
    public static native void touchCancel(long framework, int pointerIndex );
    public static native void vblankInterrupt(long framework);
    public static native void fillAudioBuffer(long framework, short[] shortData);


    //------------------------------------------------------------------------
    // Language and error tracing
    //------------------------------------------------------------------------

    /**
     * Returns the preferred language locale
     **/
    public static String getPreferredLanguage()
    {
        Locale locale = Locale.getDefault();
        String localeName = locale.toString();

        // Only three regions keep a country suffix, written with a hyphen: the exact UK locale
        // (toString "en_GB") gives "en-GB", "pt_PT" gives "pt-PT", and both "es_MX" and "es_US"
        // map to "es-MX".
        if (locale.equals(Locale.UK))
        {
            return "en-GB";
        }
        else if (localeName.equals("pt_PT"))
        {
            return "pt-PT";
        }
        else if (localeName.equals("es_MX") || localeName.equals("es_US"))
        {
            return "es-MX";
        }

        // Any other locale falls back to the bare language code, so "fr_CA" gives "fr" and "pt_BR"
        // gives "pt".
        return locale.getLanguage();
    }


    /**
     * Passes an error message to the native code
     **/
    public static native void traceError(String error);

}
