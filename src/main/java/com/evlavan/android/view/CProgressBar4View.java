/*
 * A view that draws a progress bar on every onDraw: a translucent background, then either a
 * determinate fill or an animated indeterminate pattern. onDraw copies the view's fields into one
 * reused DrawParam, computes the fill rectangle from progress / max and the vertical and reversed
 * flags, and passes it to one of two static drawers. The determinate fill uses a solid color, or a
 * gradient laid along the fill direction when the start and end colors differ. The indeterminate
 * mode draws a row of exponentially widening segments that shift with the clock and reschedules
 * itself every 16 ms. onMeasure falls back to 100 x 20 px under AT_MOST.
 */
package com.evlavan.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

@SuppressLint("NewApi")
public class CProgressBar4View extends View {
    /**
     * Carries the canvas and all drawing values into the static drawers. One instance is reused
     * across frames, and onDraw overwrites its fields each time.
     */
    public static class DrawParam {
        public Canvas  canvas        = null;
        public boolean indeterminate = false;
        public boolean vertical      = false;
        public boolean reversed      = false;
        public float   progress      = 0.0f;
        public float   secondaryProgress = 0.0f;
        public RectF   bounds;
        public RectF   progressRect;

        public boolean drawBackground = true;
        public int     backgroundColor = 0x80303030;

        public int     progressStartColor = 0xFF009688;
        public int     progressEndColor = 0xFF009688;

        public int     secondaryStartColor = 0xFFA0A0A0;
        public int     secondaryEndColor = 0xFFA0A0A0;
    }

    private boolean indeterminate = false;
    private boolean vertical = false;
    private boolean reversed = false;
    /**
     * progress and secondaryProgress are counted against max. setProgress does not clamp, so a
     * value above max gives a ratio above 1.
     */
    private int     max = 100;
    private int     progress = 0;
    private int     progressStartColor = 0xFF009688;
    private int     progressEndColor = 0xFF009688;
    private int     secondaryProgress = 0;

    private DrawParam drawParam = new DrawParam();

    public CProgressBar4View(Context context) {
        super(context);
    }

