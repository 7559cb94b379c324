/*
 * Tracks up to four gamepads and forwards their input to a native input system identified by a
 * long handle. initInputSystem must be called first: it stores the handle and registers
 * controllers that are already connected. The listener callbacks then add and remove gamepads in a
 * fixed array of slots and inform the native side each time. onGenericMotion sends changed axis
 * values, then feeds emulated d-pad events through onKey, which forwards presses and releases
 * while swallowing repeats after a long press. setRumble picks an amplitude-based or an on/off
 * vibration depending on API level and hardware.
 */
package com.selrarix.input;

import android.hardware.input.InputManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ListIterator;

public final class GamepadSystem implements InputManager.InputDeviceListener
{
    /**
     * Native handle passed unchanged to every native call; it is 0 until initInputSystem runs and
     * 0 again after shutdownInputSystem.
     */
    private long m_nativeInputSystem = 0;

    private InputManager m_inputManager = null;

    /**
     * Key codes that had a long press and are still held; 0 marks a free slot, and at most ten can
     * be recorded at once.
     */
    private int m_repeatedKeyCodes[] = new int[10];

    static final int GAMEPAD_COUNT = 4;

    /**
     * A null slot is free; a gamepad stays in the slot it was given until it is removed.
     */
    private Gamepad m_gamepads[] = new Gamepad[GAMEPAD_COUNT];

	public GamepadSystem(InputManager inputManager) {
        m_inputManager = inputManager;
	}

    private Gamepad findGamepadForDeviceId(int deviceId)
    {
        for(int i = 0; i < GAMEPAD_COUNT; ++i)
        {
            if(m_gamepads[i] != null && m_gamepads[i].deviceId == deviceId)
                return m_gamepads[i];
        }
        return null;
    }

    public void initInputSystem(long nativeInputSystem)
    {
        m_nativeInputSystem = nativeInputSystem;

		int inputDeviceIds[] = m_inputManager.getInputDeviceIds();
		for(int i = 0; i < inputDeviceIds.length; ++i)
		{
			int deviceId = inputDeviceIds[i];
			InputDevice inputDevice = m_inputManager.getInputDevice(deviceId);
            // Only devices with a nonzero controller number are registered; onInputDeviceAdded
            // checks this again.
            if(inputDevice.getControllerNumber() != 0)
                onInputDeviceAdded(inputDevice);
		}
    }

    public void shutdownInputSystem()
    {
        // Later native calls receive handle 0; the gamepad slots are left as they are.
        m_nativeInputSystem = 0;
    }

