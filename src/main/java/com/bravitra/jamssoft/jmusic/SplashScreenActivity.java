/*
 * Runs the launch splash screen: a native OpenGL ES animation drawn through this activity as the
 * `GLSurfaceView` renderer, optionally with a media rescan on a background thread. The activity
 * finishes only once both `mAnimationEnd` and `mScanningEnd` are true. Both flags are set on the
 * main thread through `mCommandHandler`, which also launches `MainActivity` when the splash was a
 * normal app start. If permissions are missing, `PermGrantActivity` runs first, and the splash or
 * rescan work starts only after it returns `RESULT_OK`. `onCreate` gets a native handle that every
 * native call uses until `onDestroy` hands it back.
 */
package com.bravitra.jamssoft.jmusic;

import android.content.Intent;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evlavan.android.CJAndroid;
import com.evlavan.android.CJPermissionChecker;
import com.evlavan.android.view.CProgressBar4View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@Keep
@SuppressWarnings("deprecation")
public class SplashScreenActivity extends AppCompatActivity implements GLSurfaceView.Renderer {
    /**
     * Request code used to match the `PermGrantActivity` result in `onActivityResult`.
     */
    public final static int REQUEST_CODE_PERMISSION_ACTIVITY = 10;

    MyApplication mApp;
    /**
     * Cleared while the splash animation or rescan runs, so the back key is ignored until the
     * activity finishes itself.
     */
    boolean mBackButtonEnabled = true;
    /**
     * Set only on a normal launch, where no "reason" extra was given; otherwise the activity just
     * finishes.
     */
    boolean mStartMainActivity = false;
    boolean mAnimationEnd = false;
    boolean mScanningEnd = false;
    TextView mTextView = null;
    CProgressBar4View mProgress = null;
    GLSurfaceView mSurfaceView = null;
    /**
     * Handle returned by `nOnCreate`, passed to every native call, and zeroed after `nOnDestroy`.
     */
    long mNativeActivityPtr = 0;

    public static final String TAG = "SplashScreenActivity";
    public static final int SHOW_REASON_SPLAH_UNKNOWN = 0;
    public static final int SHOW_REASON_SPLAH_SCREEN = 1;
    public static final int SHOW_REASON_START_RESCAN = 2;
    /**
     * The "reason" intent extra; an unset reason is replaced in `onCreate` by either the rescan or
     * the plain splash value.
     */
    int mShowReason;

    public static final int HANDLER_CMD_FINISH_ACTIVITY = 0;
    public static final int HANDLER_CMD_MEDIASCAN_FINISHED = 1;
    public static final int HANDLER_CMD_ANIMAION_ENDED = 2;

