/*
 * Shows a stock seek bar turned upright. Measurement and sizing swap width and height, drawing
 * rotates the canvas, and touch handling maps the vertical position to progress itself. Touches
 * tell the stored listener when tracking starts and stops, then set progress through a reflective
 * call so the change counts as coming from the user.
 */
package com.evlavan.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 直立型seekbar. 
 *
 */
public class CVerticalSeekBar extends android.support.v7.widget.AppCompatSeekBar {
    private android.widget.SeekBar.OnSeekBarChangeListener seekBarChangeListener;

    public CVerticalSeekBar(Context context) {
        super(context);
    }

    public CVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /// calls the hidden ProgressBar.setProgressInternal(int, boolean fromUser, boolean animate) so the change is reported as from user
    private void setSeekBarProgress(int progress) {
        try {
            // Every reflection failure is swallowed, so if the lookup or call fails a touch leaves
            // progress unchanged.
            Method m = ProgressBar.class.getDeclaredMethod("setProgressInternal", new Class[]{int.class, boolean.class, boolean.class});
            m.setAccessible(true);
            m.invoke(this, progress, true, false);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees and translating by -height maps the bar's start to the bottom
        // edge and its end upward.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are passed swapped so the superclass measures a horizontal bar, and the result
        // is swapped back for this upright view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass gets the swapped size so it lays out its track as if horizontal.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // The superclass holds the same listener. Only the start and stop of tracking are
        // forwarded here.
        if (seekBarChangeListener != null)
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    seekBarChangeListener.onStartTrackingTouch(this);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    seekBarChangeListener.onStopTrackingTouch(this);
                    break;
            }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Y is inverted so the bottom is the minimum. Example: with max 100 and height
                // 200, a touch at y 50 gives 100 - 25 = 75.
                setSeekBarProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            case MotionEvent.ACTION_UP:
                setSeekBarProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
        }
        // Every touch is consumed while the bar is enabled, including actions the switch ignores.
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public void setOnSeekBarChangeListener(android.widget.SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        super.setOnSeekBarChangeListener(onSeekBarChangeListener);
        // Kept locally because onTouchEvent fires the start and stop tracking callbacks itself.
        seekBarChangeListener = onSeekBarChangeListener;
    }
}
