/*
 * Loads images through native methods that return an int array, then builds a Bitmap from that
 * array. When the native call returns null, the loader returns null. A null config defaults to
 * ARGB_8888.
 */
package com.evlavan.graphics;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

@Keep
public class CJpegTurbo
{
	// data layout: [0]=width, [1]=height, followed by ARGB pixels
	protected static Bitmap CreateBitmap(int[] dem_argb_data,Bitmap.Config config)
	{
		if(config==null) config=Bitmap.Config.ARGB_8888;
		int width=dem_argb_data[0];
		// Offset 2 skips the two size values, and the stride equals the width, so rows are packed
		// with no gap. For example, a 3x2 image needs an array of 2 + 6 = 8 ints.
		return Bitmap.createBitmap(dem_argb_data, 2, width, width, dem_argb_data[1], config);
	}

	public static native int[] LoadDemAndPixelsFromFile(String filepath,int dstWidth, int dstHeight);
	public static native int[] LoadDemAndPixelsFromMemory(byte[] data,int dstWidth, int dstHeight);
	
	public static Bitmap LoadBitmapFromFile(String filepath,int bmpwidth, int bmpheight,Bitmap.Config config)
	{
		int[] dem_argb_data=LoadDemAndPixelsFromFile(filepath,bmpwidth,bmpheight);
		return dem_argb_data!=null ? CreateBitmap(dem_argb_data,config) : null;
	}
	
	public static Bitmap LoadBitmapFromMemory(byte[] data,int bmpwidth, int bmpheight,Bitmap.Config config)
	{
		int[] dem_argb_data=LoadDemAndPixelsFromMemory(data,bmpwidth,bmpheight);
		return dem_argb_data!=null ? CreateBitmap(dem_argb_data,config) : null;
	}
}
