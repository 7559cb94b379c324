package com.selrarix.gameframework;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface view that forwards surface and touch events to GameActivity and keeps safe-area insets.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback
{
    GameActivity m_activity;
    /**
     * Holds per-edge insets in pixels, not a rectangle in screen coordinates.
     */
    Rect m_safeArea = new Rect();


    public GameView(GameActivity activity)
    {
        super(activity);

        Log.d("keen", "[GameView] New");

        m_activity = activity;

        // Handle surface callbacks
        getHolder().addCallback(this);
    }


    /**
     * Surface callback, when the surface is updated
     **/
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Configuration config = getResources().getConfiguration();
        int orientation = config.orientation;
        // Insets are recomputed before the activity hears about the change.
        calculateSafeArea(orientation);

        Log.d("keen", "[GameView] surfaceChanged  format:" + format + "  size:" + width + "x" + height + "  orient:" + orientation);
        m_activity.onSurfaceChanged(format, width, height);
    }


    /**
     * Surface callback, when the surface is created
     **/
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.d("keen", "[GameView] surfaceCreated");

        Configuration config = getResources().getConfiguration();
        int orientation = config.orientation;
        calculateSafeArea(orientation);

        m_activity.onSurfaceCreated();
    }


    /**
     * Surface callback, when the surface is destroyed
     **/
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d("keen", "[GameView] surfaceDestroyed");
        m_activity.onSurfaceDestroyed();
    }


    /**
     * Called when the window representing the [app] is displayed
     **/
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        Log.d("keen", "[GameView] onAttachedToWindow");
    }


    /**
     * Called when the window representing the [app] is not displayed
     **/
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        Log.d("keen", "[GameView] onDetachedFromWindow");
    }


    /**
     * Called when a touch event occurs
     **/
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touch handling is delegated entirely to the activity.
        return m_activity.onTouchEvent(event);
    }


    /**
     * Calculates safe area for notched screens
     **/
    private void calculateSafeArea(int orientation)
    {
        Rect displayRect = new Rect();
        Rect realDisplayRect = getRealDisplayRect();
        // getRectSize gives the app's usable area; getRealDisplayRect gives the full panel.
        getDisplay().getRectSize(displayRect);

        // Center the resulting surface in the actual screen when its size differs from it.
        if(displayRect.left == 0 && displayRect.top == 0 && !displayRect.equals(realDisplayRect))
        {
            // Example: real width 2340 and usable width 2200 give left = (2340 - 2200) * 0.5 = 70.
            displayRect.left = (int) (displayRect.left + (realDisplayRect.width() - displayRect.width()) * 0.5f);
            displayRect.top = (int) (displayRect.top + (realDisplayRect.height() - displayRect.height()) * 0.5f);
        }

        // Only left and top were shifted, so the right inset still holds the whole difference, 140
        // in the example.
        m_safeArea.right = realDisplayRect.right - displayRect.right;
        m_safeArea.bottom = realDisplayRect.bottom - displayRect.bottom;
        m_safeArea.top = displayRect.top;
        m_safeArea.left = displayRect.left;

        // Use the same inset on both horizontal sides
        int rightEdge = realDisplayRect.right - m_safeArea.right;
        // rightEdge is the x of the usable area's right edge, so the smaller value is normally the
        // left inset.
        int smallerLeft = Math.min(m_safeArea.left, rightEdge);

        // In the example both sides end up 70; top and bottom are not evened out.
        m_safeArea.left = m_safeArea.right = smallerLeft;
    }


    /**
     * Returns the safe area for notched screens
     **/
    public Rect getSafeArea() { return m_safeArea; }


    /**
     * Returns the real rect for the display
     **/
    public Rect getRealDisplayRect()
    {
        Point displaySize = new Point();
        // getRealSize includes areas such as system bars that getRectSize leaves out.
        getDisplay().getRealSize(displaySize);

        Rect displayRect = new Rect();
        displayRect.left = 0;
        displayRect.top = 0;
        displayRect.right = displaySize.x;
        displayRect.bottom = displaySize.y;

        return displayRect;
    }
}
