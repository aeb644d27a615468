/*
 * Paints an equalizer response view on a black background: horizontal grid lines with dB labels
 * shifted by the preamp gain, a fixed center line, and a smooth curve through the gains of the
 * first ten bands. State comes from setBandInfo, which copies into a fixed array of 32 band
 * records, from setPreampGain, and from onSizeChanged, which records the view size. onDraw
 * recomputes the graph rectangle from that size each time. Neither setter calls invalidate, so a
 * redraw has to be requested separately after changing state.
 */
package com.evlavan.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.evlavan.library.CMath;
import com.evlavan.library.alg.SplineInterpolator;

import java.util.ArrayList;

public class CEqualizerDraw extends View {

  /**
   * Kept in [-12, 12] by setPreampGain; it moves only the grid lines and dB labels, not the curve.
   */
  private float preampGain = 0;
  /**
   * The 32 records are created once in initBands, and setBandInfo overwrites their fields rather
   * than replacing them.
   */
  private CEqualizerView.BandInfo[] bands = new CEqualizerView.BandInfo[32];

  private Paint curvePaint = new Paint();
  private Paint centerLinePaint = new Paint();
  private Paint textPaint = new Paint();

  /**
   * The area the curve is drawn in, recomputed at the start of every onDraw.
   */
  private RectF graphRect = new RectF();

  /**
   * Stays at 100 until onSizeChanged reports a real size.
   */
  private int viewWidth = 100;
  private int viewHeight = 100;

  
  public CEqualizerDraw( Context context) {
    super(context);
    initBands();
  }

  public CEqualizerDraw( Context context, AttributeSet attrs) {
    super( context, attrs);
    initBands();
  }

  private void initBands() {
    for( int idx = 0; idx < 32; ++idx) {
      CEqualizerView.BandInfo info = new CEqualizerView.BandInfo();
      info.enabled = false;
      info.frequency = 0;
      // q is set to about 1.667, but onDraw never reads it.
      info.q = 1.0f/0.6f;
      info.index = 0;

      // only the first 10 bands are used
      if( idx < 10) {
        info.enabled = true;
      }

      bands[idx] = info;
    }

    // Ensures the framework calls onDraw for this view.
    setWillNotDraw(false);

    textPaint.setColor(Color.WHITE);
    centerLinePaint.setColor(Color.BLUE);
  }
  
  /**
   * Copies each field, so later changes to the caller's object do not affect drawing. index must
   * be 0 to 31, and only indexes 0 to 9 are drawn.
   */
  public final void setBandInfo( int index, CEqualizerView.BandInfo in_pInfo) {
    bands[index].enabled = in_pInfo.enabled;
    bands[index].index = in_pInfo.index;
    bands[index].frequency = in_pInfo.frequency;
    bands[index].q = in_pInfo.q;
    bands[index].gain = in_pInfo.gain;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
  }

