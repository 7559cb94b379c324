/*
 * Hosts a native game inside an Android activity: startGame creates the native framework handle,
 * the music and audio players, the GameView, a gamepad system, the game thread and a hidden text
 * input widget, and each later Native call passes that handle. Lifecycle callbacks go to
 * registered IActivityResultListener objects and, through callbacks queued on the game thread, to
 * the native side; pausing blocks the game thread on a semaphore that resume releases. Touch, key
 * and gamepad input, surface changes and Choreographer vsync ticks are relayed to Native. The
 * native side calls back into public methods to show the keyboard, read or set its text, query
 * device and network info and store preferences. A non-null m_gameThread marks that startGame has
 * run and onDestroy has not yet torn things down.
 */
package com.selrarix.gameframework;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrarix.base.IActivityResultListener;
import com.selrarix.base.INativeCallback;
import com.selrarix.base.IPreferences;
import com.selrarix.input.GamepadSystem;

import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

/**
 * Besides the activity lifecycle, the class serves as the IPreferences store and as its own
 * Choreographer frame callback. The static s_instance lets the static helpers reach the current
 * activity.
 */
public class GameActivity extends Activity implements IPreferences, Choreographer.FrameCallback
{
    public Handler getHandler()
    {
        return m_uiHandler;
    }
    public Surface getSurface()
    {
        return m_view.getHolder().getSurface();
    }
    public INativeCallback getNativeCallbacks()
    {
        return m_gameThread;
    }

    /**
     * Runs on the UI thread so it can be called from the game thread. The field is cleared only if
     * the layout had a parent, so a call made before startGame attaches the splash layout removes
     * nothing and leaves it in place.
     */
    protected void hideSplashscreen()
    {
        runOnUiThread( new Runnable()
        {
            public void run()
            {
                if( m_splashscreenLayout != null )
                {
                    ViewGroup parent = (ViewGroup)m_splashscreenLayout.getParent();
                    if( parent != null )
                    {
                        parent.removeView( m_splashscreenLayout );
                        m_splashscreenLayout = null;
                    }
                }
            }
        } );
    }

    public GamepadSystem getGamepadSystem()
    {
        return m_gamepadSystem;
    }

    public GameView getGameView()
    {
        return m_view;
    }

    /**
     * Launches the home screen as a new task and then finishes this activity, so the user lands on
     * the launcher instead of the previous activity.
     */
    public void exitActivity()
    {
        Intent intent = new Intent( Intent.ACTION_MAIN );
        intent.addCategory( Intent.CATEGORY_HOME );
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        startActivity( intent );
        finish();
    }

    /**
     * Returns a code that the native side interprets: 0 unknown, 1 slow cellular, 2 medium
     * cellular, 3 fast cellular, 4 Wi-Fi, 5 other wired or wireless links. Only the first network
     * with capabilities, link properties and an interface name is classified; networks lacking any
     * of these are skipped.
     */
    public int getNetworkType()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
        for( Network network : cm.getAllNetworks() )
        {
            LinkProperties linkProps = cm.getLinkProperties( network );
            NetworkCapabilities networkCaps = cm.getNetworkCapabilities( network );
            if( networkCaps != null && linkProps != null && linkProps.getInterfaceName() != null )
            {
                // Wi-Fi is tested first, so a network reporting both Wi-Fi and cellular transports
                // yields 4.
                if( networkCaps.hasTransport( NetworkCapabilities.TRANSPORT_WIFI ) )
                {
                    return 4;
                }
                else if( networkCaps.hasTransport( NetworkCapabilities.TRANSPORT_CELLULAR ) )
                {
                    // The downstream estimate in kbps picks the tier; for example 10000 kbps is
                    // not below 384 but is below 80000, so the result is 2.
                    int bandwidth = networkCaps.getLinkDownstreamBandwidthKbps();
                    if( bandwidth < 384 )
                    {
                        // classified as 2G edge/gprs
                        return 1;
                    }
                    else if( bandwidth < 80000 )
                    {
                        // classified as 3G or slower hspa/umts
                        return 2;
                    }
                    else
                    {
                        // classified as fast mobile network lte/4G
                        return 3;
                    }
                }
                else if( networkCaps.hasTransport( NetworkCapabilities.TRANSPORT_ETHERNET )
                    || networkCaps.hasTransport( NetworkCapabilities.TRANSPORT_BLUETOOTH )
                    || networkCaps.hasTransport( NetworkCapabilities.TRANSPORT_VPN )
                    || networkCaps.hasTransport( NetworkCapabilities.TRANSPORT_WIFI_AWARE )
                    || networkCaps.hasTransport( NetworkCapabilities.TRANSPORT_LOWPAN ) )
                {
                    // classified as others (broadband)
                    return 5;
                }
                // A qualifying network whose transport matches none of the listed types ends the
                // search, and the method returns 0 without looking at later networks.
                break;
            }
        }
        // classified as unknown
        return 0;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Set first so the static helpers such as getSystemInfo and getAbsoluteSaveFileDirectory
        // can reach this activity from here until onDestroy clears it.
        s_instance = this;

