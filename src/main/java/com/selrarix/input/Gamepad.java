/*
 * Builds a per-controller record from an Android InputDevice and turns its motion events into
 * usable input. The constructor splits the device's motion ranges into ordinary analog axes and
 * the two hat axes, flips the sign for Y and RZ, and derives a stable id from the device
 * descriptor. For each motion event, updateAxis rescales the analog axes with a dead zone, and
 * emulateDigitalPad turns hat changes into d-pad key events. Both keep the previous value in
 * oldValue so callers can compare old and new.
 */
package com.selrarix.input;

import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.CRC32;

final class Gamepad
{
    /**
     * Copied from the device; GamepadSystem only tracks devices where this is nonzero.
     */
    public int controllerNumber = 0;

    /**
     * Runtime device id, compared with each event's device id to find this gamepad.
     */
    public int deviceId = 0;

    /**
     * CRC32 of the descriptor, in the range 0 to 2^32-1; the native side receives it when the
     * gamepad is added and when it is removed.
     */
    public long uniqueDeviceId = 0;

    public List<GamepadAxis> axis = new ArrayList<GamepadAxis>();

    /**
     * Stays null when the device reports no vibrator, and setRumble then does nothing for this
     * gamepad.
     */
    public Vibrator vibrator = null;

    /**
     * True only when both hat axes exist; otherwise emulateDigitalPad returns an empty list, and
     * either hat field may be null.
     */
    public boolean emulateDigiPad = false;

    public GamepadAxis digiPadAxisX = null;

    public GamepadAxis digiPadAxisY = null;

    public Gamepad(InputDevice device) {
        deviceId = device.getId();
        uniqueDeviceId = computeUniqueDeviceId(device.getDescriptor());
        controllerNumber = device.getControllerNumber();
        if(device.getVibrator().hasVibrator()) {
            vibrator = device.getVibrator();
        }
        // Each motion range becomes at most one axis. Hat ranges go to the digi pad fields instead
        // of the list, so updateAxis never touches them.
        for(ListIterator<InputDevice.MotionRange> iter = device.getMotionRanges().listIterator(); iter.hasNext();) {
            InputDevice.MotionRange motionRange = iter.next();
            int axisId = motionRange.getAxis();
            // HAT_X and HAT_Y is emulated by other functionality (called digi pad emulation down below) so they are skipped here
            if(axisId != MotionEvent.AXIS_HAT_X && axisId != MotionEvent.AXIS_HAT_Y) {
                GamepadAxis gamepadAxis = new GamepadAxis(axisId, motionRange.getRange());
                // Y and RZ are flipped, so a raw reading of -1 on one of them reads as +1 after
                // normalizing.
                gamepadAxis.negate = axisId == MotionEvent.AXIS_Y || axisId == MotionEvent.AXIS_RZ;
                axis.add(gamepadAxis);
            }
            else {
                if(axisId == MotionEvent.AXIS_HAT_X) {
                    digiPadAxisX = new GamepadAxis(axisId, motionRange.getRange());
                }
                else {
                    digiPadAxisY = new GamepadAxis(axisId, motionRange.getRange());
                }
            }
        }
        emulateDigiPad = digiPadAxisX != null && digiPadAxisY != null;
    }

    /**
     * Shifts each axis's value into oldValue, then stores the new dead-zoned value, so callers
     * must read value and oldValue only after this runs for the event.
     */
    public void updateAxis(MotionEvent motionEvent) {
        for(ListIterator<GamepadAxis> iter = axis.listIterator(); iter.hasNext();) {
            GamepadAxis gamepadAxis = iter.next();
            float normalizedAxisValue = gamepadAxis.readNormalizedValue(motionEvent);
            gamepadAxis.oldValue = gamepadAxis.value;
            // Readings within 0.1 of zero become 0, and the rest is stretched back to full scale:
            // 0.55 gives (0.55-0.1)/0.9 = 0.5, 1.0 stays 1.0, and -0.55 gives -0.5.
            float deadZoneMargin = 0.1f;
            if(Math.abs(normalizedAxisValue) > deadZoneMargin) {
                if(normalizedAxisValue < 0.0f) {
                    gamepadAxis.value = (normalizedAxisValue + deadZoneMargin) / (1.0f - deadZoneMargin);
                }
                else {
                    gamepadAxis.value = (normalizedAxisValue - deadZoneMargin) / (1.0f - deadZoneMargin);
                }
            }
            else {
                gamepadAxis.value = 0.0f;
            }
        }
    }

    /**
     * Uses the raw hat reading, neither normalized nor dead-zoned. A key goes down when the axis
     * leaves zero and comes up when it returns to zero; the sign picks the direction, with
     * positive X as right and positive Y as down.
     */
    public List<KeyEvent> emulateDigitalPad(MotionEvent motionEvent) {
        List<KeyEvent> keyEvents = new ArrayList<KeyEvent>();
        if(!emulateDigiPad) {
            return keyEvents;
        }
        {
            digiPadAxisX.oldValue = digiPadAxisX.value;
            digiPadAxisX.value = motionEvent.getAxisValue(digiPadAxisX.id);
            if(digiPadAxisX.oldValue == 0.0f && digiPadAxisX.value != 0.0f) {
                if(digiPadAxisX.value > 0.0f) {
                    // Down time, event time, repeat, meta state, scan code and flags are all 0;
                    // the gamepad source is what makes onKey accept the event.
                    keyEvents.add(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0, motionEvent.getDeviceId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
                }
                else {
                    keyEvents.add(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0, motionEvent.getDeviceId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
                }
            }
            else if(digiPadAxisX.oldValue != 0.0f && digiPadAxisX.value == 0.0f) {
                // The released key follows the sign of the previous value, so it matches the key
                // pressed when the axis left zero.
                if(digiPadAxisX.oldValue > 0.0f) {
                    keyEvents.add(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0, motionEvent.getDeviceId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
                }
                else {
                    keyEvents.add(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0, motionEvent.getDeviceId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
                }
            }
        }
        {
            digiPadAxisY.oldValue = digiPadAxisY.value;
            digiPadAxisY.value = motionEvent.getAxisValue(digiPadAxisY.id);
            if(digiPadAxisY.oldValue == 0.0f && digiPadAxisY.value != 0.0f) {
                if(digiPadAxisY.value > 0) {
                    keyEvents.add(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0, 0, motionEvent.getDeviceId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
                }
                else {
                    keyEvents.add(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, 0, motionEvent.getDeviceId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
                }
            }
            else if(digiPadAxisY.oldValue != 0.0f && digiPadAxisY.value == 0.0f) {
                if(digiPadAxisY.oldValue > 0.0f) {
                    keyEvents.add(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, 0, 0, motionEvent.getDeviceId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
                }
                else {
                    keyEvents.add(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 0, 0, motionEvent.getDeviceId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
                }
            }
        }
        return keyEvents;
    }

    /**
     * Hashes the descriptor bytes in the platform default charset; the same descriptor always
     * gives the same id, but different descriptors can collide.
     */
    private long computeUniqueDeviceId(String deviceDescriptor) {
        CRC32 crc32Stream = new CRC32();
        crc32Stream.update(deviceDescriptor.getBytes());
        long uniqueDeviceId = crc32Stream.getValue();
        return uniqueDeviceId;
    }
};
