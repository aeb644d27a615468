/*
 * Draws a ring whose coloured arc shows progress between minValue and maxValue, with a centred
 * label. setProgress records the old value and the start time, then asks for a redraw. onDraw
 * eases the drawn value from the old value to the new one with a cubic ease-out over animDuration
 * seconds, and keeps scheduling redraws through the handler until the ease ends. The label is the
 * callback's text when a callback is set, otherwise the rounded percentage.
 */
package com.evlavan.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgress extends View {
    public static interface ITextDrawCallback {
        public String getText();
    }

    private final Handler handler = new Handler();

    private int progress = 0;
    private int minValue = 0;
    private int maxValue = 1000;

    private final int refreshRate = 60;

    private boolean animating = false;
    private int animStartValue = 0;
    private double animStartTime = 0;
    private float animDuration = 0.5f;

    private int progressColor = Color.GREEN;
    private int trackColor = Color.LTGRAY;
    private int textColor = Color.BLACK;

    private ITextDrawCallback textCallback = null;

    public CircleProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleProgress(Context context) {
        super(context);
    }

    private static float fraction(float minValue, float maxValue, float progress) {
        // Gives the place of progress in the range, 0 to 1 for values inside it. An empty range
        // gives 0 instead of dividing by zero. Example: range 0..1000 with progress 250 gives
        // 0.25.
        return minValue == maxValue ? 0.0f : (progress - minValue) / (maxValue - minValue);
    }

    @Override
    public void invalidate() {
        // Posting defers the real invalidate to the view's message queue, so callers off the UI
        // thread can still trigger a redraw.
        post(new Runnable() {
            @Override
            public void run() {
                CircleProgress.super.invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        int drawProgress = progress;
        float fract = 1;
        if (animating) {
            float timeFraction = (float) (System.currentTimeMillis() / 1000.0 - animStartTime);
            // Outside this window drawProgress stays at the target and fract stays 1, and that
            // ends the redraw loop.
            if (timeFraction >= 0 && timeFraction < animDuration) {
                // Basic cube interpolation
                fract = timeFraction / animDuration;
                // Ease out
                timeFraction = (float) Math.pow(fract - 1, 3) + 1;

                // Ease-out (f-1)^3 + 1. Half way through, f is 0.5 and gives 0.875, so a move from
                // 0 to 1000 draws 875.
                drawProgress = (int) (timeFraction * (progress - animStartValue)) + animStartValue;
            }
        }

        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        int canvasMinSize = canvasWidth < canvasHeight ? canvasWidth : canvasHeight;
        // Outer radius is 90% of half the shorter side, and the stroke is 20% of that. The oval
        // sits on the stroke's centre line. Example: a 200 px square gives 90, stroke 18, and
        // inset 72 + 9 = 81.
        float ringSize = 0.9f * (canvasMinSize / 2.0f);
        float ringStrokeWidth = (1 - 0.8f) * ringSize;
        ringSize -= ringStrokeWidth;
        float ringInset = ringSize + (ringStrokeWidth / 2);

        float val = fraction(minValue, maxValue, drawProgress);

        float cx = canvasWidth / 2.0f;
        float cy = canvasHeight / 2.0f;

        RectF oval;
        canvas.save();
        Paint p = new Paint();
        p.setStrokeWidth(ringStrokeWidth);
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        oval = new RectF(cx - ringInset, cy - ringInset, cx + ringInset, cy + ringInset);
        p.setColor(progressColor);
        // Both arcs start at 270 degrees, the top. Progress covers 360*val and the track the
        // remainder, so together they close the circle.
        canvas.drawArc(oval, 270, 360 * val, false, p);
        p.setColor(trackColor);
        canvas.drawArc(oval, 270 + 360 * val, 360 - 360 * val, false, p);
        canvas.restore();

        String text = null;

        if(textCallback != null)
        {
            // a null text from the callback means no text is drawn
            text = textCallback.getText();
        }
        else {
            // Example: 250 in a range of 0..1000 gives 25.0, shown as 25%.
            val = fraction(minValue, maxValue, drawProgress) * 100.0f;
            text = String.format("%.0f%%", val);
        }

        if (text != null) {
            float textSize = canvasMinSize / 4.0f;
            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(textColor);
            textPaint.setTextSize(textSize);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // The text is centred vertically using its ascent-plus-descent box, with the baseline
            // at the box top plus the ascent.
            final float textAscent = Math.abs(textPaint.ascent());
            final float textDescent = textPaint.descent();
            final float textHeight = Math.abs(textAscent) + Math.abs(textDescent);
            final float textTop = (canvasHeight - textHeight) / 2 ;
            // To get the centred text we set both axis of both picture and text
            canvas.drawText(text, canvasWidth / 2.0f, textAscent + textTop , textPaint);
        }

        // Calls super.invalidate directly, skipping the posted one, and repaints every 16 ms
        // until the ease-out ends.
        if (animating && fract < 1) {
            // 1000 / refreshRate is integer division, so frames come every 16 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CircleProgress.super.invalidate();
                }
            }, 1000 / refreshRate);
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Shows a new value, easing the ring from the previous one over animDuration.
     */
    public void setProgress(int progress) {
        // The ease starts from the previous target, not the value now on screen, so a call made
        // mid-animation first jumps the ring to the old target.
        animStartValue = this.progress;
        animStartTime = System.currentTimeMillis() / 1000.0;
        animating = true;
        this.progress = progress;
        invalidate();
    }

    /**
     * Null brings back the percentage label.
     */
    public void setTextCallback(ITextDrawCallback textCallback) {
        this.textCallback = textCallback;
    }
}
