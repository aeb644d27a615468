/*
 * Feeds every touch on a view into a GestureDetector. The detector's listener sorts each fling
 * into one of four directions and calls the matching hook. Subclasses override only the hooks they
 * need.
 */
package com.evlavan.android;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Sorts flings into four swipe directions and calls the matching hook, which a subclass overrides.
 */
public class onSwipeTouchListener implements View.OnTouchListener
{

    private final static String TAG = onSwipeTouchListener.class.getSimpleName();
    private GestureDetector gestureDetector;

    public onSwipeTouchListener(Context context) {
        // The inner listener is non-static, so it calls this instance's overridable hooks.
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Distances are in pixels and velocities in pixels per second; both must exceed 150 for a
         * swipe to count.
         */
        private static final int SWIPE_THRESHOLD = 150;
        private static final int SWIPE_VELOCITY_THRESHOLD = 150;

        @Override
        public final boolean onDown(MotionEvent e) {
            // The hook's return value is ignored; onDown always returns true so the view keeps
            // receiving the gesture's later events, which fling detection needs.
            shouldConsumeDown();
            return true;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The axis with the larger movement decides the direction. Example: diffX -200,
                // diffY 50 and velocityX -400 passes both thresholds on X and calls onSwipeLeft.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD
                            && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0)
                            onSwipeRight();
                        else
                            onSwipeLeft();
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD
                            && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0)
                            onSwipeDown();
                        else
                            onSwipeUp();
                    }
                }
                // The fling is reported as handled even when neither threshold was met.
                result = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }

        @Override
        public final boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Uses the default behaviour, which returns false, leaving scrolls unhandled.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

    }

    /**
     * These hooks do nothing here; a subclass overrides the ones it reacts to.
     */
    public boolean shouldConsumeDown() {
        return false;
    }
    public void onSwipeRight()   {
    }
    public void onSwipeLeft()    {

    }
    public void onSwipeUp()      {

    }
    public void onSwipeDown()    {
    }
}