    public CProgressBar4View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CProgressBar4View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CProgressBar4View(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * 从左到右绘制创建一个不确定的进度，就像微软Metro界面风格
     *
     * @param param
     */
    private static boolean drawIndeterminate(DrawParam param) {
        // The segments span the full canvas height in progressEndColor. Vertical, reversed and
        // progress are not used here.
        int     width         = param.canvas.getWidth();
        int     height        = param.canvas.getHeight();
        Paint   paint         = new Paint();
        boolean succ          = false;
        float   barWidth      = 0.0f;
        float   left          = 0;
        int     aniIndex      = 0;
        long    aniTime       = 1000;
        long    aniFloatTime  = 1000;
        // Both times are 1000 ms, so aniCurFloat is the fraction of the current wall-clock second,
        // from 0 up to just under 1.
        long    aniCurTime    = System.currentTimeMillis() % aniTime;
        float   aniCurFloat   = aniCurTime/1.0f/aniFloatTime;

        Canvas  canvas        = param.canvas;

        try {
            paint.setColor(param.progressEndColor);

            RectF   bar = new RectF();
            bar.top     = 0;
            bar.bottom  = height;

            // 每段宽度按指数增长，段与段之间留6像素间隔
            while (left < width) {
                aniIndex   += 1;

                // Segment k is e^(f+k) - 1 px wide. At f = 0 the widths are about 1.7, 6.4, 19.1,
                // 53.6, 147.4 and 402.4 px, so a 300 px canvas ends after six segments. As f rises
                // during each second, every segment widens.
                barWidth    = (float)Math.expm1(aniCurFloat + aniIndex);

                bar.left    = left;
                bar.right   = left + barWidth - 6;

                canvas.drawRect(bar, paint);

                left       += barWidth;
            }

            succ = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return succ;
    }

    /**
     * If secondaryProgress is above zero, the secondary color fills progressRect first. The
     * primary fill then goes over the same progressRect. Exceptions are printed and reported as
     * false.
     */
    private static boolean drawDeterminate(DrawParam param) {
        Canvas  canvas        = param.canvas;
        boolean succ          = false;

        try {
            Paint   paint         = new Paint();

            if (param.secondaryProgress > 0.0f) {
                if (param.secondaryStartColor != param.secondaryEndColor) {
                    RectF   tempRect = new RectF(param.progressRect);

                    // A horizontal gradient from the rectangle's left edge to its right edge,
                    // clamped outside that span.
                    paint.setShader(new LinearGradient(tempRect.left,
                                                       0.0f,
                                                       tempRect.right, 0.0f,
                                                       param.secondaryStartColor,
                                                       param.secondaryEndColor,
                                                       Shader.TileMode.CLAMP));
                } else {
                    paint.setColor(param.secondaryStartColor);
                }

                canvas.drawRect(param.progressRect, paint);
            }

            if (param.progress > 0.0f) {

                if (param.progressStartColor != param.progressEndColor) {
                    RectF   tempRect = new RectF(param.progressRect);

                    // The gradient axis follows the fill's origin. Vertical fills run bottom to
                    // top, or top to bottom when reversed, with x collapsed to 0. Horizontal fills
                    // run left to right, or right to left when reversed, with y collapsed to 0.
                    // Either way the start color sits where the fill begins.
                    if (param.vertical) {
                        tempRect.right = 0.0f;
                        tempRect.left  = 0.0f;
                        if (!param.reversed) {
                            float tempFloat;

                            tempFloat      = tempRect.bottom;
                            tempRect.bottom = tempRect.top;
                            tempRect.top    = tempFloat;
                        }
                    } else {
                        tempRect.top    = 0.0f;
                        tempRect.bottom = 0.0f;
                        if (param.reversed) {
                            float tempFloat;

                            tempFloat      = tempRect.left;
                            tempRect.left   = tempRect.right;
                            tempRect.right  = tempFloat;
                        }
                    }

                    // MIRROR repeats the gradient back and forth outside the axis span.
                    paint.setShader(new LinearGradient(tempRect.left,
                                                       tempRect.top,
                                                       tempRect.right,
                                                       tempRect.bottom,
                                                       param.progressStartColor,
                                                       param.progressEndColor,
                                                       Shader.TileMode.MIRROR));
                } else {
                    paint.setColor(param.progressStartColor);
                }

                canvas.drawRect(param.progressRect, paint);
            }

            succ = true;
        } catch (Exception e) {
            e.printStackTrace();
            succ = false;
        }

        return succ;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        DrawParam  drawParam = this.drawParam;

        drawParam.canvas          = canvas;
        drawParam.indeterminate   = this.indeterminate;
        drawParam.vertical        = this.vertical;
        drawParam.reversed        = this.reversed;
        drawParam.drawBackground  = true;
        // The ratio of progress to max. With max 100, a progress of 30 gives 0.3.
        drawParam.progress        = (float)this.progress / this.max;
        drawParam.secondaryProgress = (float)this.secondaryProgress / this.max;
        drawParam.backgroundColor = 0x80303030;
        drawParam.progressStartColor = this.progressStartColor;
        drawParam.progressEndColor = this.progressEndColor;

        int width  = drawParam.canvas.getWidth();
        int height = drawParam.canvas.getHeight();

        // 绘制背景
        drawParam.bounds = new RectF(0.0f,
                                     0.0f,
                                     width,
                                     height);

        drawParam.progressRect = new RectF(0.0f,
                                           0.0f,
                                           width,
                                           height);

        // Shrinks the rectangle toward its anchor. For 200 x 50 at 0.3: horizontal gives right =
        // 60, horizontal reversed gives left = 140, vertical gives top = 35, vertical reversed
        // gives bottom = 15.
        if (drawParam.vertical) {
            if (drawParam.reversed) {
                drawParam.progressRect.bottom *= drawParam.progress;
            } else {
                drawParam.progressRect.top    = height * (1.0f - drawParam.progress);
            }
        } else {
            if (drawParam.reversed) {
                drawParam.progressRect.left = width * (1.0f - drawParam.progress);
            } else {
                drawParam.progressRect.right *= drawParam.progress;
            }
        }

        Paint   paint = new Paint();

        if (drawParam.drawBackground) {
            paint.setColor(drawParam.backgroundColor);

            drawParam.canvas.drawRect(drawParam.bounds, paint);
        }

        // 绘制进度条
        if (drawParam.indeterminate) {
            // 创建一个虚拟进度条
            drawIndeterminate(drawParam);
        } else {
            drawDeterminate(drawParam);
        }

        // 重新绘制
        if (drawParam.indeterminate) {
            // Only indeterminate mode reschedules, about 60 frames a second. After
            // setIndetermine(false) the next draw posts nothing, so the loop stops.
            this.postInvalidateDelayed(16);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * AT_MOST ignores the given limit and uses 20 px height and 100 px width. EXACTLY takes the
     * given size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int  width = 0;
        int  height= 0;

        final int  widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int  heightMode = MeasureSpec.getMode(heightMeasureSpec);

        switch (heightMode) {
        case MeasureSpec.AT_MOST:
            height = 20;
            break;

        case MeasureSpec.EXACTLY:
            height = MeasureSpec.getSize(heightMeasureSpec);
            break;

        case MeasureSpec.UNSPECIFIED:
            height = heightMeasureSpec;
            break;

        default:
            break;
        }

        switch (widthMode) {
        case MeasureSpec.AT_MOST:
            width = 100;
            break;

        case MeasureSpec.EXACTLY:
            width = MeasureSpec.getSize(widthMeasureSpec);
            break;

        case MeasureSpec.UNSPECIFIED:
            width = widthMeasureSpec;
            break;

        default:
            break;
        }

        this.setMeasuredDimension(width, height);
    }

    /**
     * Sizes are read from the canvas on every draw, so nothing needs recomputing here.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // do nothing
    }

    public void setIndetermine(boolean ind) {
        this.indeterminate = ind;
        // Invalidating restarts the draw cycle. When indeterminate is on, onDraw keeps reposting
        // from then on.
        invalidate();
    }

    public void setProgress(int prog) {
        this.progress = prog;
        invalidate();
    }
}
