/*
 * Static native entry points that create a native image object, either empty, from a Bitmap, or
 * from width, height and pixels, and return it as a long handle. Destroy and
 * CreateBitmapFromNative take that handle.
 */
package com.evlavan.graphics;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

@Keep
public class CJImageDataJNI
{
	public static native long CreateNativeObject();
	
	public static native long CreateNativeObjectFromBitmap(Bitmap bitmap);

	public static native long CreateNativeObjectFromParam(int width, int height,int[] pixel);

	public static native void Destroy(long handle);
	
	public static native Bitmap CreateBitmapFromNative(long handle);
}
