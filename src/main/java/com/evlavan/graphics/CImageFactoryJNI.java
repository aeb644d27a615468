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

	public static Bitmap DecodeByteArray(byte[] data, int offset, int length)
	{
		return nDecodeByteArray(data, offset, length);
	}

	public static Bitmap DecodeFile(String filename,int flags, int reqmaxlength)
	{
		return nDecodeFile(filename, flags, reqmaxlength);
	}

	protected static native Bitmap nDecodeByteArray(byte[] data, int offset, int length);
	protected static native Bitmap nDecodeFile(String filename, int reqWidth, int reqHeight); 
}
