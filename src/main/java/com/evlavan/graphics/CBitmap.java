/*
 * Provides static helpers that decode images at a reduced size, scale bitmaps and change their
 * config, apply color filters, flip them, hash their pixels through a native method, and write
 * them to files. Decoding takes two passes. A bounds-only pass fills in the image size, a
 * power-of-two inSampleSize is chosen from that size, and a second pass decodes the pixels. Exact
 * fitting then goes through Resize, and config conversion goes through SetConfig. Resize,
 * SetConfig and Reconfigure return the very same Bitmap when nothing has to change, so check
 * whether the result is the input before recycling the input.
 */
package com.evlavan.graphics;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Keep;
import android.util.Log;

import com.evlavan.library.CFile;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@Keep
@SuppressLint("NewApi")
public class CBitmap 
{
	public static final String TAG="CBitmap";
	private Bitmap mBitmap=null;

	/**
	 * Implemented natively and takes the ARGB pixels in row-major order, so the native library
	 * must be loaded before the first hash, or the call fails with UnsatisfiedLinkError.
	 */
	protected static native String nGetBitmapHash(int width,int height,int[] pixels);

	/**
	 * Decodes at the largest power-of-two reduction that keeps both sides at least the requested
	 * size, so the result is usually larger than requested, never smaller unless the source is.
	 * Both requested sides must be positive, or IllegalArgumentException is thrown.
	 */
	public static Bitmap decodeFileAproxSize(String pathName, int reqWidth, int reqHeight)
	{
		if(reqWidth<=0 || reqHeight<=0) throw new IllegalArgumentException("");

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // The bounds-only pass fills outWidth and outHeight without allocating pixels, and that
	    // size is what the sample size is computed from.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(pathName, options);

	    //	calculate adjusted sample size
	    options.inSampleSize=CalculateApproxInSampleSize(reqWidth, reqHeight, options.outWidth, options.outHeight);
	    //	DecodeResult
	    options.inJustDecodeBounds = false;
	    options.inDither=true;
	    return BitmapFactory.decodeFile(pathName, options);
	}

	public static Bitmap decodeByteArray(byte[] data, BitmapFactory.Options opts)
	{
		// The assert runs only when assertions are enabled; otherwise a null array fails at
		// data.length with NullPointerException.
		assert(data!=null);
		return decodeByteArray(data, 0, data.length,opts);
	}

    public static Bitmap decodeByteArray(byte[] data, int offset,int len, BitmapFactory.Options opts)
    {
    	assert(data!=null);
    	return BitmapFactory.decodeByteArray(data, offset, len, opts);
    }

