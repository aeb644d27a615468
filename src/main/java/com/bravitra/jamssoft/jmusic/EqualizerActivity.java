/*
 * Screen for editing equalizer, stereo-enhancer and left/right balance settings, all held by
 * MyApplication. onCreate connects a CEqualizerView to the application through a callback. That
 * callback loads enablement, preset name, preamp gain and per-band gains into the view, and writes
 * every edit back, marking the preset CUSTOM. Two SeekBars map their progress to an enhancer
 * factor from 0 to 1.5 and a balance from -1 to 1. A one-shot layout listener chooses a
 * side-by-side or a stacked arrangement from the measured aspect ratio. Settings are written with
 * saveEqualizerToPref only when the activity is destroyed after a back press.
 */
package com.bravitra.jamssoft.jmusic;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.evlavan.android.view.CEqualizerView;
import com.evlavan.library.layout.LockableScrollView;

/**
 * Implements ILockScrollRequestListener so the equalizer view can ask to turn scrolling of the
 * enclosing LockableScrollView off and back on.
 */
public class EqualizerActivity extends AppCompatActivity
		implements CEqualizerView.ILockScrollRequestListener
{
    //////////////////////////////////////////////////////////////////////////////////////
    //
    //
    //  Member variables
    //
    //
    //////////////////////////////////////////////////////////////////////////////////////
	LockableScrollView  scrollView = null;
	/**
	 * These views are looked up in onCreate and stay null until then, so the lock callbacks and
	 * the layout listener rely on onCreate having run first.
	 */
	CEqualizerView      equalizerView = null;
	SeekBar             stereoEnhancerBar = null;
	SeekBar             balanceBar = null;

	//
    // Set when the 'BACK' button is pressed
    //
    private boolean saveOnDestroy = false;



    //////////////////////////////////////////////////////////////////////////////////////
    //
    //
    //  Callbacks for CEqualizerView
    //
    //
    //////////////////////////////////////////////////////////////////////////////////////
	@Override
	public final void onLockScroll() { scrollView.setScrollingEnabled(false); }

	/**
	 * Like onLockScroll, this calls scrollView directly, so neither callback may arrive before
	 * onCreate assigns it.
	 */
	@Override
	public final void onUnlockScroll() { scrollView.setScrollingEnabled(true); }



    //////////////////////////////////////////////////////////////////////////////////////
    //
    //
    // Event handlers of this Activity
    //
    ///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onBackPressed() {
     // Save the setting if send back to parent activity
		saveOnDestroy = true;
		// The flag must be set before super.onBackPressed, because that call finishes the activity
		// and leads to onDestroy, which reads it.
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be inflated before any findViewById call below, or those lookups return
		// null.
		setContentView(R.layout.activity_equalizer);

        //
        //  Initialize equalizer
        //
        scrollView = (LockableScrollView)findViewById(R.id.root_view);
		equalizerView = (CEqualizerView)findViewById(R.id.equalizer_view);
		// Registers this activity to receive the view's onLockScroll and onUnlockScroll requests.
		equalizerView.setLockScrollRequestListener(this);

		// The second argument is this activity. The view hands it back as extra, which is why each
		// callback casts extra to EqualizerActivity to reach MyApplication.
		equalizerView.setCallBack(
			new CEqualizerView.CallBack()
			{
				//
				// Called when load preference data
				//
				@Override
				public final boolean fillInfo(CEqualizerView.EqualizerInfo info, Object extra)
				{
					final MyApplication myApp = (MyApplication)((EqualizerActivity)extra).getApplication();

					info.enabled = myApp.isEqualizerEnabled();
					info.preset  = myApp.getEqualizerPresetName();
					info.preampGain = myApp.getEqualizerPreampGain();

					// bandCount comes from the view's EqualizerInfo, so bands must hold at least
					// that many entries.
					for(int i = 0 ; i < info.bandCount; ++i)
					{
						float freq;
						switch(i)
						{
							// Each case doubles the previous frequency, from 31.2 Hz up to 16000
							// Hz at index 9; any index above 9 falls to 22050 Hz.
							case 0: freq = 31.2f; break;
							case 1: freq = 62.5f; break;
							case 2: freq = 125.0f; break;
							case 3: freq = 250.0f; break;
							case 4: freq = 500.0f; break;
							case 5: freq = 1000.0f; break;
							case 6: freq = 2000.0f; break;
							case 7: freq = 4000.0f; break;
							case 8: freq = 8000.0f; break;
							case 9: freq = 16000.0f; break;
							default:
								freq = 22050.0f; break;
						}

						info.bands[i].enabled = true;
						info.bands[i].frequency = freq;
						info.bands[i].q = 2.1449077f;
						// Only the gain is read from the application per band; enabled, frequency
						// and q are set to the fixed values above.
						info.bands[i].gain = myApp.getEqualizerBandGain(i);
					}

					return true;
				}

				//
				// Called when the equalizer settings are changed
				//
				@Override
				public final void onInfoChanged(CEqualizerView.EqualizerInfo eqInfo, Object extra)
				{
					final MyApplication application = (MyApplication)((EqualizerActivity)extra).getApplication();

                    // Update changed values
					application.enableEqualizer(eqInfo.enabled);
					// Any edit made in the view stores the preset as CUSTOM, replacing whatever
					// preset name was selected.
					application.setEqualizerPreset("CUSTOM");
					application.setEqualizerPreampGain(eqInfo.preampGain);

					// Each band is stored with its index, frequency, q and gain, taken from the
					// info the view passed in.
					for(int i = 0; i < eqInfo.bandCount; ++i)
						application.setEqualizerBandInfo(i, eqInfo.bands[i].index, eqInfo.bands[i].frequency, eqInfo.bands[i].q, eqInfo.bands[i].gain);
				}

				//
				// Called when preset button changed
				//
				@Override
				public final void onPresetSelected(String preset, Object extra) {

					String.format("onEqualizerPresetChanged( preset[%s]", preset);
					final MyApplication myApp = (MyApplication)((EqualizerActivity)extra).getApplication();
					// Only the preset name is stored here; this callback does not change band
					// gains.
					myApp.setEqualizerPreset(preset);
				}
			}, this
		);

        //
        //  Initialize stereo enhancer(0.0~1.5) & LR balance (-1.0~1.0)
        //
        stereoEnhancerBar = (SeekBar)findViewById(R.id.eq_stereo_enhancer);
	    balanceBar = (SeekBar)findViewById(R.id.eq_lr_balance);

        //
		//  Adjust layout size automatically based on the orientation of the phone
		//
	    final View contentView = findViewById(android.R.id.content);
	    contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @SuppressWarnings("deprecation")
		    @Override
		    public void onGlobalLayout()
		    {
			    // The listener is removed first so it runs once. The setLayoutParams calls below
			    // request another layout pass, which would otherwise call it again.
			    contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    final int activityWidth  = scrollView.getMeasuredWidth();
			    final int activityHeight = scrollView.getMeasuredHeight();
			    // A width-to-height ratio above 1.65 counts as landscape. For example, 1920x1080
			    // gives 1.78 and is side by side, while 1080x1920 gives 0.56 and is stacked.
			    final boolean bLandscapeMode = ((float)activityWidth / (float)activityHeight > 1.65f);

			    String.format("Activity WxH=%dx%d ", activityWidth, activityHeight);

			    LinearLayout wrapper = (LinearLayout) findViewById(R.id.orientaion_wrapper);
			    wrapper.setOrientation(bLandscapeMode ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
			    LinearLayout.LayoutParams lParams1, lParams2;

			    if (bLandscapeMode) {
				    // In landscape each child gets half the measured width and the full height; a
				    // 1920-wide view gives each child 960.
				    lParams1 = new LinearLayout.LayoutParams(activityWidth / 2, activityHeight);
				    lParams2 = new LinearLayout.LayoutParams(activityWidth / 2, activityHeight);
			    }
			    else   // Vertical mode
			    {
				    lParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				    lParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				    // In stacked mode the equalizer view is made square, using the scroll view's
				    // measured width for both sides by editing its existing params object in
				    // place.
				    equalizerView.getLayoutParams().width  = activityWidth;
				    equalizerView.getLayoutParams().height = activityWidth;
			    }

			    // Assumes the wrapper has at least two children: the first gets lParams1 and the
			    // second gets lParams2.
			    wrapper.getChildAt(0).setLayoutParams(lParams1);
			    wrapper.getChildAt(1).setLayoutParams(lParams2);
		    }
	    });
	    // Scrolling starts enabled; after this, onLockScroll and onUnlockScroll toggle it.
	    scrollView.setScrollingEnabled(true);
		final MyApplication applicationContext = (MyApplication)getApplicationContext().getApplicationContext();

	    // Maps the stored factor (0 to 1.5) onto the bar. With a factor of 0.75 and max 100,
	    // progress is 0.75 / 1.5 * 100 = 50.
	    stereoEnhancerBar.setProgress((int)( applicationContext.getEqualizerStereoEnhancerFactor() /1.5f * (float)stereoEnhancerBar.getMax()) );
	    stereoEnhancerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	    {
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {}
		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar){}
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		    {
		    	// Only touch changes are written back, so programmatic setProgress calls do not
		    	// overwrite the stored factor.
		    	if( fromUser )
			    {
				    ((MyApplication)getApplication())
						.setEqualizerStereoEnhancerFactor( ((float)progress / (float) seekBar.getMax()) * 1.5f );
			    }
		    }
	    });

	    // Maps the stored balance from -1..1 to 0..1. A balance of -1 gives 0, 0 gives 0.5, and 1
	    // gives 1.
	    float seekBarVal = (applicationContext.getLeftRightBalanceValue() + 1.0f) / 2.0f;
	    balanceBar.setProgress((int)(seekBarVal * (float)balanceBar.getMax()));
	    balanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	    {
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {}
		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {}
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		    {
			    if (fromUser) {
				    // This is the inverse of the mapping above. Progress 75 of max 100 gives (0.75
				    // - 0.5) * 2 = 0.5, and progress 0 gives -1.
				    float lrBalane = (((float)progress/(float)seekBar.getMax()) - 0.5f) * 2.0f;
				    applicationContext.setLeftRightBalanceValue(lrBalane);
			    }
		    }
	    });
	}

	/**
	 * onStart, onStop, onResume, onPause and onSaveInstanceState only forward to the superclass
	 * and add no behavior.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		// Only a back press sets this flag. Destruction for any other reason, such as a
		// configuration change, does not write the settings.
		if( saveOnDestroy )
		{
			MyApplication application = (MyApplication) getApplicationContext();
			application.saveEqualizerToPref();
		}

		super.onDestroy();
	}
}
