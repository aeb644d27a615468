/*
 * Renders the player's visualizer in an OpenGL ES 2.0 view that is also its own renderer. The
 * constructor creates a native object linked to the application's and player activity's native
 * objects, and the surface and frame callbacks forward to it through mNativePtr. Touches pass
 * through COnTouchListener, which calls back the gesture methods here. Touch down shows the seek
 * bar and schedules a hold after one second, swipes skip tracks through MyApplication, and
 * onDrawFrame hides the seek bar once three seconds pass after a touch up. onDetachedFromWindow
 * and finalize release the native object.
 */
package com.bravitra.jamssoft.jmusic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.evlavan.android.CJAndroid;
import com.evlavan.android.COnTouchListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("Assert")
@Keep
public class MyVisualizer extends GLSurfaceView implements GLSurfaceView.Renderer, View.OnTouchListener, COnTouchListener.TouchEventHandler
{
    /**
     * Mode codes for setVisualMode and getVisualMode; the current mode is held by the native
     * object.
     */
    public static final int VISUALMODE_ALBUMIMAGE = 0;
    public static final int VISUALMODE_WAVEMONO = 1;
    public static final int VISUALMODE_FFTMONO = 2;
    public static final int VISUALMODE_SPECTRUMM = 3;
    public static final int VISUALMODE_VOLUME3D = 4;
    private static final String MYLOGTAG = "MyVisualizer.java";
    private static final String TAG = "MyVisualizer.java";
    private Activity mActivity;
    private MyApplication mApplication;
    private long mNativePtr;
    /**
     * May be null; every use below checks for null first.
     */
    private SeekBar mSeekBar = null;
    /**
     * Frame times in seconds taken in onDrawFrame.
     */
    double mLastTime = 0;
    /**
     * Milliseconds from System.currentTimeMillis at the last touch up, or 0 when no hide is
     * pending.
     */
    private long mTouchUpTime = 0;   // hide the mSeekBar if timeout.
    int mWidth;
    int mHeight;
    /**
     * Set back to 0 when it reaches 99, at which point mFpsStartTime is set to that frame's time.
     */
    int mFrameCounter = 0;
    double mFpsStartTime = 0;

    public MyVisualizer(Context context, SeekBar seekBar)
    {
        super(context);
        // context must be a PlayerActivity, because its mNativePtr is read below; any other
        // Context fails the cast.
        mActivity = (Activity) context;
        mApplication = (MyApplication)context.getApplicationContext();
        mSeekBar = seekBar;
        mLastTime = 0;
        // EGL settings must come before setRenderer: ES 2.0, 8-bit RGBA, 16-bit depth and no
        // stencil.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        AssetManager assetMgr = context.getAssets();
        MyApplication app = (MyApplication) context.getApplicationContext();
        long appNativePtr = app.mNativePtr;
        long playerNativePtr = ((PlayerActivity) mActivity).mNativePtr;
        // The last argument is always passed as 0.
        mNativePtr = this.nCreateNativeObject(assetMgr, appNativePtr, playerNativePtr, 0);
        // setRenderer starts the GL thread, which calls onSurfaceCreated, onSurfaceChanged and
        // onDrawFrame on this object.
        this.setRenderer(this);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Touches reach mOnTouchListener through onTouch, and it calls the TouchEventHandler
        // methods on this object.
        mOnTouchListener = new COnTouchListener();
        mOnTouchListener.touchHandler = this;
        setOnTouchListener(this);
    }
    public boolean setVisualMode(int mode)
    {
        return this.nSetVisualMode(mNativePtr, mode);
    }

    public int getVisualMode()
    {
        return this.nGetVisualMode(mNativePtr);
    }

    public void toNextVisualMode()
    {
        this.nToNextVisualMode(mNativePtr);
    }

    public void toPrevVisualMode()
    {
        this.nToPrevVisualMode(mNativePtr);
    }

    private native boolean nSetVisualMode(long nativePtr, int mode);

