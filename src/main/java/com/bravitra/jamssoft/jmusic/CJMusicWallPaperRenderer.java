/*
 * Renders a GLES20 scene for a wallpaper by handing each GLSurfaceView callback to a native
 * renderer instance. The constructor creates that instance from the application's native service
 * context pointer and keeps the returned handle in mNativePtr, which every later native call
 * receives, and finalize deletes it. Each frame first clears color and depth to gray, then passes
 * the wall-clock time and the seconds since the previous frame to native code.
 */
package com.bravitra.jamssoft.jmusic;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.support.annotation.Keep;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@Keep
public class CJMusicWallPaperRenderer implements GLSurfaceView.Renderer {
    private final String MYLOGTAG = "C..WallPaperRen...";

    /**
     * Handle to the native instance; this object owns it and zeroes it after deleting it.
     */
    private long     mNativePtr       = 0;
    /**
     * Wall-clock time of the previous frame in ms; 0 means no frame has been drawn yet.
     */
    private long     mLastDrawTime    = 0;


    public CJMusicWallPaperRenderer(Context context) {
        MyApplication myApplication = (MyApplication) context.getApplicationContext();
        mNativePtr = nCreateInstance(myApplication.mNativeServiceContextPtr);
    }


    protected static native long nCreateInstance(long nativeServiceContextPtr);
    protected static native void nOnSurfaceCreated(long nativePtr);
    protected static native void nOnSurfaceChanged(long nativePtr, int w, int h);
    protected static native void nOnDrawFrame(long nativePtr, long currentTimeMillis, float elapsedTimeBySecond);
    protected static native void nDeleteInstance(long nativePtr);

    // releases the native instance
    @Override
    protected void finalize() {
        nDeleteInstance(mNativePtr);
        mNativePtr = 0;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0.3f, 0.3f, 0.3f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);


        long currentTimeMillis = System.currentTimeMillis();
        float elapsedTimeBySecond = 0.0f;
        // The first frame reports 0 elapsed seconds; later, a frame at 1016 ms after one at 1000
        // ms reports 0.016.
        if(mLastDrawTime!=0) {
            elapsedTimeBySecond = (float)(currentTimeMillis - mLastDrawTime) / 1000.0f;
        }
        nOnDrawFrame(mNativePtr, currentTimeMillis, elapsedTimeBySecond);

        mLastDrawTime = currentTimeMillis;


    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        nOnSurfaceChanged(mNativePtr, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        nOnSurfaceCreated(mNativePtr);
    }

    public void onOffsetsChanged (float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        String.format("onOffsetsChanged(xOffset[%.2f], yOffset[%.2f], xOffsetStep[%.2f], yOffsetStep[%.2f], xPixelOffset[%d], int yPixelOffset[%d] )",
                xOffset , yOffset , xOffsetStep , yOffsetStep , xPixelOffset , yPixelOffset);
    }

}
