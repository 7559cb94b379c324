/*
 * Drives GameActivity under Robolectric with the choreographer paused, so frames and work posted
 * to the main looper happen only when a test moves the clock with idle or idleUntil. startGame
 * builds the activity, starts its game, resumes it and hands the game view a 1080 by 1920 surface.
 * Each test then acts on the activity or view and waits, through an EngineLog, for the engine
 * calls that reach the game thread. The @After hook destroys any game a test leaves running in
 * m_controller, while stopGame ends a game without going through onDestroy.
 */
package com.selrarix.gameframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.qualetra.monsterio.EngineLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
    /**
     * The activity under test; it stays null in tests that hold their own controller, so endGame
     * skips them.
     */
    private ActivityController<GameActivity> m_controller;

    /** Starts the game as a game activity does in onCreate, then gives it its surface. */
    public static ActivityController<GameActivity> startGame()
    {
        // Frames come only as the test advances the clock, as GameActivity asks for one per frame.
        ShadowChoreographer.setPaused(true);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
        controller.get().startGame();
        controller.start().resume().visible();
        // One frame: the window lays out and attaches the game view, the engine gets a vblank.
        idle(16);
        GameView view = controller.get().getGameView();
        // The surface callbacks are called by hand; the size given to surfaceChanged is what the
        // engine later logs as updateResolution(1080, 1920).
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 1080, 1920);
        return controller;
    }

    /** Ends the game as GameActivity.onDestroy does, for an activity whose onDestroy ends the process. */
    public static void stopGame(GameActivity activity)
    {
        // The pause semaphore is released first so a game thread held at a pause is not left
        // waiting while destroyGameAndWait runs; clearing m_gameThread afterwards makes endGame
        // skip this activity.
        activity.m_pauseSemaphore.release();
        activity.m_gameThread.destroyGameAndWait();
        activity.m_gameThread = null;
    }

    /** Advances the main looper's clock; a layout holds posted work back until its frame. */
    public static void idle(long ms)
    {
        // idleFor runs the tasks that fall due within the span and moves the looper clock, so
        // idle(16) is about one 60 Hz frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until what the game thread posted to it has happened. */
    public static void idleUntil(BooleanSupplier condition)
    {
        // Wall-clock time bounds the loop, and the assertion fails after ten seconds. The
        // condition is tested before the first pass, so one that already holds returns at once.
        // Each pass sleeps a millisecond so the game thread can post, then idles one frame to run
        // what it posted.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); idle(16))
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** What the choreographer will call on its next frame. */
    private static List<Object> frameCallbacks() throws ReflectiveOperationException
    {
        // Reads the choreographer's private animation callback queue by reflection and walks its
        // records from mHead through next, collecting each record's action.
        Object queue = ((Object[]) field(Choreographer.getInstance(), "mCallbackQueues"))[Choreographer.CALLBACK_ANIMATION];
        List<Object> actions = new ArrayList<>();
        for (Object record = field(queue, "mHead"); record != null; record = field(record, "next"))
        {
            actions.add(field(record, "action"));
        }
        return actions;
    }

    /**
     * getDeclaredField searches only the runtime class of owner, not its superclasses, and throws
     * NoSuchFieldException when the name is absent; setAccessible lets private fields be read.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @After
    public void endGame()
    {
        // A test that already destroyed its activity leaves m_gameThread null, and a test that
        // holds its own controller leaves m_controller null, so neither is destroyed a second
        // time.
        if (m_controller != null && m_controller.get().m_gameThread != null)
        {
            m_controller.pause().stop().destroy();
        }
    }

    @Test
    public void lifecycleReachesTheEngineOnTheGameThread() throws Exception
    {
        EngineLog log = new EngineLog();
        m_controller = startGame();
        GameActivity activity = m_controller.get();
        // Waits until the log holds these calls, from the engine's create through the first update
        // after the surface arrived.
        log.await("create", "setScreenDpi", "initialize", "vblankInterrupt", "surfaceCreated", "surfaceChanged", "updateResolution(1080, 1920)", "update");

        // The splash layout lies over the game view until it is hidden.
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof GameView);
        View splash = activity.m_splashscreenLayout;
        assertEquals(splash, content.getChildAt(1));
        // Hiding the splash takes effect only after a frame, so the test idles before checking;
        // indexOfChild gives -1 once the view is removed.
        activity.hideSplashscreen();
        idle(16);
        assertEquals(-1, content.indexOfChild(splash));

        // The pause parks the game thread; what it queued runs once resumed.
        m_controller.pause();
        log.await("onPause");
        m_controller.resume();
        // The log keeps every line since it was made, so onPause is listed again ahead of the
        // calls that followed the resume.
        log.await("onPause", "onKeyboardClosed", "onResume", "update");

        m_controller.saveInstanceState(new Bundle());
        activity.onLowMemory();
        // One low-memory callback reaches the engine twice: as a traced error whose text starts
        // with the awaited prefix, and as a memory warning.
        log.await("onSaveInstanceState", "traceError(Low memory Warning received", "memoryWarningReceived");

        m_controller.pause().stop().destroy();
        // has, not await: the checks run right after destroy returns, and the shutdown calls must
        // be logged by then.
        assertTrue(log.has("startShutdown", "shutdown", "destroy"));
        assertNull(activity.m_gameThread);
        // No frame callback is left waiting for the destroyed activity.
        idle(16);
        // Finding the activity among the queued frame actions after a frame would mean it still
        // asks for frames after destroy.
        assertFalse(frameCallbacks().contains(activity));
    }

    @Test
    public void aGameThreadThatFailsDoesNotHoldUpTheClose() throws Exception
    {
        ActivityController<GameActivity> controller = startGame();
        GameThread thread = controller.get().m_gameThread;
        // The exception thrown by the queued callback ends the game thread, and join waits up to
        // ten seconds for that.
        thread.queueCallback(() -> { throw new IllegalStateException("engine failure"); });
        thread.join(10000);
        assertFalse(thread.isAlive());
        // Run aside, so a wait that never ends fails the test instead of hanging it.
        Thread closing = new Thread(thread::destroyGameAndWait);
        // A daemon thread does not keep the test JVM running if the wait never returns.
        closing.setDaemon(true);
        closing.start();
        closing.join(10000);
        assertFalse(closing.isAlive());
        // This controller is a local, not m_controller, so endGame does not destroy it again.
        controller.pause().stop().destroy();
    }

    @Test
    public void menuAndBackGoToTheEngineAndAnUnhandledBackNeedsASecondPressWithinTwoSeconds()
    {
        EngineLog log = new EngineLog();
        m_controller = startGame();
        GameActivity activity = m_controller.get();

        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.onBackPressed();
        // The last awaited line shows the engine left back unhandled, which is the case that shows
        // the exit toast.
        log.await("handleMenuButton", "handleBackButton", "update: back button left to Java");
        // The toast is posted from the game thread, so the main looper runs until it appears.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Exit App?", ShadowToast.getTextOfLatestToast());

        // After two seconds the window closes: the next unhandled back only shows the toast again.
        idle(2000);
        // The new message replaces the toast text from here on.
        activity.setConfirmExitMessage("Back again to exit");
        activity.handleUnhandledBackButton();
        assertEquals("Back again to exit", ShadowToast.getTextOfLatestToast());
        // One unhandled back after the window closed only shows the toast, and the task stays in
        // front.
        idle(60);
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // This press comes 60 ms after the last one, inside the two-second window, so the task
        // moves back.
        activity.handleUnhandledBackButton();
        idle(60);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backWhilePausedMovesTheTaskBack()
    {
        EngineLog log = new EngineLog();
        m_controller = startGame();
        m_controller.pause();
        // While paused, back moves the task back at once; the log after resume shows the engine
        // never saw it.
        m_controller.get().onBackPressed();
        assertTrue(shadowOf(m_controller.get()).isTaskMovedToBack());
        m_controller.resume();
        log.await("onResume", "update");
        assertFalse(log.has("handleBackButton"));
    }

    @Test
    public void touchesReachTheEngineForEachPointer()
    {
        EngineLog log = new EngineLog();
        m_controller = startGame();
        GameView view = m_controller.get().getGameView();
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        properties[0].id = 0;
        // Ids 0 and 7 differ from the pointer indices 0 and 1, so the logged numbers show the
        // engine receives ids.
        properties[1].id = 7;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[0].x = 10;
        coords[0].y = 20;
        coords[1].x = 30;
        coords[1].y = 40;

        assertTrue(view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0)));
        // ACTION_POINTER_DOWN (5) with index 1 shifted by ACTION_POINTER_INDEX_SHIFT (8) gives
        // 261, so the pointer at index 1, id 7, goes down at 30, 40.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        coords[1].x = 35;
        // The move is logged for both pointers: id 0 still at 10, 20 and id 7 now at 35, 40.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // With no index bits set the lifting pointer is index 0, logged as touchEnd(0).
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_UP, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The cancel is logged for each pointer the event lists, here ids 0 and 7.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));

        assertTrue(log.has("touchStart(10.0, 20.0, 0)", "touchStart(30.0, 40.0, 7)", "touchMove(10.0, 20.0, 0)", "touchMove(35.0, 40.0, 7)",
                "touchEnd(0)", "touchCancel(0)", "touchCancel(7)"));
    }

    @Test
    public void keyboardShowsWithItsSettingsAndReportsDoneAndBack()
    {
        EngineLog log = new EngineLog();
        m_controller = startGame();
        GameActivity activity = m_controller.get();
        TextInputWidget widget = activity.getTextInputWidget();

        activity.showKeyboard(10, null, false, false, true, 24, 0xff000000, 0xffffffff, 5, 6, 300, 40, 4);
        activity.setKeyboardInput("hello");
        // Until the UI thread has written it, the engine reads back its own text.
        assertEquals("hello", activity.getKeyboardInput());
        // The widget's settings and text are applied on the UI thread, so they are checked only
        // after a frame.
        idle(16);
        assertEquals(View.VISIBLE, widget.getVisibility());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, widget.getInputType());
        assertEquals(300, widget.getLayoutParams().width);
        assertEquals("hello", widget.getText().toString());
        assertEquals(5, widget.getSelectionStart());

        // Typing into the widget's Editable shows in getKeyboardInput at once, with no frame in
        // between.
        widget.getText().append("!");
        assertEquals("hello!", activity.getKeyboardInput());

        widget.onEditorAction(EditorInfo.IME_ACTION_DONE);
        widget.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        log.await("confirmVirtualKeyboardInput", "onKeyboardClosed");

        activity.hideKeyboard();
        idle(16);
        assertEquals(View.INVISIBLE, widget.getVisibility());
        // A back while the keyboard is hidden is not reported.
        EngineLog afterHide = new EngineLog();
        widget.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Waiting for an update gives any report of that back time to reach the log before the
        // check.
        log.await("update");
        assertFalse(afterHide.has("onKeyboardClosed"));
        assertTrue(activity.getVirtualKeyboardArea() != null);
    }

    @Test
    public void aKeyboardWithoutItsTextKeepsTheFocusAndTakesTyping()
    {
        m_controller = startGame();
        GameActivity activity = m_controller.get();
        activity.showKeyboard(10, null, false, false, false, 24, 0xff000000, 0xffffffff, 0, 0, 0, 0, 1);
        idle(16);
        TextInputWidget widget = activity.getTextInputWidget();
        assertTrue(widget.isFocused());
        // With the widget focused, keys dispatched to the decor view reach it and type into the
        // keyboard input.
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertEquals("a", activity.getKeyboardInput());
    }

    @Test
    public void keepAwakeModeFollowsTheEngine()
    {
        m_controller = startGame();
        GameActivity activity = m_controller.get();
        // The game starts awake; each mode change reaches the window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Both calls land before the frame, so only the last one, the default mode, shows in the
        // flags after idle.
        activity.setScreenModeNoSleep();
        activity.setScreenModeDefault();
        idle(16);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.setScreenModeNoSleep();
        idle(16);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void safeAreaCentersTheUsableAreaAndEvensOutTheSides()
    {
        m_controller = startGame();
        GameView view = m_controller.get().getGameView();
        assertEquals(new Rect(0, 0, 0, 0), view.getSafeArea());

        ShadowDisplay display = shadowOf(view.getDisplay());
        display.setRealWidth(2340);
        display.setRealHeight(1080);
        display.setWidth(2200);
        display.setHeight(1080);
        // surfaceCreated reads the new sizes: 2340 real minus 2200 usable leaves 140 px, split as
        // 70 on the left and 70 on the right, and 0 above and below since both heights are 1080.
        view.surfaceCreated(view.getHolder());
        assertEquals(new Rect(70, 0, 70, 0), view.getSafeArea());
    }
}