    private native void nToNextVisualMode(long nativePtr);

    private native void nToPrevVisualMode(long nativePtr);

    private native int nGetVisualMode(long nativePtr);

    private native long nCreateNativeObject(AssetManager assetMgr, long appNativePtr, long playerNativePtr, long __unused);

    private native void nSetBitmapIsDirty(long nativePtr);

    private native void nOnSurfaceCreated(long nativePtr);

    private native void nOnSurfaceChanged(long nativePtr, int width, int height);

    private native int nOnDrawFrame(long nativePtr);

    private native void nOnDetachedFromWindow(long ptr);

    private native void nDeleteNativeObject(long ptr);

    private native void nOnThreadStarted(long ptr);

    private native void nOnThreadTerminating(long ptr);

    private native void nMyOnMusicFileChanged(long ptr);

    protected native void nOnAction(long nativePtr, int action, int param1, int param2);


    public void onAction(int action, int param1, int param2)
    {
        // A file change first updates the native object through nMyOnMusicFileChanged; every
        // action, that one included, is then forwarded with nOnAction.
        switch (action)
        {
	        case MyPlayerService.RESPONSE_PLAY_FILE_CHANGED:
                this.nMyOnMusicFileChanged(mNativePtr);
                break;
        }
        this.nOnAction(mNativePtr, action, param1, param2);
    }

    protected void myOnTouchHold()
    {
        CJAndroid.LOGI(MYLOGTAG, "myOnTouchHold()");
        // Runs on the UI thread, from the delayed callback posted by onTouchDown.
        nOnTouchHold(mNativePtr);
    }

    // releases the native object
    @Override
    protected void finalize()
    {
        this.nDeleteNativeObject(mNativePtr);
        mNativePtr = 0;
    }

