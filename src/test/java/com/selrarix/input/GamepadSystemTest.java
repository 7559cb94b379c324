/*
 * Drives GamepadSystem with devices registered on Robolectric's shadow InputManager and checks
 * through an EngineLog what reaches the engine: which devices become gamepads, how buttons, stick
 * axes and hat axes turn into engine calls, and how rumble drives a vibrator. Each test adds its
 * pads before initInputSystem, which takes up the devices already present; later devices arrive
 * through onInputDeviceAdded.
 */
package com.selrarix.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.qualetra.monsterio.EngineLog;
import com.selrarix.gameframework.Native;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GamepadSystemTest
{
    private InputManager m_inputManager;
    private GamepadSystem m_system;

    /**
     * Builds a gamepad and joystick device with X, Y and hat axes each ranging from -1 to 1 with
     * no flat zone; the controller number decides whether the system takes it.
     */
    private static InputDevice pad(int id, int controllerNumber)
    {
        int source = InputDevice.SOURCE_JOYSTICK;
        return new InputDevice.Builder().setId(id).setControllerNumber(controllerNumber).setDescriptor("pad" + id)
                .setSources(InputDevice.SOURCE_GAMEPAD | source)
                .addMotionRange(MotionEvent.AXIS_X, source, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, source, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_HAT_X, source, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_HAT_Y, source, -1, 1, 0, 0, 0)
                .build();
    }

    /**
     * One-pointer joystick move from the given device, with the stick and hat axis values set.
     */
    private static MotionEvent stick(int deviceId, float x, float y, float hatX, float hatY)
    {
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        coords[0].setAxisValue(MotionEvent.AXIS_X, x);
        coords[0].setAxisValue(MotionEvent.AXIS_Y, y);
        coords[0].setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        coords[0].setAxisValue(MotionEvent.AXIS_HAT_Y, hatY);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    private static KeyEvent key(int action, int keyCode, int repeat, int flags)
    {
        // Device id 5 matches pad(5, 1), and the gamepad source sets these keys apart from the
        // keyboard key the button test refuses.
        return new KeyEvent(0, 0, action, keyCode, repeat, 0, 5, 0, flags, InputDevice.SOURCE_GAMEPAD);
    }

    @Before
    public void setUp()
    {
        // As GameActivity does before the engine's input system starts.
        Native.load();
        m_inputManager = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        m_system = new GamepadSystem(m_inputManager);
    }

    @Test
    public void devicesWithAControllerNumberAreAddedUpToFourAndRemoved()
    {
        EngineLog log = new EngineLog();
        shadowOf(m_inputManager).addInputDevice(pad(5, 1));
        // Device 6 has controller number 0 and is not taken, so only device 5 is added.
        shadowOf(m_inputManager).addInputDevice(pad(6, 0));
        m_system.initInputSystem(42);
        assertEquals(1, log.lines().stream().filter(line -> line.startsWith("gamepadAdded")).count());
        assertTrue(log.has("gamepadAdded(5, "));

        // Devices 7 to 9 fill the slots left after 5, making four; device 10 finds none free.
        for (int id = 7; id <= 10; id++)
        {
            shadowOf(m_inputManager).addInputDevice(pad(id, id));
            m_system.onInputDeviceAdded(id);
        }
        // Slots are full: the fifth gamepad is ignored.
        assertFalse(log.has("gamepadAdded(10, "));

        m_system.onInputDeviceRemoved(5);
        // Removing the same id a second time reports nothing more.
        m_system.onInputDeviceRemoved(5);
        assertEquals(1, log.lines().stream().filter(line -> line.startsWith("gamepadRemoved")).count());
    }

    @Test
    public void buttonsReachTheEngineAndALongPressSwallowsItsRepeats()
    {
        EngineLog log = new EngineLog();
        shadowOf(m_inputManager).addInputDevice(pad(5, 1));
        m_system.initInputSystem(42);

        assertTrue(m_system.onKey(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0)));
        // The long-press repeat and the later repeat are both refused and never reach the engine.
        assertFalse(m_system.onKey(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1, KeyEvent.FLAG_LONG_PRESS)));
        assertFalse(m_system.onKey(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 2, 0)));
        assertTrue(m_system.onKey(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 0)));
        // After the up, a new down counts as a fresh press.
        assertTrue(m_system.onKey(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0)));
        // A key that is not from a gamepad is left alone.
        assertFalse(m_system.onKey(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

        assertEquals(3, log.lines().stream().filter(line -> line.startsWith("handleButton")).count());
        // 96 is KEYCODE_BUTTON_A; the three lines are down, up and down, none from a repeat.
        assertTrue(log.has("handleButtonDown(5, 96)", "handleButtonUp(5, 96)", "handleButtonDown(5, 96)"));
    }

    @Test
    public void axesHaveADeadZoneAndHatAxesBecomeDpadKeys()
    {
        EngineLog log = new EngineLog();
        shadowOf(m_inputManager).addInputDevice(pad(5, 1));
        m_system.initInputSystem(42);

        // X 0.55 is rescaled past the dead zone to 0.5; Y is negated; 0.05 lies inside the dead zone.
        assertTrue(m_system.onGenericMotion(stick(5, 0.55f, -0.55f, 1, 0)));
        // Hat X back to 0 releases 22, and hat Y of -1 presses DPAD_UP, 19.
        assertTrue(m_system.onGenericMotion(stick(5, 0.05f, -0.55f, 0, -1)));
        assertTrue(log.has("handleAxisMovement(5, 0, 0.500, 0.000)", "handleAxisMovement(5, 1, 0.500, 0.000)", "handleButtonDown(5, 22)",
                "handleAxisMovement(5, 0, 0.000, 0.500)", "handleButtonUp(5, 22)", "handleButtonDown(5, 19)"));
        assertEquals(3, log.lines().stream().filter(line -> line.startsWith("handleAxisMovement")).count());

        // An unknown device is not handled.
        assertFalse(m_system.onGenericMotion(stick(9, 1, 1, 0, 0)));
    }

    @Test
    public void rumbleLoopsItsAmplitudeOrSwitchesOnAndOff() throws Exception
    {
        shadowOf(m_inputManager).addInputDevice(pad(5, 1));
        m_system.initInputSystem(42);
        // The pad's vibrator here is the device's own, which Robolectric can watch.
        Field gamepads = GamepadSystem.class.getDeclaredField("m_gamepads");
        gamepads.setAccessible(true);
        Gamepad gamepad = ((Gamepad[]) gamepads.get(m_system))[0];
        gamepad.vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        ShadowVibrator vibrator = shadowOf(gamepad.vibrator);

        vibrator.setHasAmplitudeControl(true);
        // An intensity above 1 still vibrates, and repeat 0 loops the pattern from its start.
        m_system.setRumble(5, 2.0f);
        assertTrue(vibrator.isVibrating());
        assertEquals(0, vibrator.getRepeat());

        // Without amplitude control any intensity but zero switches it on: no off time, then on.
        vibrator.setHasAmplitudeControl(false);
        m_system.setRumble(5, -0.5f);
        assertArrayEquals(new long[] { 0, 1 }, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
        m_system.setRumble(5, 0.0f);
        // Zero flips the pattern to {1, 0}: a 1 ms off step and an on step of no length.
        assertArrayEquals(new long[] { 1, 0 }, vibrator.getPattern());
    }
}
