/*
 * Turns a view's MotionEvents into TouchEventHandler callbacks: taps, swipes, direction-locked
 * scrolls, down/move/up notices and two-finger pinch distances. onTouch keeps a small state
 * machine (rest, single pointer, multi pointer) together with the down position, the down time and
 * the last position. A quick release is classed as a tap or a swipe, while moves made after
 * tapTimeout become scroll steps along the axis picked by the first such move. The handler can
 * claim any event first through onTouchCallBack, and userData is passed unchanged to the other
 * callbacks.
 */
package com.evlavan.android;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;

public class COnTouchListener implements View.OnTouchListener {
    public static final String TAG =  COnTouchListener.class.getSimpleName();
    
    /**
     * REST until ACTION_DOWN, SINGLE while one pointer is tracked, MULTI once a second pointer
     * goes down.
     */
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SINGLE = 1;
    private static final int TOUCH_STATE_MULTI = 2;
    
    private static final int SCROLL_HORIZON = 1;
    private static final int SCROLL_VERT = 2;
    
    public interface TouchEventHandler {
        public boolean onTouchCallBack(View view, MotionEvent event);
        
        public void onSwipeLeft(View view, MotionEvent event, Object userData);
        public void onSwipeRight(View view, MotionEvent event, Object userData);
        public void onSwipeUp(View view, MotionEvent event, Object userData);
        public void onSwipeDown(View view, MotionEvent event, Object userData);
        
        public void onScrollVertUp(View view, MotionEvent event, Object userData);
        public void onScrollVertDown(View view, MotionEvent event, Object userData);
        public void onScrollHorizLeft(View view, MotionEvent event, Object userData);
        public void onScrollHorizRight(View view, MotionEvent event, Object userData);
        
        public void onSingleTap(View view, MotionEvent event, Object userData);
        
        public void onTouchDown(View view, MotionEvent event, Object userData);
        public void onTouchUp(View view, MotionEvent event, Object userData);
        public void onTouchMove(View view, MotionEvent event, Object userData);
        public void onZoomInOut(View view, float startGap, float endGap, Object userData);
    }
    
    private int touchState = TOUCH_STATE_REST;
    /**
     * Position and event time of ACTION_DOWN; taps, swipes and the scroll axis are measured from
     * here.
     */
    private float downX;
    private float downY;
    private long downTime;
    
    /**
     * Position at the previous single-pointer move, which sets the sign of each scroll step.
     */
    private float lastX;
    private float lastY;
    /**
     * Scroll axis, locked for the rest of the gesture by the first move after tapTimeout; 0 means
     * not chosen yet.
     */
    private int scrollDirection;
    
    /**
     * Straight-line travel in pixels that a release must stay under to count as a tap.
     */
    private float tapSlop = 50;
    private Object userData = null;

    /**
     * Milliseconds from down: releases within it are taps or swipes, and moves after it are
     * scrolls.
     */
    private long tapTimeout = 600;
    
    public TouchEventHandler touchHandler;
    
    /**
     * Distance between pointers 0 and 1 when the second pointer goes down, and at the latest move.
     */
    float startPinchDistance;
    float pinchDistance;