    // Call back when the surface is first created or re-created
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
        // Called on the GL thread each time the EGL context is created, including after it was
        // lost.
        nOnSurfaceCreated(mNativePtr);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The GL thread is stopped first, so no frame runs on the freed object. After detach,
        // mNativePtr is 0, so any later GL or touch callback passes 0 to native code.
        super.onDetachedFromWindow();
        nOnDetachedFromWindow(mNativePtr);
        mNativePtr = 0;
    }

    public void onSurfaceDestroying()
    {
    }

    // Call back after onSurfaceCreated() or whenever the window's size changes
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
        // Kept on the Java side as well as passed to native code.
        mWidth = width;
        mHeight = height;
        nOnSurfaceChanged(mNativePtr, width, height);
	}

    protected void updateOverlayBitmap(GL10 gl)
    {
    }

    // Call back to draw the current frame.
	public void onDrawFrame(GL10 gl)
	{
        // Wall-clock time in seconds as a double, so 13,001 ms becomes 13.001.
        double currentTime = System.currentTimeMillis()/1000.0;
        if(mFpsStartTime == 0)
        {
            mFpsStartTime = currentTime;
        }
        nOnDrawFrame(mNativePtr);

        // hide mSeekBar when time gone
        if (mTouchUpTime != 0 && mTouchUpTime < (currentTime*1000.0-3000.0f))
        {
            // Reached when the touch up is more than 3 seconds old: with mTouchUpTime at 10,000
            // ms, the check compares against 13,001 - 3000 = 10,001 and passes. Clearing it first
            // makes the hide run once, and the view change is posted to the UI thread since this
            // runs on the GL thread.
            mTouchUpTime = 0;
            if(mSeekBar != null)
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mSeekBar.setVisibility(View.GONE);
                    }
                });
        }
        mFrameCounter ++;
        if(mFrameCounter%100 == 99)
        {
            mFrameCounter = 0;
            mFpsStartTime = currentTime;
        }
        // Updated after the frame is drawn.
        mLastTime = currentTime;
	}

    ////////////////////////////////////////////////////////////
    // from COnTouchListener.TouchEventHandler interface
    ////////////////////////////////////////////////////////////
    public native void nOnTouchDown(long nativePtr, float x, float y);
    public native void nOnTouchMove(long nativePtr, float x, float y);
    public native void nOnTouchUp(long nativePtr, float x, float y);
    public native void nOnZoomInOut(long nativePtr, float x, float y);
    /**
     * Receives the whole event with its masked action, position and event time.
     */
    public native boolean nOnTouch(long nativePtr, MotionEvent event, int actionMasked, float x, float y, long eventTime);
    public native boolean nOnTouchHold(long nativePtr);

    @Override
    public void onScrollHorizLeft(View view, MotionEvent event, Object param)
    {
        CJAndroid.LOGD(MYLOGTAG, "onScrollHorizLeft xy=(%.2f, %.2f)", event.getX(), event.getY());
    }

    @Override
    public void onScrollHorizRight(View view, MotionEvent event, Object param)
    {
        CJAndroid.LOGD(MYLOGTAG, "onScrollHorizRight xy=(%.2f, %.2f)", event.getX(), event.getY());
    }

    @Override
    public void onScrollVertDown(View view, MotionEvent event, Object param)
    {
    }

    @Override
    public void onScrollVertUp(View view, MotionEvent event, Object param)
    {
    }

    @Override
    public void onSwipeLeft(View view, MotionEvent event, Object param)
    {
        // A left swipe plays the previous track and a right swipe the next one.
        mApplication.cmdPlayPrevByUser();
    }

    @Override
    public void onSwipeUp(View view, MotionEvent event, Object param)
    {
    }

    @Override
    public void onSwipeRight(View view, MotionEvent event, Object param)
    {
        CJAndroid.LOGD(MYLOGTAG, "onSwipeRight");
        mApplication.cmdPlayNextByUser();
    }

    @Override
    public void onSwipeDown(View view, MotionEvent event, Object param)
    {
    }
    /////////////////////////////////////////////////////////////

    @Override
    public boolean onTouchCallBack(View view, MotionEvent event)
    {
        // Every raw event is also passed to native code, alongside the gesture callbacks
        // COnTouchListener makes.
        int evtMasked = MotionEventCompat.getActionMasked(event);

        nOnTouch(mNativePtr, event, evtMasked, event.getX(), event.getY(), event.getEventTime());
        return false;
    }

    // COnTouchListener hopefully returns a event when a touch done on visualizer
    COnTouchListener mOnTouchListener;
    public boolean onTouch(View v, MotionEvent event)
    {
        // The listener classifies the gesture; its return value tells Android whether the event
        // was consumed.
        return mOnTouchListener.onTouch(v, event);
    }

    @Override
    public void onTouchDown(View view, MotionEvent event, Object param)
    {
        if(mSeekBar != null)
            mSeekBar.setVisibility(View.VISIBLE);
        // The seek bar is shown before the native call and stays visible until onDrawFrame hides
        // it after a touch up.
        nOnTouchDown(mNativePtr, event.getX(), event.getY());


        // trigger touch-hold after 1 s
        final Handler handler = getHandler();

        // Posted on the view's handler, so myOnTouchHold runs on the UI thread one second after
        // this touch down.
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                myOnTouchHold();
            }
        }, 1000);

    }

    @Override
    public void onTouchMove(View view, MotionEvent event, Object param)
    {
        nOnTouchMove(mNativePtr, event.getX(), event.getY());
    }

    @Override
    public void onTouchUp(View view, MotionEvent event, Object param)
    {
        // Starts the three-second countdown that onDrawFrame checks before hiding the seek bar.
        mTouchUpTime = System.currentTimeMillis();
        nOnTouchUp(mNativePtr, event.getX(), event.getY());
    }

    @Override
    public void onZoomInOut(View view, float ratioX, float ratioY, Object param)
    {
        // Passes the zoom ratios, not touch coordinates, in the x and y parameters.
        nOnZoomInOut(mNativePtr, ratioX, ratioY);
    }

    @Override
    public void onSingleTap(View view, MotionEvent event, Object param)
    {
    }

}
