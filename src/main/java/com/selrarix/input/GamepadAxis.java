/*
 * Holds one axis's id, range, and current and previous values, and scales readings or changes by
 * half the range, so a -1..1 axis (range 2) keeps its values; negate flips the sign of new
 * readings.
 */
package com.selrarix.input;

import android.view.MotionEvent;

final class GamepadAxis
{
    public int id = 0;

    public float value = 0.0f;

    public float oldValue = 0.0f;

    public float range = 0.0f;

    public boolean negate = false;

    public GamepadAxis(int id, float range) {
        this.id = id;
        value = 0.0f;
        oldValue = 0.0f;
        this.range = range;
        negate = false;
    }

    public float calculateNormalizedUnsignedDelta() {
        return Math.abs((value - oldValue) / (0.5f * range));
    }

    public float readNormalizedValue(MotionEvent motionEvent) {
        return (negate ? -1.0f : 1.0f) * motionEvent.getAxisValue(id) / (0.5f * range);
    }
};
