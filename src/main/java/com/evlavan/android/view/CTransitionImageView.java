/*
 * Cross-fades square-cropped, reference-counted bitmaps across the whole view. setImageBitmap
 * pushes the incoming bitmap into the next slot, moves the old next down to current and drops the
 * old current, while setBackgroundBitmap replaces only the current slot. onDraw paints current and
 * then next, each with an alpha taken from its own start time and duration, and keeps asking for
 * redraws every 16 ms until both fades finish. The view adds one reference per slot and releases
 * it when the slot is replaced, after next has fully faded in, or on detach.
 */
package com.evlavan.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.evlavan.graphics.CRefBitmap;
import com.evlavan.library.CMath;

/**
 * ImageView with transition effect.
 */
public class CTransitionImageView extends View {

    /// defines the time length of transition effect.
    private long duration = 500;

    /// bitmap for transition view
    private CRefBitmap currentBitmap;
    /**
     * Drawn above currentBitmap and fades in from pendingStartTime. Once it is opaque it stays in
     * this slot and currentBitmap is released.
     */
    private CRefBitmap nextBitmap;
    /**
     * Start of currentBitmap's fade. A value of 0 makes it opaque at once, because now minus 0 is
     * far larger than duration.
     */
    private long dissolveStartTime = 0;
    /**
     * Time nextBitmap arrived. setImageBitmap hands it to dissolveStartTime when a newer image
     * pushes this one down, so its fade carries on instead of restarting.
     */
    private long pendingStartTime = 0;
    private long lastDrawTime = 0;

    /// this variable indicate that this view is not drawn after a dissolve image. 
    private boolean dirty = true;

    /**
     * Reports this view's own flag rather than View's state. The setters and onSizeChanged set it,
     * each onDraw clears it, and onDraw sets it again while a fade is still running.
     */
    @Override
    public boolean isDirty() {
        return dirty;
    }

    /// constructor
    public CTransitionImageView(Context context) {
        super(context);
        initPaint();
    }

