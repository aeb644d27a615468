/*
 * Draws a square-cropped icon that cross-fades from a default bitmap to a music bitmap. Each
 * setter validates a CRefBitmap, takes its own reference, swaps it in under the object lock and
 * releases the previous one; reset, detaching and a finished fade release references too. onDraw
 * advances fadeProgress from elapsed time, draws the default at 1 minus progress and the music
 * bitmap at progress, and re-posts itself about every 66 ms until the fade reaches 1, unless
 * setDrawEnabled has suspended drawing. Both bitmaps are scaled into destRect, which onSizeChanged
 * sets to the whole view.
 */
package com.bravitra.jamssoft.jmusic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.evlavan.graphics.CRefBitmap;
import com.evlavan.library.CMath;

public class CMusicListIconView extends View {
    public enum DRAW_METHOD {
        DRAW_METHOD_DRAW_ALL_FRAME,
        DRAW_METHOD_TIMEBASE
    }

    /**
     * DRAW_ALL_FRAME caps each step at 1/15 s so a slow frame cannot skip most of the fade;
     * DRAW_METHOD_TIMEBASE follows the wall clock.
     */
    private DRAW_METHOD drawMethod = DRAW_METHOD.DRAW_METHOD_DRAW_ALL_FRAME;
    /**
     * Seconds a full fade takes.
     */
    private double      fadeDuration = 0.75;

    private float   fadeProgress = 0;
    private long    lastDrawTime = 0;
    /**
     * True from any change until onDraw runs, and kept true while a fade still needs frames.
     */
    private boolean dirty        = true;

    /**
     * Nesting depth of setDrawEnabled(false) calls; redraws are scheduled only at 0.
     */
    private int     suspendCount = 0;

    private CRefBitmap      musicBitmap = null;
    private CRefBitmap      defaultBitmap = null;

    private Rect defaultSourceRect = new Rect();
    private Rect musicSourceRect   = new Rect();
    private Rect destRect          = new Rect();

    private Paint paint = null;

    public CMusicListIconView(Context context) {
        super(context);
        initPaint();
    }

