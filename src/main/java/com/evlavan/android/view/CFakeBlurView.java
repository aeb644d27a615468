/*
 * A GLES 2 surface whose drawing is done entirely by native functions, keyed by a handle that is
 * created in the constructor. The renderer forwards the surface created, changed and draw events,
 * with that handle, on the GL thread. Rendering happens only on request. When the native draw
 * returns true it requests the next frame, which keeps frames coming. setImageBitmap hands a
 * bitmap to the native side and requests a render. The handle is released in finalize.
 */
package com.evlavan.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CFakeBlurView extends GLSurfaceView
{
    /**
     * Runs on the GL thread. frameCount and lastFpsTime measure frames over windows of a little
     * more than one second.
     */
    public class ClearRenderer implements Renderer
    {
        int		   frameCount;
        long	   lastFpsTime;
        CFakeBlurView view;
        
        public ClearRenderer(CFakeBlurView v)
        {
            frameCount = 0;
            lastFpsTime = 0;
            
            view = v;
        }
        
        @Override
        public void onDrawFrame(GL10 gl)
        {
            long tmCur = System.currentTimeMillis();
            
            // The first frame starts the timing window.
            if (0 == lastFpsTime) lastFpsTime = tmCur;
            if (CFakeBlurView.onDrawFrame(view.nativeHandle, gl)) {
                view.requestRender();
            }

            //
            // 帧数计数器
            //
            ++frameCount;
            
            // When a window passes 1000 ms, the rate is computed and the count resets. For
            // example, 75 frames over 1250 ms gives 75 / 1.25 = 60.00.
            if ((lastFpsTime + 1000) < tmCur)
            {
                String.format("fps=%4.2f", frameCount / ( (tmCur - lastFpsTime)/1000.0f ));
                lastFpsTime = tmCur;
                
                frameCount = 0;
            }
        }
        
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            CFakeBlurView.onSurfaceChanged(view.nativeHandle, gl, width, height);
        }
        
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            CFakeBlurView.onSurfaceCreated(view.nativeHandle, gl, config);
        }
    }
    
    long	      nativeHandle;
    private int reserved;
    ClearRenderer renderer;
    
    public CFakeBlurView(Context context)
    {
        super(context);
        
        nativeHandle = 0;
        reserved = 0;
        renderer = null;
        
        initRenderer();
    }
    
    public CFakeBlurView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        nativeHandle = 0;
        reserved = 0;
        renderer = null;
        
        initRenderer();
    }
    
    protected static native long CreateNativeFakeBlurView();
    
    protected static native void DestroyNativeFakeBlurView(long nativeHandle);
    
    private void initRenderer()
    {
        // GLSurfaceView requires the client version to be set before setRenderer.
        setEGLContextClientVersion(2);
        
        // The handle is created before the renderer is installed, so every GL callback sees a
        // valid handle.
        nativeHandle = CreateNativeFakeBlurView();
        
        renderer = new ClearRenderer(this);
        setRenderer(renderer);
        
        // GLSurfaceView allows setRenderMode only after setRenderer.
        this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
    
    protected static native boolean onDrawFrame(long nativeHandle, GL10 gl);
    
    protected static native void onSurfaceChanged(long nativeHandle, GL10 gl, int width, int height);
    
    protected static native void onSurfaceCreated(long nativeHandle, GL10 gl, EGLConfig config);
    
    @Override
    protected void finalize()
    {
        // A zero handle means no native object was created, so there is nothing to destroy.
        if (0 != nativeHandle)
        {
            DestroyNativeFakeBlurView(nativeHandle);
        }
    }
    
    protected native void nSetImageBitmap(long nativeHandle, Bitmap bm);
    
    public void setImageBitmap(Bitmap bm)
    {
        nSetImageBitmap(nativeHandle, bm);
        
        this.requestRender();
    }
}
