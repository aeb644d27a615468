/*
 * An AppCompat seek bar that draws a labeled tick for each step under its track, plus a line along
 * the track, before the normal seek bar drawing. setTickText sets the labels and makes max equal
 * to the label count minus one, so each step lands on a label. A label can span several lines
 * split on "\n". The first and last labels switch to edge alignment when half their width would
 * overflow the padding. Text size is in dp and converted with the display density, which is read
 * once on the first draw.
 */
package com.evlavan.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.SeekBar;

public class CSeekBarWithTickText extends AppCompatSeekBar {
    private OnSeekBarChangeListener seekListener;
    /**
     * Label i belongs to progress step i.
     */
    private String[]                tickTexts         = new String[0];
    DisplayMetrics                  metrics           = null;
    Paint                           textPaint         = new Paint();
    int                             thumbColor        = 0xFFFF4081;
    float                           textSize          = 12.0f;
    int                             tickColor         = 0xFFA0A0A0;
    boolean                         drawProgress      = true;

    public CSeekBarWithTickText(Context context) {
        super(context);
    }

    public CSeekBarWithTickText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CSeekBarWithTickText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 获取滚动按钮的颜色
     *
     * @return 滚动按钮的颜色
     */
    public int getThumbColor() {
        return thumbColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The display metrics are fetched once, on the first draw, and reused after that.
        if (null == metrics) {
            metrics = getContext().getResources().getDisplayMetrics();
        }

        Drawable    d        = getProgressDrawable();
        Rect        rect     = new Rect();
        // textSize is in dp. 12 at density 2.0 gives 24 px.
        float       fontSize = (textSize * metrics.density);
        Rect        bounds   = d.getBounds();

        textPaint.setColor(tickColor);
        textPaint.setTextSize(fontSize);

        Paint.FontMetrics  fontMetrics = textPaint.getFontMetrics();

        // Tick i sits at left padding + i × track width / max. A 400 px track with 5 texts puts
        // ticks 100 px apart. A single text (max 0) sits at the left padding.
        float itemWidth = (0 == getMax()) ? 0.0f : bounds.width() / (float)(getMax());

        for (int i = 0; (null != tickTexts) && (i < tickTexts.length); ++i) {
            // compute baseline
            float   ph   = 5.0f * metrics.density;
            float   spw  = fontSize;
            float   baseLineY = (ph + bounds.bottom + spw);
            float   curTickLong = (float)i;
            float   curTickLongWidth = curTickLong * itemWidth;
            float   curTickStart = getPaddingLeft() + curTickLongWidth;
            float   curTickMid = curTickStart;

            String[] lines        = tickTexts[i].split("\n");
            int      lineCount    = lines.length;

            // The tick mark runs from the track's vertical center down to its bottom edge.
            canvas.drawLine(curTickStart, bounds.centerY(), curTickStart, bounds.bottom, textPaint);


            // Each label starts centered on its tick. The edge checks below may switch the first
            // or last label to another alignment.
            textPaint.setTextAlign(Paint.Align.CENTER);

            for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
                // get text width
                textPaint.getTextBounds(lines[lineIndex], 0, lines[lineIndex].length(), rect);

                // Each further line drops by the font's full height, bottom minus top.
                float curLineBaseLine = (baseLineY) + (lineIndex * (fontMetrics.bottom-fontMetrics.top));

                // When half the label is wider than the side padding, the first label is
                // left-aligned at x = 0 and the last one is right-aligned at the view width. This
                // keeps them inside the view.
                if (0 == i) {
                    if ((rect.width()/2.0) > getPaddingLeft()) {
                        curTickMid = 0;
                        textPaint.setTextAlign(Paint.Align.LEFT);
                    }
                } else
                if (getMax() == i) {
                    if ((rect.width()/2.0) > getPaddingRight()) {
                        curTickMid = getWidth();
                        textPaint.setTextAlign(Paint.Align.RIGHT);
                    }
                }

                canvas.drawText(lines[lineIndex], curTickMid, curLineBaseLine, textPaint);
            }
        }

        textPaint.setStrokeWidth(1.0f * metrics.density);
        // A 1 dp line along the track's center, from the left padding to the view width minus the
        // right padding.
        canvas.drawLine(bounds.left+getPaddingLeft(), bounds.centerY(), getWidth()-getPaddingRight(), bounds.centerY(), textPaint);

        // The normal seek bar drawing comes last, so the track and thumb paint over the ticks and
        // the line.
        super.onDraw(canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar is drawn unrotated, so it measures as a plain horizontal seek bar.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setDrawProgress(boolean drawProgress) {
        this.drawProgress = drawProgress;
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        // The listener is kept here and also passed to the base class, which still delivers the
        // events.
        seekListener = onSeekBarChangeListener;
        super.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    /**
     * set the color of the drag button
     *
     * @param color
     */
    public void setThumbColor(int color) {
        thumbColor = color;
        invalidate();
    }

    public void setTickText(String[] text) {
        tickTexts = text;
        // With 5 labels, max becomes 4 and the steps 0 to 4 match labels 0 to 4.
        this.setMax(tickTexts.length - 1);
    }
}
