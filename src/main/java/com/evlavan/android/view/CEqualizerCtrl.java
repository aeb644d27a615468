/*
 * Builds an equalizer panel as a FrameLayout holding one preamp slider, ten band sliders and 32
 * labels, all created once in initViews. Each slider runs from 0 to 100 with 50 as flat. Every
 * change is converted to a gain with progressToGain and sent to a single listener along with touch
 * start and stop events. onLayout ignores the layout params and places the children by hand on a
 * grid of 11.5 columns: the preamp takes one column, a half-column gap follows, then one column
 * per band. Labels past the number of band sliders are hidden at layout time.
 */
package com.evlavan.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlavan.library.CMath;

public class CEqualizerCtrl extends FrameLayout {
  /**
   * Progress 0 to 100, where 50 means a gain of 0; it also sits in the first grid column.
   */
  CVerticalSeekBar preampSlider = null;
  /**
   * Holds ten sliders once initViews has run; before that getBandCount reports 0.
   */
  CVerticalSeekBar[] bandSliders = null;

  private TextView preampLabel = null;
  /**
   * 32 label slots even though there are only ten bands; onLayout hides every label whose index is
   * at or past bandSliders.length.
   */
  private TextView[] bandLabels = new TextView[32];

  /**
   * initViews reads indexes 0 to 31, and only the first ten hold frequency text, one per band
   * slider.
   */
  private String[] bandFrequencyLabels = {"31", "62", "125", "250", "500", "1k", "2k", "4k", "8k", "16k", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};

  /**
   * When null, slider and touch events are dropped without error.
   */
  IOnEqualizerChangeListener changeListener = null;
  
  /**
   * Read only when the labels are created, so changing it afterwards has no effect.
   */
  boolean labelsVisible = true;

  /**
   * isUser carries SeekBar's fromUser flag, and the touch callbacks fire for the preamp slider and
   * for every band slider alike.
   */
  public interface IOnEqualizerChangeListener {
    void onPreampChanged( float gain, boolean isUser);

    void onBandChanged( int index, float gain, boolean isUser);

    void onTouchStart();

    void onTouchStop();
  }

  public CEqualizerCtrl(Context context) {
    super(context);
    initViews(context);
  }

  public CEqualizerCtrl(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  @Override
  protected void finalize() {
  }

  public int getBandCount() {
    return (bandSliders != null ? bandSliders.length : 0);
  }

  // maps the slider position to a gain in the range [-12, 12]
  public static float progressToGain(SeekBar seeker) {
    // Example: progress 75 of max 100 gives (0.75 - 0.5) * 2 * 12 = 6, and progress 50 gives 0; a
    // null slider yields 0.
    return (seeker != null ? ((float)seeker.getProgress() / (float)seeker.getMax() - 0.5f) * 2.0f * 12.0f : 0.0f);
  }

  public float getPreampGain() {
    return progressToGain(preampSlider);
  }

  /**
   * Inverse of progressToGain for a max of 100: gain 6 gives (6 + 12) / 24 * 100 = 75. The cast
   * truncates, so each progress step is worth 0.24 of gain. The gain goes through CMath.clamp with
   * bounds -12 and 12 first.
   */
  public static int gainToProgress(float gain) {
    return (int) ((CMath.clamp(-12.0f, 12.0f, gain) + 12.0f)/ 24.0f * 100.0f);
  }

  private void initViews(Context context) {
    this.setLayoutParams( new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    this.preampSlider = new CVerticalSeekBar( context);
    preampSlider.setMax(100);
    preampSlider.setProgress(50);
    preampSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if( changeListener != null)
          changeListener.onPreampChanged( progressToGain(seekBar), fromUser);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        if( changeListener != null)
          changeListener.onTouchStart();
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        if( changeListener != null)
          changeListener.onTouchStop();
      }
    });    
    this.addView(preampSlider);
    
