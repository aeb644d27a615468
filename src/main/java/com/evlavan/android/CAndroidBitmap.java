/*
 * Decodes encoded image bytes into a Bitmap downsampled toward a requested size. It first reads
 * only the bounds through GetImageSizeContent, fills a zero width or height from the source aspect
 * ratio, picks a power-of-two sample size, then decodes; a result whose Config is null is redrawn
 * into an ARGB_8888 copy by FixConfigNull and the original is recycled.
 */
package com.evlavan.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.annotation.Keep;
import android.util.Log;

@Keep
public class CAndroidBitmap {
	public final static String TAG = "CAndroidBitmap";

	public static Bitmap DecodeImageToBitmapContent(byte[] contentBytes, int selectWidth, int selectHeight)
	{
		Bitmap bmp = null;

		BitmapFactory.Options opt = new BitmapFactory.Options();
		int[] size = GetImageSizeContent(contentBytes);
		// Bytes with no readable bounds or MIME type return null before any full decode is
		// attempted.
		if(size == null) return null;

		// With both sizes zero the target equals the source, so the halving loop stops at once and
		// the scale stays 1.
		if( selectWidth == 0 && selectHeight == 0 ) {
			selectWidth = size[0];
			selectHeight = size[1];
		} else if(selectWidth == 0) {
			// For example, a 1000x800 source asked for at height 200 gives ratio 1.25 and width
			// 250; a result below 1 is raised to 1.
			float ratio = (float)size[0] / (float)size[1];
			selectWidth = (int)(ratio * (float)selectHeight);

			if(selectWidth <= 0)
				selectWidth = 1;
		} else if(selectHeight == 0) {
			float ratio = (float)size[0] / (float)size[1];
			// For example, a 1000x800 source asked for at width 200 gives height 200 / 1.25 = 160,
			// raised to 1 if it rounds down to 0.
			selectHeight = (int)((float)selectWidth / ratio);

			if(selectHeight <= 0)
				selectHeight = 1;
		}

		// find the largest sample size that keeps the image at least the requested size
		int srcWidth = size[0];
		int srcHeight = size[1];
		int scale = 1;
		while(true) {
			if(srcWidth < selectWidth*2 || srcHeight < selectHeight*2)
				break;
			srcWidth >>= 1;
			srcHeight >>= 1;
			scale <<= 1;
		}
		// For example, a 1000x800 source asked for at 200x200 halves twice, giving 4 (250x200).
		if(scale <= 0) scale = 1;

		opt.inSampleSize = scale;
		opt.inDither = true;

		bmp = BitmapFactory.decodeByteArray(contentBytes, 0, contentBytes.length, opt);

		// getConfig returns null for pixel formats with no public Config, so such a bitmap is
		// copied into a configured one.
		if(bmp != null && bmp.getConfig() == null) {
			Bitmap tmpBmp = FixConfigNull(bmp, Bitmap.Config.ARGB_8888);
			// The original is recycled only after its pixels have been drawn into the copy.
			bmp.recycle();
			bmp = tmpBmp;

			Log.e(TAG, "bmp.config = "+bmp.getConfig());
		}

		return bmp;
	}

	public static Bitmap FixConfigNull(Bitmap bmp, Bitmap.Config conf)
	{
		if(bmp == null) throw new IllegalArgumentException("bmp can not be null");
		if(bmp.getWidth() <= 0 || bmp.getHeight() <= 0) throw new IllegalArgumentException("bmp demension error");
		if(conf == null) throw new IllegalArgumentException("config error");
		// Bitmaps that already have a Config are rejected, so this is only a fallback for the null
		// case.
		if(bmp.getConfig() != null) throw new IllegalArgumentException("bitmap has Config value");

		Bitmap result = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), conf);
		Canvas canvas = new Canvas(result);
		// Drawing at the origin with no Paint copies the pixels one to one into the same-sized
		// target.
		canvas.drawBitmap(bmp, 0.0f, 0.0f, null);

		return result;
	}

	public static int[] GetImageSizeContent(byte[] contentBytes)
	{
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;

		BitmapFactory.decodeByteArray(contentBytes, 0, contentBytes.length, opt);
		int[] size = null;
		// A non-null MIME type is also required, so bytes the decoder does not recognise give null
		// rather than a zero size.
		if(opt.outWidth > 0 && opt.outHeight > 0 && opt.outMimeType != null)
			size = new int[]{opt.outWidth, opt.outHeight};

		return size;
	}

	public static void Recycle(Bitmap bitmap)
	{
		// Null or already-recycled bitmaps are skipped, so repeated calls are harmless.
		if(bitmap==null || bitmap.isRecycled())
			return;

		bitmap.recycle();
	}

}
