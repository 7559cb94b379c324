/*
 * Declares the native entry points of the input system. Each takes the handle given to
 * initInputSystem, and devices are identified by runtime id except on removal, which uses the
 * descriptor hash.
 */
package com.selrarix.input;

final class NativeGamepadSystem
{
	public static native void gamepadAdded(long nativeInputSystem, int deviceId, long uniqueDeviceId);

    public static native void gamepadRemoved(long nativeInputSystem, long uniqueDeviceId);

    public static native void handleButtonDown(long nativeInputSystem, int deviceId, int keyCode);

    public static native void handleButtonUp(long nativeInputSystem, int deviceId, int keyCode);

    public static native void handleAxisMovement(long nativeInputSystem, int deviceId, int axisId, float value, float oldValue);
};