    bandSliders = new CVerticalSeekBar[10];
    for( int idx = 0; idx < 10; ++idx) {
      CVerticalSeekBar seeker = new CVerticalSeekBar( context);
      seeker.setMax(100);
      seeker.setProgress(50);
      this.addView( seeker);
      // The anonymous listener below needs a final copy of the loop index to report which band
      // changed.
      final int bandIndex = idx;
      seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if( changeListener != null)
            changeListener.onBandChanged( bandIndex, progressToGain( seekBar), fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          if( changeListener != null)
            changeListener.onTouchStart();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          if( changeListener != null)
            changeListener.onTouchStop();
        }
      });
      bandSliders[idx] = seeker;
    }

    for( int idx = 0; idx < 32; ++idx) {
      bandLabels[idx] = new TextView( context);
      bandLabels[idx].setVisibility(labelsVisible ? View.VISIBLE : View.GONE);
      bandLabels[idx].setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
      bandLabels[idx].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
      bandLabels[idx].setText(this.bandFrequencyLabels[idx]);
      // These params give only a 20 px height; onLayout later places every label explicitly
      // anyway.
      bandLabels[idx].setLayoutParams(new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, 20));
      this.addView(bandLabels[idx]);
    }

    preampLabel = new TextView( context);
    preampLabel.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, 20));
    preampLabel.setText("preamp");
    preampLabel.setTextColor(Color.WHITE);
    preampLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
    this.addView(preampLabel);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    String.format("onLayout( changed[%s], left[%d], top[%d], right[%d], bottom[%d])",
        changed ? "true" : "false", left, top, right, bottom);

    int paddingLeft = getPaddingLeft();
    int paddingTop = getPaddingTop();
    int paddingRight = getPaddingRight();
    int paddingBottom = getPaddingBottom();

    // rect.width() equals the view width minus the left and right padding, and rect.height() the
    // view height minus the top and bottom padding.
    Rect rect = new Rect( paddingLeft, paddingTop,
        (right - left + paddingLeft) - paddingLeft - paddingRight,
        (bottom - top) - paddingBottom);
    
    // 11.5 columns make up the width: 1 for the preamp, a 0.5 gap, then 10 bands. Example: a
    // content width of 1150 gives barWidth 100.
    float barWidth = rect.width() * 1.0f / 11.5f;
    
    // The label box is a fixed 100 px wider than a column and 120 px tall, anchored at the
    // top-left padding corner.
    preampLabel.layout(paddingLeft, paddingTop, (int) (paddingLeft + barWidth + 100) , paddingTop + 120 );

    if( preampSlider != null) {
      preampSlider.layout( rect.left, rect.top, (int) (rect.left + barWidth), rect.bottom);
    }
    
    if( bandSliders != null) {
      for( int idx = 0; idx < bandSliders.length; ++idx) {
        // Bands start after 1.5 columns. With width 1150, band 0 spans 150 to 250 and band 9 spans
        // 1050 to 1150.
        int sliderLeft = (int) (rect.left + rect.width() * 1.5f/11.5f + idx * barWidth);
        bandSliders[idx].layout(sliderLeft, rect.top, (int) barWidth + sliderLeft,rect.bottom);
      }
    }

    // Each label covers the full height of the column of the band with the same index, so label
    // text overlaps its slider.
    for( int idx = 0; idx < this.bandLabels.length; ++idx) {
      int sliderLeft = (int) (rect.left + rect.width() * 1.5f/11.5f + idx * barWidth);
      bandLabels[idx].layout(sliderLeft, rect.top, (int) barWidth + sliderLeft, rect.bottom);
      // Labels at index 10 and up fall past the right edge and are made GONE on every layout pass.
      if( idx >= bandSliders.length)
        bandLabels[idx].setVisibility(View.GONE);
    }

  }

  /**
   * Passes the enabled state on to the preamp and band sliders, but not to the labels.
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

    if( preampSlider != null)
      preampSlider.setEnabled(enabled);

    if( bandSliders == null || bandSliders.length <= 0)
      return;

    for( int idx = 0; idx < bandSliders.length; ++idx) {
      bandSliders[idx].setEnabled(enabled);
    }
  }

  public void setPreampGain( float _gain) {
    // The gain becomes a 0 to 100 progress value, so the resolution is one step of 0.24.
    this.preampSlider.setProgress( gainToProgress(_gain));
  }

  public void setOnChangeListener( IOnEqualizerChangeListener listener) {
    changeListener = listener;
  }
}
