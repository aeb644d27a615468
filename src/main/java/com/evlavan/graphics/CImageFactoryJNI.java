/*
 * Static wrappers over native decoders that build a Bitmap from a byte array or a file path at a
 * requested size. The one-argument form passes 0 for both requested sides.
 */
package com.evlavan.graphics;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

@Keep
public class CImageFactoryJNI
{
	public static Bitmap DecodeByteArray(byte[] data)
	{
		return nDecodeByteArray(data, 0, 0);
	}

	public static Bitmap DecodeByteArray(byte[] data, int reqWidth, int reqHeight)
	{
		return nDecodeByteArray(data, reqWidth, reqHeight);
	}

	public static Bitmap DecodeFile(String filename,int reqWidth, int reqHeight)
	{
		return nDecodeFile(filename, reqWidth, reqHeight);
	}

	protected static native Bitmap nDecodeByteArray(byte[] data, int reqWidth, int reqHeight);
	protected static native Bitmap nDecodeFile(String filename, int reqWidth, int reqHeight); 
}