        m_uiHandler = new Handler();
        m_network = new GameNetwork( this );
        m_activityResultListeners = new LinkedList<IActivityResultListener>();

        // NOTE: To show a splashscreen make sure to override setupSplashscreen below.
        m_splashscreenLayout = new RelativeLayout( this );

        m_uiHandler = new Handler();
        m_network = new GameNetwork( this );
        m_activityResultListeners = new LinkedList<IActivityResultListener>();
        m_splashscreenLayout = new RelativeLayout( this );
        // Subclasses fill the splash layout here; startGame later adds it on top of the game view.
        setupSplashscreen( m_splashscreenLayout );

        // prevent screen from auto-sleeping
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        // Detect virtual keyboard events ( i.e. the global layout changes )
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener( m_virtualKeyboardHandler );

        // The game itself is not started here; startGame must be called separately, and until then
        // every method that checks m_gameThread does nothing.
        Native.load();
    }

    protected void startGame()
    {
        startGame( new GameActivityParameters( this ) );
    }

    /**
     * The order matters: the native handle must exist before AudioPlayer and the Native calls take
     * it, the view is set before the splash is added on top, the semaphore is created before the
     * game thread starts, and the text widget is added last so it is drawn in front.
     */
    protected void startGame( GameActivityParameters params )
    {
        m_gameFramework = Native.create( params );

        m_musicPlayer = new MusicPlayer( this );

        m_audioPlayer = new AudioPlayer( m_gameFramework );
        m_audioPlayer.start();

        m_view = new GameView( this );
        setContentView( m_view );

        InputManager inputManager = (InputManager)getSystemService( Context.INPUT_SERVICE);
        // The gamepad system is registered as an input device listener here and unregistered in
        // onDestroy.
        m_gamepadSystem = new GamepadSystem( inputManager );
        inputManager.registerInputDeviceListener( m_gamepadSystem, null );

        // Add the splash layout after the main view so it is drawn on top of it
        addContentView( m_splashscreenLayout, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ) );

        // Keep the virtual keyboard hidden until it is explicitly requested
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

        // hide status bar
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
        {
            getWindow().setSustainedPerformanceMode( true );
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( metrics );
        // Passes the physical pixels per inch on each axis to the native layer.
        Native.setScreenDpi( m_gameFramework, metrics.xdpi, metrics.ydpi );

        hideSystemUi();

        // Starts with negative permits while paused so the game thread blocks until resumed
        m_pauseSemaphore = new Semaphore( m_isPaused ? -1 : 0 );
        m_gameThread = new GameThread( this );
        m_gameThread.start();

        // create late so it's drawn in front of game view
        m_textInputNative = new TextInputNative( getNativeCallbacks() );
        m_textInputWidget = new TextInputWidget( m_view.getContext(), m_textInputNative );
        m_textInputWidget.setFocusableInTouchMode( true );
        m_textInputWidget.setVisibility( View.INVISIBLE );
        // Hook for subclasses to adjust the widget before it is shown.
        configureTextInput( m_textInputWidget );

        // Use "Done" button
        m_textInputWidget.setImeOptions( EditorInfo.IME_ACTION_DONE );
        m_textInputWidget.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction( TextView view, int actionId, KeyEvent event )
            {
                Log.w( "keen", "onEditorAction actionId = " + actionId );
                if( actionId == EditorInfo.IME_ACTION_DONE )
                {
                    Log.w( "keen", "Native.confirmVirtualKeyboardInput();" );
                    // Tells the native side the user confirmed the text; returning false leaves
                    // the default IME handling in place.
                    Native.confirmVirtualKeyboardInput();
                }
                return false;
            }
        } );
        addContentView( m_textInputWidget, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT ) );

        // Starts the per-frame vsync callbacks; doFrame re-posts itself each frame.
        Choreographer.getInstance().postFrameCallback( this );
    }

    /**
     * Default is a no-op; override to customize the text input widget created in startGame.
     */
    protected void configureTextInput( TextInputWidget textView )
    {
        // do nothing as default behavior
    }

    @Override
    protected void onDestroy()
    {
        Log.d( "keen", "[GameActivity] onDestroy" );
        for( IActivityResultListener listener : m_activityResultListeners )
        {
            listener.onDestroy();
        }
        s_instance = null;
        // Stops the frame callbacks that doFrame keeps posting.
        Choreographer.getInstance().removeFrameCallback( this );

        // Releasing here lets a game thread that is blocked in the pause callback's acquire
        // continue, so destroyGameAndWait is not left waiting on a thread stuck in that acquire.
        if( m_pauseSemaphore != null )
        {
            m_pauseSemaphore.release();
        }
        if( m_gameThread != null )
        {
            m_gameThread.destroyGameAndWait();
            m_gameThread = null;
            // The native framework is destroyed only after the game thread has been told to
            // destroy the game and waited on, so no game-thread code still uses the handle.
            Native.destroy( m_gameFramework );
        }
        if( m_gamepadSystem != null )
        {
            InputManager inputManager = (InputManager)getSystemService( Context.INPUT_SERVICE );
            inputManager.unregisterInputDeviceListener( m_gamepadSystem );
            m_gamepadSystem = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        Log.d( "keen", "[GameActivity] onStart" );
        super.onStart();

        for( IActivityResultListener listener : m_activityResultListeners )
        {
            listener.onStart();
        }
    }

    @Override
    protected void onStop()
    {
        Log.d( "keen", "[GameActivity] onStop" );
        super.onStop();

        for( IActivityResultListener listener : m_activityResultListeners )
        {
            listener.onStop();
        }
    }

    @Override
    protected void onPause()
    {
        Log.d( "keen", "[GameActivity] onPause" );
        // Set before queuing so onBackPressed sees the paused state at once, even before the game
        // thread handles the callback.
        m_isPaused = true;
        if( m_gameThread != null )
        {
            // The callback runs on the game thread: it pauses sound, closes the keyboard, pauses
            // the native game, then blocks the game thread in acquire until onResume releases a
            // permit.
            m_gameThread.queueCallback(new Runnable()
            {
                public void run()
                {
                    m_musicPlayer.onPause();
                    m_audioPlayer.onPause();
                    m_textInputNative.onKeyboardClosed();
                    Native.onPause( m_gameFramework );
                    try
                    {
                        m_pauseSemaphore.acquire();
                    }
                    catch( InterruptedException e )
                    {
                    }
                }
            } );
        }
        super.onPause();

        for( IActivityResultListener listener : m_activityResultListeners )
        {
            listener.onPause();
        }
    }

    @Override
    protected void onResume()
    {
        Log.d( "keen", "[GameActivity] onResume" );
        // Cleared before super.onResume so onBackPressed forwards to the game again as soon as
        // resume begins.
        m_isPaused = false;
        super.onResume();

        if( m_gameThread != null )
        {
            // The system bars may have come back while the activity was away, so they are hidden
            // again.
            hideSystemUi();
            m_gameThread.queueCallback(new Runnable()
            {
                public void run()
                {
                    m_musicPlayer.onResume();
                    m_audioPlayer.onResume();
                    Native.onResume( m_gameFramework );
                }
            } );
            // The resume callback is queued before this release, which unblocks a game thread
            // waiting in the pause callback's acquire.
            m_pauseSemaphore.release();
        }

        for( IActivityResultListener listener : m_activityResultListeners )
        {
            listener.onResume();
        }
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        Log.d( "keen", "[GameActivity] onSaveInstanceState" );
        super.onSaveInstanceState( savedInstanceState );
        if( m_gameThread != null )
        {
            // Called directly on the UI thread, not queued to the game thread.
            Native.onSaveInstanceState( m_gameFramework );
        }
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged( hasFocus );
        Log.d( "keen", "[GameActivity] onWindowFocusChanged " + hasFocus );
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // The menu button is forwarded to the native layer
        if( m_gameThread != null && keyCode == KeyEvent.KEYCODE_MENU )
        {
            Native.handleMenuButton( m_gameFramework );
            return true;
        }
        else if( m_gamepadSystem != null && m_gamepadSystem.onKey( keyCode, event ) )
        {
            return true;
        }

        return super.onKeyDown( keyCode, event );
    }

    @Override
    public void onLowMemory()
    {
        if( m_gameThread != null )
        {
            Native.traceError( "Low memory Warning received\n" );
            // Both onLowMemory and every onTrimMemory level lead to the same native warning; the
            // level is only logged.
            Native.memoryWarningReceived( m_gameFramework );
        }
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory( int level )
    {
        if( m_gameThread != null )
        {
            Native.traceError("onTrimMemory( " + level + " ) received\n");
            Native.memoryWarningReceived( m_gameFramework );
        }
        super.onTrimMemory( level );
    }

    @Override
    public void onBackPressed()
    {
        Log.d( "keen", "[GameActivity] onBackPressed" );
        // While paused the back key sends the task to the background directly instead of queuing
        // work for a game thread that is blocked.
        if( m_isPaused )
        {
            moveTaskToBack( false );
        }
        else if( m_gameThread != null )
        {
            // The native side decides what back does; handleUnhandledBackButton provides the
            // two-press exit behavior.
            m_gameThread.queueCallback(new Runnable()
            {
                public void run()
                {
                    Native.handleBackButton( m_gameFramework );
                }
            } );
        }
    }

    /**
     * Registered listeners receive the lifecycle and activity result events this class forwards,
     * in insertion order.
     */
    public void addActivityResultListener(IActivityResultListener listener)
    {
        m_activityResultListeners.add( listener );
    }

    public void removeActivityResultListener(IActivityResultListener listener)
    {
        m_activityResultListeners.remove( listener );
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        // Route result to all activity result listeners
        for( IActivityResultListener listener : m_activityResultListeners )
        {
            listener.onActivityResult( requestCode, resultCode, data );
        }
    }

    /**
     * Implements press-back-twice-to-exit: the first call shows a toast and starts a 2000 ms
     * window; a second call inside that window cancels the toast and sends the task to the
     * background 50 ms later. A non-null m_exitGracePeriodToast marks an open window.
     */
    public void handleUnhandledBackButton()
    {
        Log.d( "keen", "[GameActivity] handleUnhandledBackButton, toast:" + m_exitGracePeriodToast );
        // Ask for confirmation with a toast before backing out of the app.

        if( m_exitGracePeriodToast != null )
        {
            // If exit grace period toast is shown then cancel it and proceed to 'back out' of the app.
            m_exitGracePeriodToast.cancel();
            m_exitGracePeriodToast = null;

            // Post back button handling so the toast has a chance to be dismissed before
            // the game closes
            getHandler().postDelayed( new Runnable()
            {
                public void run()
                {
                    moveTaskToBack( false );
                }
            }, 50 );
        }
        else
        {
            // Display toast for exit grace period
            m_exitGracePeriodToast = Toast.makeText( this, m_confirmExitMessage, Toast.LENGTH_SHORT );
            m_exitGracePeriodToast.show();
            // Closes the window after 2000 ms; if a second press already cleared the toast, this
            // does nothing.
            getHandler().postDelayed( new Runnable()
            {
                public void run()
                {
                    if( m_exitGracePeriodToast != null )
                    {
                        m_exitGracePeriodToast.cancel();
                        m_exitGracePeriodToast = null;
                    }
                }
            }, 2000 );
        }
    }

    // Gets handle/pointer to game framework and it's variables.
    public long getGameFramework()
    {
        return m_gameFramework;
    }

    // Defines an absolute path we can pass to the native-layer for accessing save files
    public static String getAbsoluteSaveFileDirectory()
    {
        // Uses the static instance, so it only works between onCreate and onDestroy.
        return s_instance.getFilesDir().getAbsolutePath();
    }

    /**
     * The native side selects the value by code: 0 locale, 1 OS release, 2 manufacturer and model,
     * 3 country, 4 CPU architecture, 5 app version name, 6 whole-hour UTC offset. Any other code
     * yields "unknown system info".
     */
    public static String getSystemInfo( int type )
    {
        switch( type )
        {
            case 0:
            {
                // language of the device
                return Locale.getDefault().toString();
            }
            case 1:
            {
                // OS version
                return android.os.Build.VERSION.RELEASE;
            }
            case 2:
            {
                // manufacturer and model
                return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
            }
            case 3:
            {
                // country code
                return Locale.getDefault().getCountry();
            }
            case 4:
            {
                // Return CPU architecture information about the device.
                return System.getProperty( "os.arch" );
            }
            case 5:
            {
                try
                {
                    if( s_instance != null )
                    {
                        PackageInfo pInfo = s_instance.getPackageManager().getPackageInfo( s_instance.getPackageName(), 0 );
                        return pInfo.versionName;
                    }
                    else
                    {
                        return "unknown";
                    }
                }
                catch( PackageManager.NameNotFoundException nnfe )
                {
                    return "unknown";
                }
            }
            case 6:
            {
                // Raw offset in milliseconds divided by 3600000 with integer division, which
                // truncates toward zero and ignores daylight saving: +5:30 is 19800000 ms, giving
                // "5"; -3:30 gives "-3".
                return "" + TimeZone.getDefault().getRawOffset() / 3600000;
            }
            default:
            {
                break;
            }
        }
        return "unknown system info";
    }

    /**
     * Flips only the hide-navigation bit and keeps the other system UI flags as they are.
     */
    private void setNavigationBarVisibility( boolean visible )
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();

            if( visible )
            {
                uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            else
            {
                uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            decorView.setSystemUiVisibility( uiOptions );
        }
    }

    /**
     * Callable from any thread; all widget work is posted to the UI thread. Position and size are
     * in pixels and only apply when showInputText is set; otherwise the widget is laid out at 0 by
     * 0 so the keyboard still has a focused target but no text is visible.
     */
    public void showKeyboard( final int maxCharacterCount, final String allowedChars, final boolean multiLineInput, final boolean autoCorrection, final boolean showInputText, final int fontSize, final int textColor, final int backgroundColor, final int x, final int y, final int width, final int height, final int textInputType )
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_textInputWidget.setFilters( maxCharacterCount, allowedChars, autoCorrection );

                FrameLayout.LayoutParams params;
                if( showInputText )
                {
                    params = new FrameLayout.LayoutParams( width, height );
                    params.leftMargin = x;
                    params.topMargin = y;
                }
                else
                {
                    // Hide input text
                    params = new FrameLayout.LayoutParams( 0, 0 );
                }
                m_textInputWidget.setLayoutParams( params );
                m_textInputWidget.setTextSize( TypedValue.COMPLEX_UNIT_PX, fontSize );

                m_textInputWidget.setSingleLine( !multiLineInput );
                m_textInputWidget.setVisibility( View.VISIBLE );

                m_textInputWidget.setTextColor( textColor );
                m_textInputWidget.setBackgroundColor( backgroundColor );

                // Ensure the widget gains focus & makes the virtual keyboard 'active'
                m_textInputWidget.requestFocus();

                // Maps the native input type code: 2 password, 3 number, 4 email, anything else
                // plain text. Auto-correction and multi-line are then added as flags on top.
                int inputType;
                switch( textInputType )
                {
                    case 3:
                        inputType = InputType.TYPE_CLASS_NUMBER;
                        break;
                    case 4:
                        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                        break;
                    case 2:
                        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                        break;
                    default:
                        inputType = InputType.TYPE_CLASS_TEXT;
                        break;
                }
                if( autoCorrection )
                {
                    inputType |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                }
                if( multiLineInput )
                {
                    inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                }
                m_textInputWidget.setInputType( inputType );

                InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.showSoftInput( m_textInputWidget, 0 );

                // The navigation bar is shown while the keyboard is open and hidden again by
                // hideKeyboard.
                setNavigationBarVisibility( true );
            }
        } );
    }

    public void hideKeyboard()
    {
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow( m_textInputWidget.getWindowToken(), 0 );
                m_textInputWidget.setVisibility( View.INVISIBLE );
                setNavigationBarVisibility( false );
            }
        } );
    }

    public TextInputWidget getTextInputWidget()
    {
        return m_textInputWidget;
    }

    /**
     * Returns the text set by the native code until it has been applied to the input widget,
     * otherwise the widget's current text.
     *
     * @return The contents of the field where the user can enter text
     */
    public String getKeyboardInput()
    {
        // The widget text is read on the calling thread either way; which value is returned
        // depends on whether a pending setKeyboardInput has been applied yet.
        String input = m_textInputWidget.getText().toString();
        if( !m_useTextInputWidgetText )
        {
            return m_inputText;
        }
        else
        {
            return input;
        }
    }

    public void setKeyboardInput( String text )
    {
        m_inputText = text;
        // Until the posted runnable copies the text into the widget, getKeyboardInput returns
        // m_inputText, so a read right after this call sees the new text and not the old widget
        // contents.
        m_useTextInputWidgetText = false;

        if( m_textInputWidget != null )
        {
            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    Editable editable = m_textInputWidget.getText();
                    editable.clear();
                    editable.append( m_inputText );
                    // Places the cursor at the end of the new text.
                    Selection.setSelection( editable, editable.length() );
                    m_useTextInputWidgetText = true;
                }
            } );
        }
    }

    public boolean isConnectedToWifi()
    {
        return m_network.isConnectedToWifi();
    }

    public Rect getVirtualKeyboardArea()
    {
        return m_virtualKeyboardHandler.getVirtualKeyboardArea();
    }

    // IPreferences:
    public boolean isPreferenceSet( String key )
    {
        // All preferences live in one private SharedPreferences file; commit writes synchronously
        // on the calling thread.
        SharedPreferences prefs = getSharedPreferences( PREFS_FILE, MODE_PRIVATE );
        return prefs.contains( key );
    }

    public void setPreference( String key, String value )
    {
        SharedPreferences prefs = getSharedPreferences( PREFS_FILE, MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( key, value );
        editor.commit();
    }

    public void setPreference( String key, float value )
    {
        SharedPreferences prefs = getSharedPreferences( PREFS_FILE, MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat( key, value );
        editor.commit();
    }

    public void setPreference( String key, boolean value )
    {
        SharedPreferences prefs = getSharedPreferences( PREFS_FILE, MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( key, value );
        editor.commit();
    }

    public String getPreference( String key, String defaultValue )
    {
        SharedPreferences prefs = getSharedPreferences( PREFS_FILE, MODE_PRIVATE );
        return prefs.getString( key, defaultValue );
    }

    public float getPreference( String key, float defaultValue )
    {
        SharedPreferences prefs = getSharedPreferences( PREFS_FILE, MODE_PRIVATE );
        return prefs.getFloat( key, defaultValue );
    }

    public boolean getPreference( String key, boolean defaultValue )
    {
        SharedPreferences prefs = getSharedPreferences( PREFS_FILE, MODE_PRIVATE );
        return prefs.getBoolean( key, defaultValue );
    }

    public void setScreenModeNoSleep()
    {
        // The flag avoids posting duplicate window changes when the mode is requested again; the
        // window flag itself is changed on the UI thread.
        if( m_isDefaultScreenMode )
        {
            m_isDefaultScreenMode = false;

            m_uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
                }
            } );
        }
    }

    public void setScreenModeDefault()
    {
        if( !m_isDefaultScreenMode )
        {
            m_isDefaultScreenMode = true;

            m_uiHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
                }
            } );
        }
    }

    public static long getTotalMemoryInBytes()
    {
        // Both memory queries return 0 when no activity instance exists.
        if( s_instance == null )
        {
            return 0;
        }
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager)s_instance.getSystemService( ACTIVITY_SERVICE );
        am.getMemoryInfo( memInfo );
        return memInfo.totalMem;
    }

    public static long getAvailableMemoryInBytes()
    {
        if( s_instance == null )
        {
            return 0;
        }
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager)s_instance.getSystemService( ACTIVITY_SERVICE );
        am.getMemoryInfo( memInfo );
        return memInfo.availMem;
    }

    private int getAppVersion()
    {
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
            return pInfo.versionCode;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            throw new RuntimeException( "Could not get app version: " + e );
        }
    }

    public String getLanguage()
    {
        return Locale.getDefault().toString();
    }

    public void setConfirmExitMessage( String message )
    {
        m_confirmExitMessage = message;
    }

    public AlarmCreator getAlarmCreator()
    {
        return null;
    }

    public void onSurfaceChanged( int format, final int width, final int height )
    {
        if( m_gameThread != null )
        {
            // The native side is told about the change immediately on the calling thread, while
            // the new resolution is applied later on the game thread.
            Native.surfaceChanged( m_gameFramework );
            m_gameThread.queueCallback(new Runnable()
            {
                public void run()
                {
                    m_gameThread.setSurfaceResolution( width, height );
                }
            } );
        }
    }

    public void onSurfaceCreated()
    {
        if( m_gameThread != null )
        {
            // Hands the view's current surface to the native framework.
            Native.surfaceCreated( m_gameFramework, getSurface() );
        }
    }

    public void onSurfaceDestroyed()
    {
        if( m_gameThread != null )
        {
            Native.surfaceDestroyed( m_gameFramework );
        }
    }

    /**
     * On KitKat and later uses sticky immersive mode, so bars shown by a swipe hide again on their
     * own; older versions only dim the bars.
     */
    private void hideSystemUi()
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                                              View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                              View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
        }
        else
        {
            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );
        }
    }

    @Override
    public boolean onGenericMotionEvent( MotionEvent event )
    {
        if( m_gamepadSystem != null && m_gamepadSystem.onGenericMotion( event ) )
        {
            return true;
        }
        return super.onGenericMotionEvent( event );
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        if( m_gamepadSystem != null && m_gamepadSystem.onKey( keyCode, event ) )
        {
            return true;
        }
        return super.onKeyUp( keyCode, event );
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // Before startGame the event is left unconsumed.
        if( m_gameThread == null ) {  // be sure to have a gameThread
            return false;
        }
        int action = event.getActionMasked();
        // For down and up events the action index names the single pointer that changed, so only
        // that pointer is started or ended.
        int primaryPointerIndex = event.getActionIndex();
        int primaryPointerId = event.getPointerId( primaryPointerIndex );
        int count = event.getPointerCount();
        switch( action )
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                Native.touchStart( m_gameFramework, event.getX( primaryPointerIndex ), event.getY( primaryPointerIndex ), primaryPointerId );
                hideSystemUi();  // re-hide system UI when fingers touch the screen ( e.g. after showing our virtual keyboard )
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            {
                Native.touchEnd( m_gameFramework, primaryPointerId );
                return true;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // Move events carry every active pointer, so each one is reported with its own id.
                for( int i = 0; i < count; i++ )
                {
                    Native.touchMove( m_gameFramework, event.getX( i ), event.getY( i ), event.getPointerId( i ) );
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                // A cancel ends all pointers at once.
                for( int i = 0; i < count; i++ )
                {
                    Native.touchCancel( m_gameFramework, event.getPointerId( i ) );
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void doFrame( long frameTimeNanos )
    {
        // Forwards each display vsync to the native side once the game has started; callbacks keep
        // coming before that but do nothing.
        if( m_gameThread != null )
        {
            Native.vblankInterrupt( m_gameFramework );
        }

        // Continue receiving callbacks while the main `GameActivity` exists.
        Choreographer.getInstance().postFrameCallback( this );
    }

    /**
     * Empty by default, so the splash layout stays empty unless a subclass adds views.
     */
    protected void setupSplashscreen( RelativeLayout activityLayout )
    {
    }

    protected static GameActivity s_instance;

    /**
     * Native framework handle from Native.create; passed to every Native call that takes it and
     * released by Native.destroy in onDestroy.
     */
    protected long m_gameFramework;
    /**
     * Null until startGame and again after onDestroy; most methods use it to check that the game
     * is running.
     */
    GameThread m_gameThread;
    GameView m_view;
    MusicPlayer m_musicPlayer;
    AudioPlayer m_audioPlayer;
    Semaphore m_pauseSemaphore;
    GamepadSystem m_gamepadSystem;
    Handler m_uiHandler;
    GameNetwork m_network;
    private LinkedList<IActivityResultListener> m_activityResultListeners;
    /**
     * Listens for global layout changes registered in onCreate and reports the area the virtual
     * keyboard covers.
     */
    VirtualKeyboardHandler m_virtualKeyboardHandler = new VirtualKeyboardHandler( this );

    RelativeLayout m_splashscreenLayout = null;
    TextInputWidget m_textInputWidget = null;
    TextInputNative m_textInputNative = null;
    /**
     * False only between setKeyboardInput and the UI thread applying the text to the widget.
     */
    boolean m_useTextInputWidgetText = true;

    String m_inputText;

    boolean m_isDefaultScreenMode = true;

    // Tracks whether the activity is paused
    boolean m_isPaused = true;

    final String PREFS_FILE = "userprefs";

    // Title of exit toast message ( e.g. "Back again to exit" )
    private String m_confirmExitMessage = "Exit App?";   // default value
    /**
     * Non-null only during the exit confirmation window opened by handleUnhandledBackButton.
     */
    private Toast m_exitGracePeriodToast = null;
}
