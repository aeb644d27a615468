/*
 * Runs the full-screen player view. It creates a native object when created and deletes it when
 * destroyed, sets up the pgSound seek bar, and adds a visualizer view. It also restores the
 * fragment that was shown last, whose tag is saved in preferences on destroy. While resumed, a
 * Handler loop reruns mTimerRunnable about every 8 ms. The loop reads the play position and
 * duration from native shared memory, moves the seek bar, and paces visualizer renders using
 * frame-rate values held natively. onPause ends the loop and onResume starts a new one. Service
 * responses about play status, file and repeat mode are forwarded to the visualizer.
 */
package com.bravitra.jamssoft.jmusic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.evlavan.android.CFragmentHelper;
import com.evlavan.android.CPreferenceManager;

import java.util.Timer;

@Keep
@SuppressLint("Assert")
public class PlayerActivity
		extends AppCompatActivity
		implements IPlayerServiceResponsor{
	
	public static final String TAG = "PlayerActivity";
	public static final String MYLOGTAG = "PlayerActivity";
	
	long mNativePtr = 0;
	MyApplication mApplication;
	MyVisualizer mVisualizer;
	Bitmap mFileDefBitmap;
	DisplayMetrics mMetrics;
	Handler mTimerHandler;
	Runnable mTimerRunnable;
	/**
	 * Counts timer ticks for render pacing and wraps to 0 at 9,000,000.
	 */
	int mTimerCount = 0;
	boolean mIsLandScape = false;
	SeekBar mSeekBar = null;
	Timer mTimerVolumeCtrlInvisible = null;
	Fragment mCurFragment = null;
	
	/**
	 * Must run after setContentView, because it looks up pgSound. The max of 100 set here holds
	 * only until the first updateProgress, which changes it to 10000.
	 */
	public void Init() {
		mApplication = (MyApplication) getApplicationContext();
		final SeekBar soundBar = (SeekBar) findViewById(R.id.pgSound);
		soundBar.setIndeterminate(false);
		soundBar.setMax(100);
		soundBar.setProgress(50);
		
		soundBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
			public void onStartTrackingTouch(SeekBar seekBar) { }

			// Seeks only when the user lets go of the bar. The bar's fraction is scaled by the
			// native duration, so progress 2500 of max 10000 with a duration of 200000 sets the
			// position to 50000.
			public void onStopTrackingTouch(SeekBar seekBar) {
				MyApplication app = mApplication;
				long addr = CMyApplicationContextJNI.nGetSharedMemPtr(app.mNativePtr);
				int duration = CMySharedMemContextPtrJNI.nGetDuration(addr);
				float percentage = (float) seekBar.getProgress() / soundBar.getMax();
				
				app.cmdSetPlayPosition((int) (duration * percentage));
			}
			
		});
		
		mSeekBar = soundBar;
	}
	
	protected native boolean nCreateNativeObject();
	protected native boolean nDeleteNativeObject();
	protected native boolean nOnActivityCreate(int activityId);
	protected native boolean nOnActivityDestroyed(int activityId);
	
	@Override
	@SuppressLint("NewApi") protected void onCreate(Bundle savedInstanceState) {

		// Window flags and requestWindowFeature have to be applied before content is set, so they
		// come before super.onCreate and setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		mApplication = (MyApplication) this.getApplicationContext();
		// The native object is created before the activity registers with the application and
		// before any views are built.
		if (!nCreateNativeObject()) {
			Log.e(PlayerActivity.TAG, "Can't create Native Object");
			assert false;
		}
		
		mApplication.addActivity(this);

		setContentView(R.layout.activity_player);
		
		mMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

		Init();
		mVisualizer = new MyVisualizer(this, (SeekBar) findViewById(R.id.pgSound));
		
		// Add Visualizer View.
		RelativeLayout fLayout = (RelativeLayout) findViewById(R.id.fragment_container);
		fLayout.addView(mVisualizer);

		// Show Last fragment
		{
			// "virtualizerFragment" is the default when nothing has been saved yet. onDestroy
			// writes the current fragment's tag back under the same key.
			String selectedFragment = CPreferenceManager.getString(this,
					"common", "player_activity_fragments",
					"virtualizerFragment");
			ShowFragment(selectedFragment);
		}

		mTimerRunnable = new Runnable() {
			// Kept as a field of the runnable, so it survives from one tick to the next.
			public long lastUpdateMillis = 0;
			@Override
			public void run() {
                                int maxTimerFrameRate =  getMaxTimerFrameRate();
				long curTime = System.currentTimeMillis();
				boolean needUpdate = false;
                                int timerCount = mTimerCount;
                                int timerFrameRate = getTimerFrameRate();
				int forceRenderCount = getForceRenderCount(true);

				// With ticks about 8 ms apart, the progress read runs roughly every fifth tick,
				// because more than 33 ms must pass between reads.
				if (curTime - lastUpdateMillis > 33) {    //30hz
					lastUpdateMillis = curTime;
					needUpdate = true;
				}
				
				if(needUpdate) {
					MyApplication app = mApplication;
					long addr = CMyApplicationContextJNI.nGetSharedMemPtr(app.mNativePtr);
					int curPos = CMySharedMemContextPtrJNI.nGetPlayPosition(addr);
					int duraion = CMySharedMemContextPtrJNI.nGetDuration(addr);

					updateProgress(curPos, duraion);
				}

                                // Renders on every tick while native reports pending forced
                                // renders. getForceRenderCount(true) is called on every tick.
                                // Otherwise it renders every (max/rate)th tick: with max 120 and
                                // rate 30, that is every 4th tick. The integer quotient must be
                                // nonzero, so timerFrameRate has to lie between 1 and
                                // maxTimerFrameRate.
                                if ( (forceRenderCount > 0) ||
				     (timerCount % ( maxTimerFrameRate / timerFrameRate )) == 0 ) {
                                    if ( mVisualizer != null ) {
                                        mVisualizer.requestRender();
                                    }
                                }
                                
				mTimerCount += 1;
				if(mTimerCount >= 9000000)
					mTimerCount = 0;

				// onPause sets the handler to null, and that ends the loop. Until then each run
				// schedules the next one 8 ms later.
				if(mTimerHandler != null) {
					mTimerHandler.postDelayed(mTimerRunnable, 8L);
				}
			}
		};

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
			actionBar.setDisplayShowTitleEnabled(false);
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
                
		return true;
	}

	@Override
	protected void onDestroy() {

		if (mCurFragment != null) {
			// The tag is the name ShowFragment passed to replaceFragment, so the next onCreate
			// rebuilds the same fragment.
			CPreferenceManager.putString(this, "common", "player_activity_fragments", mCurFragment.getTag());
		}

		mApplication.removeActivity(this);
		
		// The native object is deleted only after the activity has unregistered from the
		// application.
		if (!nDeleteNativeObject()) {
			Log.e(PlayerActivity.TAG, "Can't Delete Native Object");
			assert false;
		}
		
		super.onDestroy();
	}
	
	public int OnAction(int what, int uriindex, int arg2) {
		return 0;
	}
	
	public void OnFileListLoaded() {
		Toast.makeText(this, "file list loaded", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onHandleMessage(int what, int arg1, int arg2) {
		
		switch (what) {
		case MyPlayerService.RESPONSE_PLAY_STATUS_CHANGED:
			{
				String.format("what = RESPONSE_PLAY_STATUS_CHANGED[%d]", what);
				mVisualizer.onAction(what, arg1, arg2);
			}
			break;
		case MyPlayerService.RESPONSE_PLAY_FILE_CHANGED:
			{
				String.format("what = RESPONSE_PLAY_FILE_CHANGED[%d]", what);
				mVisualizer.onAction(what, arg1, arg2);
			}
			break;
		case MyPlayerService.RESPONSE_REPEAT_MODE_CHANGED:
			{
				String.format("what = RESPONSE_REPEAT_MODE_CHANGED[%d]", what);
				mVisualizer.onAction(what, arg1, arg2);
			}
			// falls through
		default:
			{
				String.format("Unhandled Message what = %d", what);
			}
			break;
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
		
	}
	
	/**
	 * Only "virtualizerFragment" maps to a fragment. Any other name removes the current fragment
	 * and leaves mCurFragment null, so onDestroy then saves nothing and the stored preference
	 * keeps its earlier value.
	 */
	protected void ShowFragment(String selectedFragment) {

		Fragment frag = null;
		switch (selectedFragment) {
			case "virtualizerFragment":
				frag = new VisualizerFragment();
				break;

		}

		Fragment prevFrag = mCurFragment;
		mCurFragment = null;
		// mCurFragment is cleared before the removal, so it never points at a fragment that has
		// already been taken off.
		CFragmentHelper.removeFragment(PlayerActivity.this, prevFrag);

		if (frag != null) {
			CFragmentHelper.replaceFragment(PlayerActivity.this, frag, selectedFragment);
			mCurFragment = frag;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		mVisualizer.onPause();
		// A run already posted is taken back, so a quick resume does not start a second loop.
		mTimerHandler.removeCallbacks(mTimerRunnable);
		mTimerHandler = null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reads the mode that onSaveInstanceState stored. getInt returns 0 if the key is absent.
		int visualMode = savedInstanceState.getInt("visualizerMode");
		mVisualizer.setVisualMode(visualMode);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mVisualizer.onResume();
		// Each resume builds a new handler, and the first tick comes after 50 ms. mTimerRunnable
		// was built in onCreate, so it already exists here.
		mTimerHandler = new Handler();
		mTimerHandler.postDelayed(mTimerRunnable, 50);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		int visualMode = mVisualizer.getVisualMode();
		outState.putInt("visualizerMode", visualMode);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The event goes to super first, so the system's own volume handling still runs. The
		// volumeCtrl bar is synced only while it is visible and only on key release.
		boolean result = super.dispatchKeyEvent(event);

		int action = event.getAction();
		int keyCode = event.getKeyCode();
		SeekBar volPbar = (SeekBar) this.findViewById(R.id.volumeCtrl);
		
		if(volPbar.getVisibility() == View.VISIBLE) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (action == KeyEvent.ACTION_UP) {
						AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						int maxAllowedValue = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						int curValue = manager.getStreamVolume(AudioManager.STREAM_MUSIC);

						// Integer percent of the music stream's maximum: a volume of 7 out of 15
						// gives 100*7/15 = 46.
						int curPercent = 100 * curValue / maxAllowedValue;
						volPbar.setProgress(curPercent);
					}
					break;
			}
		}

		return result;
	}

	/**
	 * The pacing values are held natively. The timer loop reads the maximum rate, the current rate
	 * and the forced-render count on every tick.
	 */
	public native boolean setTimerFrameRate(int timerFrameRate);

	public native int getForceRenderCount(boolean decrement);

	public native void resetForceRender(int renderCount);

	public native int getTimerFrameRate();

	public native int getMaxTimerFrameRate();

	public native void setForceRenderNextFrame();

	protected void updateProgress(int pos, int duration) {
		
		SeekBar soundBar = (SeekBar) findViewById(R.id.pgSound);
		soundBar.setIndeterminate(false);
		// A max of 10000 gives steps of 0.01% of the track: position 30000 of duration 120000
		// gives 2500.
		soundBar.setMax(10000);
		// A zero duration would make the division meaningless, so the bar is shown at 0 instead.
		if(duration != 0) {
			soundBar.setProgress((int)( (float)pos/duration * soundBar.getMax()) );
		}
		else	{
			soundBar.setProgress(0);
		}
	}
}
