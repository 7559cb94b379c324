/*
 * Estimates where the on-screen keyboard sits by comparing the window's visible height from one
 * global layout pass to the next. The area's left, right and bottom follow the visible frame and
 * the decor view, while top moves only when the height jumps by more than a threshold.
 */
package com.selrarix.gameframework;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

class VirtualKeyboardHandler implements ViewTreeObserver.OnGlobalLayoutListener
{
    /**
     * A height change of this many pixels or fewer is not treated as the keyboard appearing or
     * disappearing.
     */
    private static final int MIN_KEYBOARD_HEIGHT_IN_PX = 150;
    private GameActivity m_activity = null;

    private final Rect m_windowVisibleDisplayFrame = new Rect();
    private int m_lastVisibleDecorViewHeight = 0;
    private Rect m_virtualKeyboardArea = new Rect();

    public VirtualKeyboardHandler(GameActivity activity)
    {
        m_activity = activity;
    }

    public Rect getVirtualKeyboardArea()
    {
        return m_virtualKeyboardArea;
    }

    @Override
    public void onGlobalLayout()
    {
        final View decorView = m_activity.getWindow().getDecorView();
        decorView.getWindowVisibleDisplayFrame(m_windowVisibleDisplayFrame);
        final int visibleDecorViewHeight = m_windowVisibleDisplayFrame.height();

        // Calculate virtual keyboard rect
        m_virtualKeyboardArea.left = m_windowVisibleDisplayFrame.left;
        m_virtualKeyboardArea.right = m_windowVisibleDisplayFrame.right;
        // top stays at its last value, which starts at 0, until a large enough change is seen.
        m_virtualKeyboardArea.bottom = decorView.getHeight();

        // The first pass only records a baseline. Example: a height going from 1800 to 1000
        // exceeds 150, so the keyboard counts as shown and top becomes the visible frame's bottom.
        if (m_lastVisibleDecorViewHeight != 0)
        {
            if (m_lastVisibleDecorViewHeight > visibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_IN_PX)
            {
                // Keyboard was shown
                m_virtualKeyboardArea.top = m_windowVisibleDisplayFrame.bottom;
            }
            else if (m_lastVisibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_IN_PX < visibleDecorViewHeight)
            {
                // Keyboard was hidden
                m_virtualKeyboardArea.top = decorView.getHeight();
            }
        }

        // The baseline is updated on every pass, so slow small changes never add up to a detected
        // show or hide.
        m_lastVisibleDecorViewHeight = visibleDecorViewHeight;
    }
}