    /**
     * Created on the main thread, so progress messages sent to it from the rescan thread are
     * handled on the UI thread, where the views may be touched.
     */
    Handler mProgressHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1: {
                    if (msg.arg2 != 0) {
                        // arg1 is the amount done and arg2 the total, so 30 of 120 shows "25.0%".
                        // A zero total is skipped to avoid dividing by zero.
                        float percent = (float) msg.arg1 / (float) msg.arg2 * 100.0f;
                        mTextView.setText(String.format("%.1f%%", percent));
                        mProgress.setProgress((int) percent);
                    }
                    break;
                }
                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    };

    /**
     * Main-thread command handler. The two "ended" messages each set their flag, and whichever
     * arrives second triggers the finish.
     */
    Handler mCommandHandler = new Handler() {
        public void handleMessage(Message msg) {
            SplashScreenActivity parent = SplashScreenActivity.this;

            switch (msg.what) {
                // On a normal launch the main activity is started before this one finishes, so the
                // user moves straight on from the splash.
                case HANDLER_CMD_FINISH_ACTIVITY:
                    if (mStartMainActivity) {
                        parent.startMainAcitivty();
                    }
                    parent.finish();
                    break;
                case HANDLER_CMD_MEDIASCAN_FINISHED:
                    parent.mTextView.setText(String.format("scanned"));
                    parent.mProgress.setProgress(100);
                    parent.mScanningEnd = true;
                    // Scanning may end before or after the animation, so both this case and the
                    // animation case check both flags.
                    if (parent.mScanningEnd && mAnimationEnd) {
                        parent.mCommandHandler.sendEmptyMessage(HANDLER_CMD_FINISH_ACTIVITY);
                    }
                    break;
                case HANDLER_CMD_ANIMAION_ENDED:
                    parent.mAnimationEnd = true;
                    if (parent.mScanningEnd && mAnimationEnd) {
                        parent.mCommandHandler.sendEmptyMessage(HANDLER_CMD_FINISH_ACTIVITY);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back is ignored while the activity is waiting on the animation or scan.
        if (mBackButtonEnabled) {
            super.onBackPressed();
        }
    }

    /////////////////////////////////////////////////////////////
    // GLSurfaceView.Renderer Interface
    @Override
    public void onDrawFrame(GL10 gl) {
        // Runs on the GL thread. Each frame for which native drawing returns true posts the
        // animation-ended message to the main thread with a 500 ms delay.
        if (nOnDrawFrame(mNativeActivityPtr)) {
            mCommandHandler.sendEmptyMessageDelayed(HANDLER_CMD_ANIMAION_ENDED, 500);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        nOnSurfaceChanged(mNativeActivityPtr, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        nOnSurfaceCreated(mNativeActivityPtr);
    }
    // GLSurfaceView.Renderer Interface
    /////////////////////////////////////////////////////////////

    protected void startMainAcitivty() {
        Intent intent = new Intent(this, MainActivity.class);
        // `NO_ANIMATION` avoids a transition between the splash and the main screen; `SINGLE_TOP`
        // reuses an existing `MainActivity` if it is on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Runs the rescan off the UI thread, passing the progress handler so updates reach the views
     * on the main thread.
     */
    protected void startRescanThread() {
        final MyApplication app = (MyApplication) getApplication();
        final Handler progressHandler = mProgressHandler;
        final Handler commandHandler = mCommandHandler;

        new Thread(new Runnable() {
            @Override
            public void run() {
                long zeroTime = System.currentTimeMillis();

                app.rescanMedia(progressHandler);

                long elapsedTime = System.currentTimeMillis() - zeroTime;
                // Pads the scan so the finished message arrives no sooner than 4000 ms plus a
                // quarter of that after the start. A 1500 ms scan gives a delay of 2500 + 1000,
                // reaching 5000 ms in total; a 6000 ms scan gets only the 1000 ms extra.
                if (elapsedTime < SHOW_DURATION_TIME_4_SPLASH) {
                    elapsedTime = SHOW_DURATION_TIME_4_SPLASH - elapsedTime;
                } else {
                    elapsedTime = 0;
                }
                commandHandler.sendEmptyMessageDelayed(HANDLER_CMD_MEDIASCAN_FINISHED, elapsedTime + (SHOW_DURATION_TIME_4_SPLASH / 4));
            }
        }).start();
    }

    /**
     * The result depends on `mShowReason` rather than the argument passed in.
     */
    protected boolean isRescanRequired(int iReason) {
        boolean bReturn = true;

        // An explicit rescan request always needs a scan. Otherwise a scan is needed if media has
        // never been scanned or a scan was requested through preferences.
        if (mShowReason != SHOW_REASON_START_RESCAN) {
            CJMusicPrefDb prefDb = mApp.getPrefDb();
            bReturn = ((prefDb.getInt("media_scanned_count", 0) == 0)
                    || (prefDb.getInt("request_media_scan_count", 0) > 0));
        }

        return bReturn;
    }

    protected void runThisActivityJob() {
        // Plain splash: no scan runs, so `mScanningEnd` starts true and only the animation end is
        // awaited. The progress text and bar are hidden.
        if (mShowReason == SHOW_REASON_SPLAH_SCREEN) {
            mBackButtonEnabled = false;
            mAnimationEnd = false;
            mScanningEnd = true;

            mTextView.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.INVISIBLE);
        } else if (mShowReason == SHOW_REASON_START_RESCAN) {
            mBackButtonEnabled = false;
            mAnimationEnd = false;
            mScanningEnd = false;
            startRescanThread();
        } else {
            // Any other reason value arrives through the intent. Back stays usable and the message
            // is shown, with no scan started.
            mBackButtonEnabled = true;
            mScanningEnd = true;

            mTextView.setText("reason value is zero or not set, when starting splash screen");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if ((requestCode == REQUEST_CODE_PERMISSION_ACTIVITY)) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, "Thank you!", Toast.LENGTH_SHORT).show();
                // The splash or rescan work starts only after permissions are granted; a refusal
                // closes the activity.
                runThisActivityJob();
            } else {
                Toast.makeText(this, "Bye Bye T.T", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Log.e(TAG, "Unknown or Unhandled requestCode");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (MyApplication)getApplication();
        // The native handle must exist before the renderer is attached, because every renderer
        // callback passes it to native code.
        mNativeActivityPtr = nOnCreate(getAssets());

        CJAndroid.lockScreenOrientation(this);
        getSupportActionBar().hide();

        setContentView(R.layout.splash_screen);
        mSurfaceView = (GLSurfaceView) findViewById(R.id.splash_image);
        mTextView = (TextView) findViewById(R.id.test_text);
        mProgress = (CProgressBar4View) findViewById(R.id.some_progress);

        // Requests OpenGL ES 2 with 8-bit RGBA channels, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        mSurfaceView.setEGLContextClientVersion(2);
        mSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        // `setPreserveEGLContextOnPause` exists only from API level 11.
        if (Build.VERSION.SDK_INT >= 11) {
            mSurfaceView.setPreserveEGLContextOnPause(true);
        }
        mSurfaceView.setRenderer(this);

        // A missing "reason" extra marks a normal app start, which launches `MainActivity`
        // afterwards and decides between a rescan and a plain splash.
        mShowReason = getIntent().getIntExtra("reason", SHOW_REASON_SPLAH_UNKNOWN);
        if (mShowReason == SHOW_REASON_SPLAH_UNKNOWN) {
            mStartMainActivity = true;
            if (isRescanRequired(mShowReason)) {
                mShowReason = SHOW_REASON_START_RESCAN;
            } else {
                mShowReason = SHOW_REASON_SPLAH_SCREEN;
            }
        }

        // Without the app's permissions the work is deferred to `onActivityResult`, after
        // `PermGrantActivity` returns.
        if (!CJPermissionChecker.hasPermissions(this, MyApplication.THIS_APP_PERMISSION)) {
            Intent intent = new Intent(this, PermGrantActivity.class);
            startActivityForResult(intent, REQUEST_CODE_PERMISSION_ACTIVITY);
        } else {
            runThisActivityJob();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Hands the native handle back to `nOnDestroy`, then zeroes the field.
        nOnDestroy(mNativeActivityPtr);
        mNativeActivityPtr = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // `GLSurfaceView` needs the activity's pause and resume passed on to it so its rendering
        // thread stops and restarts with the activity.
        mSurfaceView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSurfaceView.onResume();
    }

    private native long nOnCreate(AssetManager mgr);
    private native boolean nOnDrawFrame(long ptr);
    private native void nOnDestroy(long ptr);
    private native void nOnSurfaceChanged(long ptr, int width, int height);
    private native void nOnSurfaceCreated(long ptr);

    /**
     * Minimum splash time in milliseconds used to pad the rescan.
     */
    public static final int SHOW_DURATION_TIME_4_SPLASH = 4000;
    public static final int DEFAULT_SHOW_DURATION_TIME = SHOW_DURATION_TIME_4_SPLASH;
}