    public CTransitionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CTransitionImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }
    /// end of constructor

    private void initPaint() {
        // Bitmap filtering smooths the scaling from the source rects into destRect. This single
        // Paint is reused for both bitmaps, with only its alpha changed between the two draws.
        paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the references this view added. The setters take the same lock before they swap
        // slots.
        synchronized (this) { // lock free variables
            if (nextBitmap != null) {
                nextBitmap.release();
                nextBitmap = null;
            }

            if (currentBitmap != null) {
                currentBitmap.release();
                currentBitmap = null;
            }
        }

        super.onDetachedFromWindow();
    }

    //// draw related

    private Rect currentSrcRect = new Rect();
    private Rect nextSrcRect = new Rect();
    private Rect destRect = new Rect();
    private Paint paint = null;

    /// bmp related
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        dirty = false;
        boolean done = true;
        long currentTime = System.currentTimeMillis();

        if (lastDrawTime == 0)
            lastDrawTime = currentTime;

        //// start drawing current bitmap
        if (currentBitmap != null && currentBitmap.bitmap != null) {

            // For a background bitmap dissolveStartTime is 0, so this clamps to 1 and the bitmap
            // is drawn opaque.
            float fraction = (float) ((currentTime - dissolveStartTime) / (double) duration);

            fraction = CMath.clamp(0f, 1f, fraction);

            if (fraction > 0) {
                paint.setAlpha((int) (CMath.clamp(0f, 1f, fraction) * 255f));
                canvas.drawBitmap(currentBitmap.bitmap, currentSrcRect, destRect, paint);
            }

            // Either slot still below 1 keeps the redraw loop going.
            if (fraction < 1.f)
                done = false;
        }

        //// start drawing next bitmap
        if (nextBitmap != null && nextBitmap.bitmap != null) {
            // Example: with duration 500, drawing 250 ms after setImageBitmap gives 0.5 and alpha
            // (int)(0.5 * 255) = 127, painted over currentBitmap.
            float fraction = (float) ((currentTime - pendingStartTime) / (double) duration);
            fraction = CMath.clamp(0f, 1f, fraction);

            if (fraction > 0) {
                paint.setAlpha((int) (fraction * 255.f));
                canvas.drawBitmap(nextBitmap.bitmap, nextSrcRect, destRect, paint);
            }

            if (!done || fraction < 1.f)
                done = false;

            // release ref
            // the current one is released directly rather than swapping the current/next bitmap.
            if (currentBitmap != null && fraction >= 1.f) {
                // Once next is opaque it fully covers current, so current's reference is dropped
                // here. Next stays in its slot and only becomes current when another image
                // arrives.
                currentBitmap.release();
                currentBitmap = null;
            }
        }
        lastDrawTime = currentTime;

        /// set flags
        if (!done)
            dirty = true;

        // 1000 / 60 is integer division, so a redraw is requested every 16 ms.
        if (!done)
            postInvalidateDelayed(1000 / 60);
    }

    /// when the components are re-sized (or appear), this method should be called. 
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        String.format("onSizeChanged %dx%d", w, h);
        super.onSizeChanged(w, h, oldw, oldh);

        if (w <= 0 || h <= 0)
            Log.e("CMyMainMusicIconView", "can you see this");

        // destRect spans the whole view. Both bitmaps are scaled from their square source rects
        // into it, so a non-square view stretches them.
        synchronized (this) {
            destRect.left = 0;
            destRect.top = 0;
            destRect.right = w;
            destRect.bottom = h;
        }

        dirty = true;
        invalidate();
    }

    /// Public methods
    public void setBackgroundBitmap(CRefBitmap bitmap) {
        try {
            // Rejects a null ref, a null bitmap or a ref count of zero or less. The exception only
            // routes the message to the log, and the call returns with no state changed.
            if (bitmap == null || bitmap.bitmap == null || bitmap.refCount <= 0)
                throw new Exception("invalid bmp on instance of CRefBitmap ");
        } catch (Exception ex) {
            Log.e("CMyMainMusicIconView", ex.getMessage());
            return;
        }

        /// increase ref count right away because it becomes current below.
        bitmap.addRef();

        Rect rect = new Rect();

        //// calculate src rect for sampling.
        float w = bitmap.bitmap.getWidth();
        float h = bitmap.bitmap.getHeight();

        // Centred square crop along the shorter side. Example: 400x300 gives offset 50 and rect
        // (50,0)-(350,300), and 300x400 gives (0,50)-(300,350). A half-pixel offset is truncated,
        // so 301x300 yields a crop 300 wide.
        float ratio = w / h;
        if (ratio <= 1f) {
            float offset = (h - w) / 2f;
            rect.left = 0;
            rect.top = (int) offset;
            rect.right = (int) w;
            rect.bottom = (int) (h - offset);
        } else {
            float offset = (w - h) / 2f;
            rect.left = (int) offset;
            rect.top = 0;
            rect.right = (int) (w - offset);
            rect.bottom = (int) h;
        }

        CRefBitmap refToBeReleased = null;
        synchronized (this) { // lock free variables

            // The slot is swapped under the lock and the old ref is released after the lock is
            // left.
            refToBeReleased = currentBitmap;
            currentBitmap = bitmap;

            // A value of 0 makes onDraw show the new background at full alpha straight away. Any
            // nextBitmap keeps fading in over it.
            dissolveStartTime = 0;

            this.currentSrcRect = rect;
        }

        /// release the old one
        if (refToBeReleased != null)
            refToBeReleased.release();

        /// next draw (animation effect)
        dirty = true;
        invalidate(); // 要求重繪
    }

    public void setImageBitmap(CRefBitmap bitmap) {
        try {
            if (bitmap == null || bitmap.bitmap == null || bitmap.refCount <= 0)
                throw new Exception("invalid bmp on instance of CRefBitmap ");
        } catch (Exception ex) {
            Log.e("CMyMainMusicIconView", ex.getMessage());
            return;
        }

        /// increase ref count right away because it becomes the next bitmap below.
        bitmap.addRef();

        Rect rect = new Rect();

        //// calculate src rect for sampling.
        float w = bitmap.bitmap.getWidth();
        float h = bitmap.bitmap.getHeight();

        float ratio = w / h;
        if (ratio <= 1f) {
            float offset = (h - w) / 2f;
            rect.left = 0;
            rect.top = (int) offset;
            rect.right = (int) w;
            rect.bottom = (int) (h - offset);
        } else {
            float offset = (w - h) / 2f;
            rect.left = (int) offset;
            rect.top = 0;
            rect.right = (int) (w - offset);
            rect.bottom = (int) h;
        }

        CRefBitmap refToBeReleased = null;
        synchronized (this) { // lock free variables

            // Three-slot shift: the old current is dropped, the old next becomes current with its
            // own source rect and start time, and the new bitmap becomes next starting now.
            refToBeReleased = currentBitmap;

            currentBitmap = nextBitmap;
            nextBitmap = bitmap;

            // Carrying the start time over lets a half-faded image keep its alpha instead of
            // jumping to opaque.
            dissolveStartTime = pendingStartTime;
            pendingStartTime = System.currentTimeMillis();

            currentSrcRect = nextSrcRect;
            nextSrcRect = rect;
        }

        /// release the old one
        if (refToBeReleased != null)
            refToBeReleased.release();

        /// next draw (animation effect)
        dirty = true;
        invalidate(); // 要求重繪
    }

    /// end of public method
}