    /**
     * deviceId is the runtime id; unknown devices and devices without a vibrator are ignored.
     */
    public void setRumble(int deviceId, float intensity) {
        Gamepad gamepad = findGamepadForDeviceId(deviceId);
        if (gamepad == null)
            return;
        if (gamepad.vibrator == null)
            return;

        // Amplitude control needs API 26 (O); otherwise rumble falls back to on/off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && gamepad.vibrator.hasAmplitudeControl()) {
            setRumbleNew(gamepad, intensity);
        } else {
            setRumbleOld(gamepad, intensity);
        }
    }

    private void setRumbleNew(Gamepad gamepad, float intensity) {
        // Intensity is scaled to 0..255 and truncated: 0.5 gives 127, 1.2 is clamped to 255, and
        // -0.3 to 0.
        int amplitude = (int)(intensity * 255);
        if (amplitude < 0)
            amplitude = 0;
        amplitude = amplitude > 255 ? 255 : amplitude;

        long timings[] = { 1 };
        int amplitudes[] = { amplitude };
        // A single 1 ms step at this amplitude, repeated from index 0, keeps the motor at that
        // level until the next vibrate call replaces the effect; amplitude 0 keeps it off.
        VibrationEffect vibrationEffect = VibrationEffect.createWaveform(timings, amplitudes, 0);
        gamepad.vibrator.vibrate(vibrationEffect);
    }

    private void setRumbleOld(Gamepad gamepad, float intensity) {
        // The pattern is an off time, then an on time. Without amplitude control, rumble is only on
        // or off. Any nonzero intensity, including a negative one, switches it on. The pattern
        // loops because repeat is 0.
        long timings[] = { 0, 1 };
        // Zero intensity turns the pattern into a 1 ms off time followed by a 0 ms on time, so the
        // looping pattern keeps the motor off.
        if (intensity == 0.0f) {
            timings[0] = 1;
            timings[1] = 0;
        }
        int repeat = 0;
        gamepad.vibrator.vibrate(timings, repeat);
    }

    private void onInputDeviceAdded(InputDevice inputDevice)
    {
        if(inputDevice == null)
            return;
        if(inputDevice.getControllerNumber() == 0)
            return;
        // The Gamepad is built before a free slot is found; when all four slots are taken it is
        // dropped and the native side is not told.
        Gamepad gamepad = new Gamepad(inputDevice);
        for(int i = 0; i < GAMEPAD_COUNT; ++i)
        {
            if(m_gamepads[i] != null)
                continue;
            m_gamepads[i] = gamepad;
            // The native side gets both the runtime id, used by later input calls, and the
            // descriptor hash, used on removal.
            NativeGamepadSystem.gamepadAdded(m_nativeInputSystem, gamepad.deviceId, gamepad.uniqueDeviceId);
            return;
        }
    }

	@Override
	public void onInputDeviceAdded(int deviceId) {
		InputDevice inputDevice = InputDevice.getDevice(deviceId);
        onInputDeviceAdded(inputDevice);
    }

	@Override
	public void onInputDeviceChanged(int deviceId) {
    }

	@Override
	public void onInputDeviceRemoved(int deviceId) {
        for(int i = 0; i < GAMEPAD_COUNT; ++i)
        {
            if(m_gamepads[i] == null)
                continue;
            if(m_gamepads[i].deviceId != deviceId)
                continue;
            // Native removal uses the descriptor hash, not the runtime id, and happens before the
            // slot is freed.
            NativeGamepadSystem.gamepadRemoved(m_nativeInputSystem, m_gamepads[i].uniqueDeviceId);
            m_gamepads[i] = null;
            return;
        }
	}

    public boolean onGenericMotion(MotionEvent motionEvent) {
        boolean processed = false;
        // Only events from a joystick source are handled; all others return false.
        if((motionEvent.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
        {
            Gamepad gamepad = findGamepadForDeviceId(motionEvent.getDeviceId());
            if (gamepad == null) {
                return false;
            }
            // updateAxis must run first so that each axis has a fresh value and oldValue for the
            // delta test below.
            gamepad.updateAxis(motionEvent);
            for(ListIterator<GamepadAxis> iter = gamepad.axis.listIterator(); iter.hasNext();) {
                GamepadAxis gamepadAxis = iter.next();
                float minSignificance = 0.0f;
                // With a threshold of 0, any change after the dead zone sends an update, while an
                // axis resting at 0 sends nothing.
                if(gamepadAxis.calculateNormalizedUnsignedDelta() > minSignificance) {
                    NativeGamepadSystem.handleAxisMovement(m_nativeInputSystem, gamepad.deviceId, gamepadAxis.id, gamepadAxis.value, gamepadAxis.oldValue);
                    processed = true;
                }
            }
            // Emulated hat events go through onKey like real buttons, so they share its repeat
            // handling and native calls.
            for(ListIterator<KeyEvent> iter = gamepad.emulateDigitalPad(motionEvent).listIterator(); iter.hasNext();) {
                KeyEvent keyEvent = iter.next();
                onKey(keyEvent.getKeyCode(), keyEvent);
                processed = true;
            }
        }
        return processed;
    }

    public boolean onKey(int keyCode, KeyEvent keyEvent) {
        int source = keyEvent.getSource();
        int action = keyEvent.getAction();

        if ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
            if (action == KeyEvent.ACTION_DOWN) {
                // A long-press down is recorded and not consumed; later repeated downs for that
                // key are then swallowed until its up event clears the record.
                if(keyEvent.isLongPress()) {
                    storeRepeatedKeyCode(keyCode);
                    return false;
                }
                if (isRepeatedKeyCode(keyCode))
                    return false;
                Log.d("keen", "onKeyDown keyCode: " + keyCode + " .");
                NativeGamepadSystem.handleButtonDown(m_nativeInputSystem, keyEvent.getDeviceId(), keyEvent.getKeyCode());
                return true;
            }
            else if (action == KeyEvent.ACTION_UP) {
                Log.d("keen", "onKeyUp keyCode: " + keyCode + " .");
                // Clearing the record lets the next press of this key reach the native side again.
                removeRepeatedKeyCode(keyCode);
                NativeGamepadSystem.handleButtonUp(m_nativeInputSystem, keyEvent.getDeviceId(), keyEvent.getKeyCode());
                return true;
            }
        }

        // Events from other sources and actions other than down and up are not consumed.
        return false;
    }

    /**
     * Takes the first free slot; if all ten are used, the code is not stored and its repeated
     * downs keep being forwarded.
     */
    private void storeRepeatedKeyCode(int keyCode) {
        for(int j = 0; j < m_repeatedKeyCodes.length; ++j) {
            if (m_repeatedKeyCodes[j] == 0) {
                m_repeatedKeyCodes[j] = keyCode;
                return;
            }
        }
    }

    private boolean isRepeatedKeyCode(int keyCode) {
        for(int j = 0; j < m_repeatedKeyCodes.length; ++j) {
            if (m_repeatedKeyCodes[j] == keyCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears only the first slot that matches.
     */
    private void removeRepeatedKeyCode(int keyCode) {
        for(int j = 0; j < m_repeatedKeyCodes.length; ++j) {
            if (m_repeatedKeyCodes[j] == keyCode) {
                m_repeatedKeyCodes[j] = 0;
                return;
            }
        }
    }
};