  @Override
  protected void onDraw(Canvas canvas) {

    // Guards against a size of 0 so that the divisions below stay finite.
    int screenWidth = viewWidth <= 0 ? 1 : viewWidth;
    int screenHeight = viewHeight <= 0 ? 1 : viewHeight;

    Paint pnDisabledLine = new Paint();
    pnDisabledLine.setStyle(Paint.Style.STROKE);
    pnDisabledLine.setColor(0xFF808080);
    
    // 5% of the smaller side; for example, a 400x200 view gets a border of 10.
    final float borderWidth = 0.05f * (screenWidth < screenHeight ? screenWidth : screenHeight);

    // 레이블 영역 빼고..
    graphRect.left = screenWidth * 1.5f/11.5f;
    // The graph starts 1.5/11.5 of the width from the left, the same offset CEqualizerCtrl uses
    // for its first band slider.
    graphRect.top = borderWidth;
    graphRect.right = screenWidth;
    graphRect.bottom = screenHeight - borderWidth;
    
    curvePaint.setColor(Color.RED);
    curvePaint.setStyle(Paint.Style.STROKE);

    canvas.drawColor( Color.BLACK);

    if( bands == null) {
      canvas.drawText( "disabled by null band info", 0, 30, textPaint);
    } else {

      // draw horizontal grid lines
      {
        Paint pnGrid = new Paint();
        pnGrid.setColor( 0xFF606060);
        pnGrid.setStyle(Paint.Style.STROKE);

        final int GridMaxGain =10;
        final int GridMinGain = - 5;
        for( int idx = GridMinGain; idx <= GridMaxGain; ++idx) {
          float y = idx * (1.0f/4.0f) * this.graphRect.height()
                    + this.graphRect.top + (preampGain + 12.0f)/24.0f * this.graphRect.height(); // convert gain to graph position.
          canvas.drawLine( graphRect.left, y, graphRect.right, y, pnGrid);
        }
      }

      // level db text
      {
        Paint pnGridText = new Paint();
        pnGridText.setColor( 0xFF606060);
        pnGridText.setStyle(Paint.Style.STROKE);

        final int GridMaxGain = 7;
        final int GridMinGain = - 10;
        for( int idx = GridMinGain; idx <= GridMaxGain; ++idx) {
          float y = idx * (1.0f/4.0f) * this.graphRect.height()
                  + this.graphRect.top + (preampGain + 12.0f)/24.0f * this.graphRect.height(); // convert gain to graph position.

          pnGridText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
          String strLevel = String.format( "%ddb", idx * -6);
          Rect rcText = new Rect();
          pnGridText.getTextBounds( strLevel, 0, strLevel.length(), rcText);

          // The label is right-aligned to end at one column's width, and the +5 lowers it toward
          // the line.
          canvas.drawText( strLevel, 1.0f * screenWidth/11.5f - rcText.width(), y + 5, pnGridText);

        }
      }

      // draw center line
      {
        float x1 = graphRect.left;
        float x2 = graphRect.right;
        // The center line stays at gain 0 on the curve scale and does not move with the preamp,
        // unlike the grid.
        float y1 =  graphRect.centerY();
        float y2 = graphRect.centerY();
        canvas.drawLine( x1, y1, x2, y2, isEnabled() ? centerLinePaint : pnDisabledLine);
      }

      // draw eq-graph line.
      {
        {
          Path pathLine = new Path();

          Path pathNormalizedLine = new Path();
          pathNormalizedLine.moveTo(0.0f, 0.0f);

          float previousY = 0;

          for (int idx = 0; idx < 10; ++idx) {
            CEqualizerView.BandInfo band = bands[idx];
            if (!band.enabled) {
              continue;
            }

            float offsetX = graphRect.width() * idx / 10.0f;

            float x1 = graphRect.left + offsetX;
            float y1 = graphRect.height() - (band.gain + 12.0f) / 24.0f * graphRect.height() + graphRect.top;

            previousY = y1;

            x1 = x1 + graphRect.width() / 10.0f / 2.0f;
            if (idx == 0) {
              pathLine.moveTo(graphRect.left, y1);
            }

            pathLine.lineTo(x1, y1);

            pathNormalizedLine.lineTo(idx / 10.0f, (band.gain + 12.0f) / (2 * 12.0f));

          }

          pathLine.lineTo(graphRect.right, previousY); // add right edge
          pathLine.setLastPoint(graphRect.right, previousY); // add right edge
          pathNormalizedLine.lineTo(1.0f, 1.0f);
          pathNormalizedLine.setLastPoint(1.0f, 1.0f);

          PathInterpolatorCompat.create(pathNormalizedLine);

          // Control points pair a normalized x (band i at i/10) with a pixel y. Every one of the
          // ten bands is included here whatever its enabled flag.
          ArrayList<Float> xList = new ArrayList<Float>();
          ArrayList<Float> yList = new ArrayList<Float>();

          float previousBandY = 0.0f;
          for( int idx = 0; idx < 10; ++idx) {
            CEqualizerView.BandInfo band = bands[idx];
            // Gain 12 maps to the top, -12 to the bottom and 0 to the middle. With a height of 400
            // and a top of 10, gain 6 gives 400 - 300 + 10 = 110.
            float bandY = graphRect.height() - (band.gain + 12.0f)/(2 * 12.0f)  * graphRect.height() + graphRect.top;
            if( idx == 0) { // pre-fix
              // An extra point at x = -0.5 with band 0's y keeps the curve level before the first
              // band.
              xList.add(-0.5f);
              yList.add(bandY);
            }
            xList.add(idx/10.0f);
            yList.add(bandY);
            previousBandY = bandY;
          }
          xList.add(1.0f);
          // The final point at x = 1.0 repeats band 9's y so that the curve ends level.
          yList.add(previousBandY);  // post-fix

          SplineInterpolator interpolator = SplineInterpolator.create( xList, yList);

          Path pathMonotone = new Path();
          float x1 = 0.0f;
          float y1 = previousBandY;
          for( int idx = 0; idx <= 100; ++idx) {
            // Sample i/100 is shifted right by half a column so that band k (x = k/10) lands at
            // the center of its column; the last sample, at x = 1, lies half a column past
            // graphRect.right.
            x1 = idx/100.0f * graphRect.width() + graphRect.left + graphRect.width() / 10.0f / 2.0f;
            y1 = interpolator.interpolate(idx/100.0f);

            if( idx == 0) {
              // The first segment runs level from the graph's left edge to the first sample.
              pathMonotone.moveTo(graphRect.left, y1);
            }
            pathMonotone.lineTo(x1, y1);
          }
          pathMonotone.setLastPoint(x1, y1);

          // A disabled view draws the curve and the center line in gray.
          canvas.drawPath( pathMonotone, isEnabled() ? curvePaint : pnDisabledLine);
        }
      }
    } // end of band info
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    String.format("w[%d] h[%d]", w, h);
    // A zero size falls back to 100 so that onDraw always has positive dimensions.
    viewWidth = w > 0 ? w : 100;
    viewHeight = h > 0 ? h : 100;
  }

  public void setPreampGain( float gain) {
    // The gain is passed through CMath.clamp with bounds -12 and 12, matching the range of the
    // slider gains.
    preampGain = CMath.clamp( -12.0f, 12.0f, gain);
  }
}