    public COnTouchListener() {
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The handler sees every event first and, by returning true, skips all built-in gesture
        // handling for it.
        if ((touchHandler != null) && touchHandler.onTouchCallBack(v, event)) {
            return true;
        }
        
        // Becomes false only for actions not listed below; returning true on ACTION_DOWN keeps the
        // view receiving the rest of the gesture.
        boolean handled = true;
        int maskedAction = MotionEventCompat.getActionMasked(event);
        switch (maskedAction) {
        case MotionEvent.ACTION_DOWN:
            touchState = TOUCH_STATE_SINGLE;
            lastX = downX = event.getX();
            lastY = downY = event.getY();
            downTime = event.getEventTime();
            scrollDirection = 0;
            
            if (touchHandler != null) {
                touchHandler.onTouchDown(v, event, userData);
            }
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            touchState = TOUCH_STATE_MULTI;
            String.format("ACTION_POINTER_DOWN(%.2f, %.2f) new Status = PINCH", event.getX(), event.getY());
            {
                // The start distance is taken between pointers 0 and 1, even when a third pointer
                // is the one going down.
                float deltaX = event.getX(0) - event.getX(1);
                float deltaY = event.getY(0) - event.getY(1);
                startPinchDistance = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            }
            break;
            
        case MotionEvent.ACTION_MOVE:
            if (touchState == TOUCH_STATE_SINGLE) {
                if (touchHandler != null) {
                    touchHandler.onTouchMove(v, event, userData);
                }
                float curX = event.getX(); 
                float curY = event.getY();
                // Until tapTimeout has passed, moves only report onTouchMove; lastX and lastY
                // still advance below, so the first scroll step is measured from the previous
                // move.
                if ((event.getEventTime() - downTime) > tapTimeout ) {
                    float diffX = event.getX() - downX;
                    float diffY = event.getY() - downY;
                    if (scrollDirection == 0) {
                        // Compares total travel from the down point, and a tie goes to vertical;
                        // e.g. diffX -80 and diffY 20 lock the axis to horizontal.
                        if ( Math.abs(diffX) > Math.abs(diffY) ) {
                            scrollDirection = SCROLL_HORIZON;
                        } else {
                            scrollDirection = SCROLL_VERT;
                        }
                        String.format("MOVE direction [%s]", (scrollDirection == SCROLL_HORIZON)? "horizontal" : "vertical");
                    }
                    if (scrollDirection == SCROLL_HORIZON) {
                        // The sign of the step since the previous move picks the callback; a zero
                        // step fires none.
                        float stepX = curX - lastX;
                        if (stepX < 0) {
                            // left ...
                            if (touchHandler != null) {
                                touchHandler.onScrollHorizLeft(v, event, userData);
                            }
                        } else if (stepX > 0) {
                            // right
                            if (touchHandler != null) {
                                touchHandler.onScrollHorizRight(v, event, userData);
                            }
                        }
                    } else if (scrollDirection == SCROLL_VERT) {
                        float stepY = curY - lastY;
                        if (stepY < 0) {
                            // up..
                            if (touchHandler != null) {
                                touchHandler.onScrollVertUp(v, event, userData);
                            }
                        } else if (stepY > 0) {
                            // down
                            if (touchHandler != null) {
                                touchHandler.onScrollVertDown(v, event, userData);
                            }
                        }
                    } // if (scrollDirection)
                }
                lastX = curX;
                lastY = curY;
            } else if (touchState == TOUCH_STATE_MULTI) {
                // Each move during a pinch reports the start and current distances, leaving the
                // zoom ratio to the handler.
                float deltaX = event.getX(0) - event.getX(1);
                float deltaY = event.getY(0) - event.getY(1);
                pinchDistance = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                if (touchHandler != null) {
                    touchHandler.onZoomInOut(v, startPinchDistance, pinchDistance, userData);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        {
            if (touchHandler != null) {
                touchHandler.onTouchUp(v, event, userData);
            }
            float swipeEndX = event.getX();
            float swipeEndY = event.getY();
            // With tapSlop 50 and tapTimeout 600: a release 300 ms after down at offset (30, 40)
            // has travelled exactly 50, which is not under 50, so it is a swipe; |30| is not above
            // |40|, so it is vertical, and a positive diffY makes it a swipe down. Releases after
            // 600 ms give neither a tap nor a swipe.
            if ( (event.getEventTime() - downTime) <= tapTimeout ) {
                float diffX = swipeEndX - downX;
                float diffY = swipeEndY - downY;
                if ((float)Math.sqrt(diffX * diffX + diffY * diffY) < tapSlop) {
                    if (touchHandler != null) {
                        touchHandler.onSingleTap(v, event, userData);
                    }
                } else {
                    boolean horizontal = Math.abs(diffX) > Math.abs(diffY);
                    if (horizontal) {
                        if (diffX < 0) {
                            // left move
                            if (touchHandler != null) {
                                touchHandler.onSwipeLeft(v, event, userData);
                            }
                        } else {
                            // right move
                            if (touchHandler != null) {
                                touchHandler.onSwipeRight(v, event, userData);
                            }
                        }
                    } else {
                            if (diffY < 0) {
                                // up move
                                if (touchHandler != null) {
                                    touchHandler.onSwipeUp(v, event, userData);
                                }
                            } else {
                                //down move
                                if (touchHandler != null) {
                                    touchHandler.onSwipeDown(v, event, userData);
                                }
                            }
                    }
                }
            } // if ((event.getEventTime() - downTime) <= tapTimeout)
            touchState = TOUCH_STATE_REST;
        }
            break;
            
        case MotionEvent.ACTION_POINTER_UP:
            // Lifting one of several pointers returns to rest, so further moves fire nothing until
            // a new ACTION_DOWN.
            touchState = TOUCH_STATE_REST;
            break;
            
        case MotionEvent.ACTION_CANCEL:
            String.format("Action CANCEL(%.2f, %.2f)", event.getX(), event.getY());
            break;

        case MotionEvent.ACTION_OUTSIDE:
            break;

        default:
            handled = false;
            break;
        }
        return handled;
    }
}