    public CMusicListIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CMusicListIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.FILTER_BITMAP_FLAG
                        | Paint.DITHER_FLAG
                        | Paint.ANTI_ALIAS_FLAG);
    }
    public final void reset() {
        if(defaultBitmap != null)
        {
            defaultBitmap.release();
            defaultBitmap =null;
        }

        if(musicBitmap!=null)
        {
            musicBitmap.release();
            musicBitmap =null;
        }

        lastDrawTime    = 0;
        fadeProgress    = 0;
        dirty           = true;

        // destRect is kept, so the view keeps its size after a reset.
        defaultSourceRect = new Rect();
        musicSourceRect   = new Rect();
        suspendCount = 0;
    }

    public final void setDrawEnabled(boolean enabled) {
        if (enabled) {
            --suspendCount;
            if (suspendCount < 0) {
                suspendCount = 0;
            }

            if (suspendCount == 0) {
                invalidate();
            }
        } else {
            ++suspendCount;
        }

        // Zeroing makes the next frame count 0 elapsed time, so a pause in drawing does not jump
        // the fade forward.
        lastDrawTime = 0;
    }

    public boolean isDirty() {
        return dirty;
    }
    protected void onDetachedFromWindow() {
        // Releases both references so a detached view holds no bitmaps.
        synchronized (this) {
            if (defaultBitmap != null) {
                defaultBitmap.release();
                defaultBitmap = null;
            }

            if (musicBitmap != null) {
                musicBitmap.release();
                musicBitmap = null;
            }
        }

        super.onDetachedFromWindow();

    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        dirty = false;
        long currentTime = System.currentTimeMillis();

        if(lastDrawTime == 0)
        {
            lastDrawTime = currentTime;
        }

        // Seconds since the last frame; 0 on the first frame or right after setDrawEnabled.
        double elapsedTime = (double)(currentTime - lastDrawTime)/1000;
        switch( drawMethod)
        {
            case DRAW_METHOD_DRAW_ALL_FRAME:
                // advance at most one frame (15 fps) per draw
                if(elapsedTime > 1.0/15.0)
                    elapsedTime = 1.0/15.0;
                break;
            default:
                break;
        }

        // A capped step of 1/15 s adds about 0.089, so the fade takes 12 such steps, roughly 0.8 s
        // at the 66 ms redraw delay.
        fadeProgress += elapsedTime/fadeDuration;
        fadeProgress = CMath.clamp(0.0f, 1.0f, fadeProgress);

        lastDrawTime = currentTime;

        // Once the music bitmap is fully shown the default is no longer drawn, so its reference is
        // dropped.
        if( musicBitmap!=null && fadeProgress>=1.0f )
        {
            if ( defaultBitmap!=null )
            {
                defaultBitmap.release();
                defaultBitmap = null;
            }
        }


        // Local flag for whether another frame is needed; copied to the field below.
        boolean dirty=false;
        if( defaultBitmap!=null && defaultBitmap.bitmap!=null ) {
            float alpha = 1.0f;
            if( musicBitmap!=null ) {
                alpha = 1.0f - fadeProgress;
                alpha = CMath.clamp(0.0f, 1.0f, alpha);
            }

            if( alpha>0 ) {
                paint.setAlpha((int) (255.0 * alpha));
                canvas.drawBitmap(defaultBitmap.bitmap, defaultSourceRect, destRect, paint);
            }
        }

        if(musicBitmap!=null && musicBitmap.bitmap!=null ) {
            if( fadeProgress > 0 ) {
                paint.setAlpha((int) (255 * fadeProgress));
                canvas.drawBitmap( musicBitmap.bitmap, musicSourceRect, destRect, paint);
            }
            // Redraws at about 15 fps until the fade completes. A suspended view stops scheduling
            // and waits for setDrawEnabled to repaint.
            if( fadeProgress < 1.0f )
            {
                dirty = true;
            }
        }

        if( dirty )
        {
            this.dirty = true;
            if (suspendCount == 0) {
                postInvalidateDelayed(1000 / 15);
            }
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        String log = String.format("onSizeChanged %dx%d", w, h );
        super.onSizeChanged(w, h, oldw, oldh);

        if(w<=0 || h<=0)
        {
            Log.e("CMusicListIconView", "can you see this");
        }

        // destRect is written under the same lock the setters take.
        synchronized (this) {

            destRect.left = 0;
            destRect.top = 0;
            destRect.right = w;
            destRect.bottom = h;
        }

        dirty = true;
        invalidate();
    }

    public void setDefaultBitmap(CRefBitmap refBmp){
        try {
            // An invalid bitmap is logged and ignored, leaving the current default in place.
            if (refBmp == null || refBmp.bitmap == null || refBmp.refCount <= 0) {
                throw new Exception("invalid bmp on instance of CRefBitmap ");
            }
        } catch (Exception e) {
            Log.e("CMusicListIconView", e.getMessage());
            return;
        }

        // The view takes its own reference, released when replaced, reset or detached.
        refBmp.addRef();

        Rect src = new Rect();
        float w = refBmp.bitmap.getWidth();
        float h = refBmp.bitmap.getHeight();

        // Crops a centered square: 300x200 gives diff 50 and source (50,0)-(250,200); 200x300
        // gives (0,50)-(200,250).
        if( w/h<=1.0f) {
            // 세로를 기준으로 자른다.
            float diff = (h-w)/2.0f;
            src.left    = 0;
            src.top     = (int)diff;
            src.right   = (int)w;
            src.bottom  = (int)(h-diff);
        }
        else
        {
            // 가로를 기준으로 자른다.
            float diff = (w-h)/2.0f;
            src.left    = (int)diff;
            src.top     = 0;
            src.right   = (int)(w-diff);
            src.bottom  = (int)h;
        }

        CRefBitmap refBmpOld = null;

        synchronized (this)
        {
            refBmpOld = defaultBitmap;

            defaultBitmap = refBmp;
            defaultSourceRect = src;

        }

        // The old bitmap is released outside the lock, after the field no longer points to it.
        if(refBmpOld!=null)
        {
            refBmpOld.release();
        }

        dirty = true;
        invalidate();
    }

    public final void setMusicBitmap(CRefBitmap refBmp) {
        try {
            if(refBmp==null || refBmp.bitmap == null || refBmp.refCount<=0) {
                throw new Exception("invalid bmp on instance of CRefBitmap ");
            }
        }
        catch (Exception e)
        {
            Log.e("CMusicListIconView",e.getMessage());
            return;
        }

        // increase reference count
        refBmp.addRef();

        Rect src = new Rect();
        float w = refBmp.bitmap.getWidth();
        float h = refBmp.bitmap.getHeight();

        if( w/h<=1.0f) {
            // 세로를 기준으로 자른다.
            float diff = (h-w)/2.0f;
            src.left    = 0;
            src.top     = (int)diff;
            src.right   = (int)w;
            src.bottom  = (int)(h-diff);
        }
        else
        {
            // 가로를 기준으로 자른다.
            float diff = (w-h)/2.0f;
            src.left    = (int)diff;
            src.top     = 0;
            src.right   = (int)(w-diff);
            src.bottom  = (int)h;
        }

        CRefBitmap refBmpOld = null;

        synchronized (this)
        {
            refBmpOld = musicBitmap;

            musicBitmap = refBmp;
            // A new music bitmap always starts its fade from 0 over whatever default is shown.
            fadeProgress = 0;
            musicSourceRect = src;

        }

        if(refBmpOld!=null)
        {
            refBmpOld.release();
        }

        dirty = true;

        // Unlike setDefaultBitmap, a suspended view is not invalidated here; setDrawEnabled
        // repaints it later.
        if(suspendCount==0) {
            invalidate();
        }
    }

}