	/**
	 * Picks a power-of-two sample size that keeps both sides at least twice the limits before
	 * halving again. Example: 1600x900 with a limit of 400x400 halves once to 800x450, stops
	 * because 450 < 800, and decodes with inSampleSize 2.
	 */
	public static Bitmap decodeByteArrayApproxSquare(byte[] data, int maxWidth, int maxHeight)
	{
		assert(data!=null);
		
	    // First decode with inJustDecodeBounds=true to check dimensions
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    decodeByteArray(data, 0, data.length, options);

	    Bitmap bitmap=null;
	    // Negative bounds mean no size could be read, and the method then returns null without a
	    // full decode.
	    if(options.outWidth < 0 || options.outHeight<0)
	    {
	    	
	    }
	    else
	    {
	    	int nsrcW=options.outWidth;
	    	int nsrcH=options.outHeight;
	    	int insampleSize=1;
	    	while(true)
	    	{
		    	// On either side of each version check the result is the same for these
		    	// non-negative sizes, because doubling equals a left shift by one and halving
		    	// equals a right shift by one.
		    	if(nsrcW < maxWidth*2 || nsrcH < maxHeight*2) break;
		    	else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) insampleSize*=2;
		    	else insampleSize<<=1;
		    	
		    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) nsrcW/=2;
		    	else nsrcW>>=1;
		    	
		    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) nsrcH/=2;
		    	else nsrcH>>=1;
	    	}
		    options.inJustDecodeBounds = false;
		    options.inDither=true;
		    options.inSampleSize=insampleSize ;
		    bitmap = decodeByteArray(data, 0, data.length, options);
	    }
	    return bitmap;
	}

	/**
	 * Maps integer codes to configs: 1 gives ALPHA_8, 3 gives RGB_565, and any other value gives
	 * ARGB_8888.
	 */
	public static Bitmap decodeByteArrayAtSquareSizeInsideFit(byte[] data, int maxpx, int config)
	{
		Bitmap.Config bc;
		switch(config)
		{
		case 1: bc=Bitmap.Config.ALPHA_8;	break;
		case 3: bc=Bitmap.Config.RGB_565;	break;
		default:bc=Bitmap.Config.ARGB_8888;
		}
		return decodeByteArrayAtSquareSizeInsideFit(data, maxpx, bc);
	}

	/**
	 * Returns null when decoding fails. Otherwise the image is scaled so its longer side equals
	 * maxpx with the aspect ratio kept, then converted to the given config.
	 */
	public static Bitmap decodeByteArrayAtSquareSizeInsideFit(byte[] data, int maxpx, Bitmap.Config config)
	{
	    Bitmap bitmapExt=null;
	    
	    Bitmap bitmap=decodeByteArrayApproxSquare(data, maxpx, maxpx);
	    if(bitmap != null)
	    {
	    	// Only images with a side over 100 are fitted, and fitting can enlarge as well as
	    	// shrink. Example: 150x100 with maxpx 400 has ratio 1.5 and becomes 400x266. Example:
	    	// 800x450 has ratio about 1.78 and becomes 400x225.
	    	if(bitmap.getWidth()>100 || bitmap.getHeight()>100)
	    	{
	    		float fRatio=(float)bitmap.getWidth()/bitmap.getHeight();
	    		int fitw, fith;
	    		if(fRatio>=1.0f)
	    		{
	    			fitw=maxpx;
	    			fith=(int)((float)maxpx/fRatio);
	    		}
	    		else
	    		{
	    			fitw=(int)((float)maxpx*fRatio);
	    			fith=maxpx;
	    		}
	    		bitmapExt=CBitmap.Resize(bitmap, fitw, fith);
	    	}
	    	else bitmapExt=bitmap;
	    	
	    	bitmapExt=CBitmap.SetConfig(bitmapExt, config);
	    }
	    
	    return bitmapExt;
	}

	/**
	 * Returns the input unchanged when the config already matches; otherwise returns a mutable
	 * copy from Bitmap.copy, which can be null if the copy fails. The source is left as it is.
	 */
	public static Bitmap SetConfig(Bitmap bitmap, Bitmap.Config config)
	{
		if(bitmap.getConfig()!=config)
		{
			bitmap=bitmap.copy(config,true);
			if(bitmap==null)
			{
				
			}
		}
		return bitmap;
	}

	public CBitmap()
	{
	}

	public static String GetBitmapHash(Bitmap bitmap)
	{
		// A null bitmap is hashed as a 0x0 image with a null pixel array. Otherwise all w*h pixels
		// are read with a stride of w into one int array.
		if(bitmap==null) return GetBitmapHash(0,0,null);
		else
		{
			int w=bitmap.getWidth();
			int h=bitmap.getHeight();
			int pixels[] = new int[w*h];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			return GetBitmapHash(bitmap.getWidth(),bitmap.getHeight(),pixels);
		}
		
	}

	public static String GetBitmapHash(int width,int height,int[] pixels)
	{
		return nGetBitmapHash(width,height,pixels);
	}

	/**
	 * Draws the original through a zero-saturation color matrix onto a new transparent bitmap of
	 * the same size and config; the original is not modified.
	 */
	public static Bitmap toGrayScale(Bitmap bmpOriginal)
	{        
	    assert(bmpOriginal!=null);
	    assert(bmpOriginal.getWidth()>0 && bmpOriginal.getHeight()>0);

	    Bitmap bmpGrayscale = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), bmpOriginal.getConfig());
	    bmpGrayscale.eraseColor(Color.TRANSPARENT);
	    
	    Canvas c = new Canvas(bmpGrayscale);
	    Paint paint = new Paint();
	    ColorMatrix cm = new ColorMatrix();
	    cm.setSaturation(0);
	    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
	    paint.setColorFilter(f);
	    c.drawBitmap(bmpOriginal, 0, 0, paint);
	    return bmpGrayscale;
	}

	/**
	 * Multiplies each channel by its factor through ColorMatrix.setScale. For example, factors 1,
	 * 1, 1, 0.5 keep the colors and halve the alpha.
	 */
	public static Bitmap SetColorScale(Bitmap bitmap, float r, float g, float b, float a)
	{        
	    assert(bitmap!=null);
	    assert(bitmap.getWidth()>0 && bitmap.getHeight()>0);
	    
	    Bitmap bitmapcolored = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
	    bitmapcolored.eraseColor(Color.TRANSPARENT);
	    
	    Canvas c = new Canvas(bitmapcolored);
	    Paint paint = new Paint();
	    ColorMatrix cm = new ColorMatrix();
	    cm.setScale(r, g, b, a);
	    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
	    paint.setColorFilter(f);
	    c.drawBitmap(bitmap, 0, 0, paint);
	    return bitmapcolored;
	}

	/**
	 * Rules for CalculateSizeAtSquare; any other value makes it return null.
	 */
	public static final int RESIZE_TYPE_SAMEORBELOW=1;
	public static final int RESIZE_TYPE_APPROX=2;

	/**
	 * Returns a centered rectangle inside dw x dh that has the aspect ratio of ow x oh, trimming
	 * either top and bottom or left and right. Example: a 1000x1000 area and a 400x200 source have
	 * ratios 1 and 2, so top = (1000 - 500) / 2 = 250 and the result is (0, 250, 1000, 750). Equal
	 * ratios return the whole area.
	 */
	public static Rect CalculateDimensionScaleType_CenterCrop(int dw,int dh,int ow, int oh)
	{
		int left=0, top=0, right=dw, bottom=dh;
		float dr, or;
		
		or=(float)ow/(float)oh;
		dr=(float)dw/(float)dh;
		
		if(or!=dr)
		{
			if(dr<or)
			{
				top=(int)(((float)dh - (float)dw/or) / 2);
				bottom=dh-top;
				String.format("srcR < dstR s[%dx%d] d[%dx%d] [%4d,%4d,%4d,%4d]", dw,dh,ow,oh, left, top, right, bottom);
			}
			else
			{
				left=(int)(((float)dw - or*(float)dh) / 2);
				right=dw-left;
				String.format("srcR > dstR s[%dx%d] d[%dx%d] [%4d,%4d,%4d,%4d]", dw,dh,ow,oh, left, top, right, bottom);
			}
		}
		
		return new Rect(left,top,right,bottom);
	}

	/**
	 * Returns null when srcH is not positive or the rule is unknown, and returns the source size
	 * when both sides already fit. Otherwise each overlong side in turn is clamped to maxpx and
	 * the other side is recomputed from the ratio until both sides fit; both rules take the same
	 * steps. Example: 3000x2000 with maxpx 1000 gives 1000x666, and 500x2000 gives 250x1000.
	 */
	public static Rect CalculateSizeAtSquare(int maxpx, int srcW, int srcH, int resizeRule)
	{
		if(srcH <=0 ) return null;
		
    	if(srcW <=maxpx && srcH <=maxpx)
    	{
    		return new Rect(0,0,srcW,srcH);
    	}
    	else
    	{
    		float fRatio=(float)srcW/(float)srcH;
    		
    	    switch(resizeRule)
    	    {
        	    case RESIZE_TYPE_SAMEORBELOW:
        	    	while(true)
        	    	{
        	    		if(srcW>maxpx)
        	    		{
        	    			srcW=maxpx;
        	    			srcH=(int)((float)srcW/fRatio);
        	    		}
        	    		else if(srcH>maxpx)
        	    		{
        	    			srcH=maxpx;
        	    			srcW=(int)((float)srcH*fRatio);
        	    		}
        	    		else break;
        	    	}
        	    	break;
        	    case RESIZE_TYPE_APPROX:
        	    	while(true)
        	    	{
        	    		if(srcW>maxpx)
        	    		{
        	    			srcW=maxpx;
        	    			srcH=(int)((float)srcW/fRatio);
        	    		}
        	    		else if(srcH>maxpx)
        	    		{
        	    			srcH=maxpx;
        	    			srcW=(int)((float)srcH*fRatio);
        	    		}
        	    		else break;
        	    	}
        	    	break;
        	    default:
        	    	return null;
    	    }
    		
    		return new Rect(0,0,srcW,srcH);
    	}
		
	}

	/**
	 * Returns null for a null source or an unusable size. The rect has left and top at 0, so right
	 * and bottom are the target width and height for a filtered scale.
	 */
	public static Bitmap ReduceSizeAtSquare(Bitmap srcbitmap,int maxpx, int resizeRule)
	{
		Bitmap scaledBitmap=null;
		if(srcbitmap!=null)
		{
			Rect rect=CalculateSizeAtSquare(maxpx,srcbitmap.getWidth(),srcbitmap.getHeight(),resizeRule);
			if(rect!=null) scaledBitmap=Bitmap.createScaledBitmap(srcbitmap, rect.right, rect.bottom, true);
		}
		return scaledBitmap;
	}

	/**
	 * On KITKAT and later the scaled bitmap is converted to the requested config. Below KITKAT it
	 * is always copied as RGB_565, whatever config is requested.
	 */
	public static Bitmap ReduceSizeAtSquare(Bitmap srcbitmap, int maxpx, int resizeRule, Bitmap.Config config)
	{
		Bitmap scaledBitmap=null;
		if(srcbitmap!=null)
		{
			Rect rect=CalculateSizeAtSquare(maxpx,srcbitmap.getWidth(),srcbitmap.getHeight(),resizeRule);
			if(rect!=null)
			{
				scaledBitmap=Bitmap.createScaledBitmap(srcbitmap, rect.right, rect.bottom, true);

				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)	scaledBitmap=SetConfig(scaledBitmap, config);
				else scaledBitmap=scaledBitmap.copy(Bitmap.Config.RGB_565, true);
			}
		}
		return scaledBitmap;
	}

	/**
	 * Returns the input itself when the size already matches; otherwise returns a new filtered
	 * copy, and the source is not recycled.
	 */
	public static Bitmap Resize(Bitmap bitmap, int neww, int newh)
	{
		if(neww==bitmap.getWidth() && newh==bitmap.getHeight()) return bitmap;
		else return Bitmap.createScaledBitmap(bitmap, neww, newh, true);
	}
	/**
	 * Returns the input when config and size already match. Below KITKAT the conversion runs on
	 * the smaller of the two sizes. Example: 100x100 to 200x200 has a target area of 40000, larger
	 * than 10000, so the image is converted first and enlarged after; a shrink is resized first.
	 */
	public static Bitmap Reconfigure(Bitmap bitmap, int neww, int newh, Bitmap.Config config)
	{
		if(bitmap.getConfig()==config && bitmap.getWidth()==neww && bitmap.getHeight()==newh)
		{
			return bitmap;
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			bitmap=SetConfig(Resize(bitmap, neww, newh), config);
		}
		else if(neww * newh > bitmap.getWidth()*bitmap.getHeight())
		{
			bitmap=SetConfig(bitmap, config);
			bitmap=Resize(bitmap, neww, newh);
		}
		else
		{
			bitmap=Resize(bitmap, neww, newh);
			bitmap=SetConfig(bitmap, config);
		}
		return bitmap;
	}

	/**
	 * A null config keeps the source config. Without antiAlias the source is drawn with a null
	 * Paint, so no filtering or dithering is applied.
	 */
	public static Bitmap CopyBitmap(Bitmap bitmap, Bitmap.Config config, boolean antiAlias)
	{
		if(config==null) config=bitmap.getConfig();
		
		Paint paint=null;
		if(antiAlias==true) paint = new Paint(Paint.FILTER_BITMAP_FLAG 
				| Paint.DITHER_FLAG
				| Paint.ANTI_ALIAS_FLAG);

		// Always produces a new bitmap of the source size. Drawing onto it converts the pixels
		// when the config differs from the source.
		Bitmap copiedbitmap= Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
		Canvas cv=new Canvas(copiedbitmap);
		cv.drawBitmap(bitmap, 0, 0, paint);
		return copiedbitmap;
	}

	public static Bitmap Flip(Bitmap bitmap)
	{
		if(bitmap==null) return null;

		Matrix matrix = new Matrix();
		// A y scale of -1 flips the image top to bottom into a new bitmap; a null input gives
		// null.
		matrix.preScale(1.0f, -1.0f);
		
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static Bitmap Mirror(Bitmap bitmap)
	{
		if(bitmap==null) return null;

		Matrix matrix = new Matrix();
		// An x scale of -1 mirrors the image left to right into a new bitmap; a null input gives
		// null.
		matrix.preScale(-1.0f, 1.0f);
		
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Halves both sides and doubles the sample size while both sides are still at least twice the
	 * request, so the result is a power of two and at least 1. Example: 4000x3000 with 1000x1000
	 * requested gives 2000x1500 after one step, 1500 < 2000 stops the loop, and the result is 2.
	 */
	public static int CalculateApproxInSampleSize(int reqWidth, int reqHeight, int srcWidth, int srcHeight)
	{
	    // Raw height and width of image
	    int height = srcHeight;
	    int width = srcWidth;
	    int inSampleSize = 1;

	    // Halve while both sides stay at least twice the requested size
	    while( width  >= reqWidth*2 && 
	    	   height >= reqHeight*2)
	    {
	    	width  >>= 1;
	    	height >>= 1;
	    	inSampleSize <<= 1;
	    }
	    
	    return inSampleSize;
	}
	
	/**
	 * Returns {width, height} from a bounds-only decode, or null when either side is not positive,
	 * as happens when the file cannot be read as an image.
	 */
	public static int[] GetImageSize(String pathName)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);
		if(options.outWidth > 0  && options.outHeight > 0)
		{
			int dim[] = new int[2];
			dim[0]=options.outWidth;
			dim[1]=options.outHeight;
			return dim;
		}
		else return null;
    }
	
	public static int[] GetImageSize(byte[] data, int offset,int length)
    {
		// A null or empty array returns null at once; offset and length are passed unchanged to
		// the decoder.
		if(data!=null && data.length > 0)
		{
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    decodeByteArray(data, offset, length, options);
			if(options.outWidth > 0  && options.outHeight > 0)
			{
				int dim[] = new int[2];
				dim[0]=options.outWidth;
				dim[1]=options.outHeight;
				return dim;
			}
		}
		return null;
    }
	
	
	/**
	 * Writes a JPEG at the given quality whose longer side is at most maxpixel. Example: 4000x3000
	 * with maxpixel 1000 is sample-decoded at 2000x1500, then scaled by 1000/2000 = 0.5 to
	 * 1000x750. Returns false when the size cannot be read or the decode fails.
	 */
	public static boolean ReduceImageSizeInSquareFromFileToFile(String imagePath, String outputImagePath, int maxpixel, int quality)
	{
		boolean bRet=false;
		int dim[]=GetImageSize(imagePath);
		if(dim!=null)
		{
			if(dim[0]>maxpixel || dim[1]>maxpixel)
			{
				BitmapFactory.Options ops=new BitmapFactory.Options();
				ops.inSampleSize=CalculateApproxInSampleSize(maxpixel,maxpixel,dim[0],dim[1]);
				Bitmap  bitmap   = BitmapFactory.decodeFile(imagePath,ops);
				if(bitmap!=null)
				{
					if(bitmap.getWidth()>maxpixel ||bitmap.getHeight()>maxpixel)
					{
						float fScale;
						if(bitmap.getWidth()>bitmap.getHeight())
							fScale=(float)maxpixel / (float)bitmap.getWidth();
						else
							fScale=(float)maxpixel / (float)bitmap.getHeight();
						bitmap=Resize(bitmap, (int)((float)bitmap.getWidth()*fScale), (int)((float)bitmap.getHeight()*fScale));
					}
					bRet=CBitmap.writeToFile(bitmap, outputImagePath, Bitmap.CompressFormat.JPEG, quality);
				}
				
				// The bitmap that was written is recycled before returning, freeing its pixel
				// memory at once.
				if(bitmap!=null) bitmap.recycle();
			}
			else
			{
				// An image already within the limit is neither decoded nor re-encoded; the result
				// comes from CFile.copyFile with the two paths.
				bRet=CFile.copyFile(outputImagePath, imagePath);
			}
		}
		return bRet;
	}
	
	/**
	 * Maps integer codes to formats: 0 gives JPEG, 2 gives WEBP, and any other value gives PNG.
	 */
	public static boolean writeToFile(Bitmap bitmap, String filename, int type, int quality)
	{
		Bitmap.CompressFormat cf;
		
		switch(type)
		{
		case 0:  cf=Bitmap.CompressFormat.JPEG; break;
		case 2:  cf=Bitmap.CompressFormat.WEBP; break;
		default: cf=Bitmap.CompressFormat.PNG ; break;
		}
		return writeToFile(bitmap,filename,cf,quality);
	}
	
	/**
	 * Returns true when the stream opens and closes without an exception. PNG, being lossless,
	 * ignores the quality value.
	 */
	public static boolean writeToFile(Bitmap bitmap,String filename, Bitmap.CompressFormat type,int quality)
	{
		boolean bRet=false;
		
		try
        {
            FileOutputStream out = new FileOutputStream(filename);
    		bitmap.compress(type, quality, out);
            out.close();
            
            bRet=true;
        }
        catch (FileNotFoundException e)
        {
        	Log.e("FileNotFoundException", e.getMessage());
        }
        catch (IOException e)
        {
        	Log.e("IOException", e.getMessage());
        }
		return bRet;
	}
	
}
