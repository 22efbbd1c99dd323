package com.brarezo.myfirstdrawings;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * An interface for implementing a screen which can be switched in and out.
 */
public interface Screen {
    /**
     * Called when a back action happen on current screen.
     */
    void back();

    /**
     * Called when the screen is active.
     * @param canvas The drawing canvas belonging to the ScreenSwitcher.
     */
    void doDraw(Canvas canvas);

    /**
     * Called when a touch event happens on the active screen.
     * @param touchEvent The touch event to handle
     * @return true if the touch event was handled by the screen, false otherwise.
     */
    boolean onTouchEvent(MotionEvent touchEvent);

    /**
     * Called once the surface dimensions are known.
     */
    void init();

    /**
     * Called when the screen switch to an other one.
     */
    void unload();

    /**
     * Called when the screen becomes active.
     */
    void load();
}
