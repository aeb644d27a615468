/*
 * Passes each touch on a view to an optional handler, which decides whether the touch is consumed.
 */
package com.evlavan.android;

import android.view.MotionEvent;
import android.view.View;

public class COnTouchListener2 implements View.OnTouchListener
{
    public interface TouchEventHandler
    {
        boolean onTouchEvent();
    }

    public COnTouchListener2()
    {
        tag = null;
        delayMillis = 600;
    }

    @Override
    public boolean onTouch(View v, MotionEvent me) {
        if (handler != null)
            return handler.onTouchEvent();
        return false;
    }

    /**
     * Set directly by code in the same package; while null, every touch is reported as not
     * consumed.
     */
    TouchEventHandler handler = null;
    private Object tag = null;
    private long delayMillis = 0;
}
