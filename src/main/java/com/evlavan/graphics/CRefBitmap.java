/*
 * Reference-counted holder of a Bitmap. The factories wrap a decoded or given bitmap with a count
 * of 1. addRef and release change the count under the object's own lock, and when release brings
 * the count to 0 the field is cleared and the bitmap is recycled. Finalization logs an error if
 * the count is not zero. CJBitmapPool keeps one reference for each entry it stores.
 */
package com.evlavan.graphics;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evlavan.android.CJAndroid;

public class CRefBitmap 
{
	private static Object LOCK=new Object();
	private static int counter=0;
	
	public 	   int refCount;
	public Bitmap bitmap;

	/**
	 * Starts with a count of 0 and no bitmap.
	 */
	protected CRefBitmap()
	{
		refCount=0;
		bitmap=null;
	}

	private CRefBitmap(Bitmap bitmap)
	{
		// A null bitmap is rejected, so every object built by the factories starts with a live
		// bitmap and a count of 1.
		if(bitmap==null) throw new IllegalArgumentException("CRefBitmap ctor passing numm bitmap");
		refCount=1;
		this.bitmap=bitmap;
	}
	
	public static CRefBitmap loadFromAsset(AssetManager assetManager,String assetPath,int maxSize)
	{
		Bitmap bitmap=CJAndroid.LoadBitmapFromAsset(assetManager, assetPath, maxSize);
		if(bitmap==null) return null;
		else return new CRefBitmap(bitmap);
	}

	public static CRefBitmap wrap(Bitmap bitmap)
	{
		return new CRefBitmap(bitmap);
	}

	/**
	 * A zero for either requested side decodes at full size. Negative sides go to
	 * decodeFileAproxSize, which throws IllegalArgumentException. Returns null when decoding
	 * fails.
	 */
	public static CRefBitmap loadFromFile(String filepath,int reqWidth, int reqHeight)
	{
		Bitmap bitmap;
		
		if(reqWidth==0 || reqHeight==0)
		{
			bitmap=BitmapFactory.decodeFile(filepath);
		}
		else
		{
			bitmap=CBitmap.decodeFileAproxSize(filepath, reqWidth, reqHeight);
		}
		if(bitmap==null) return null;
		else return new CRefBitmap(bitmap);
	}

	public final void addRef()
	{
		synchronized(this)
		{
			refCount++;
		}
	}

	/**
	 * Returns the new count. Example: a count of 1 drops to 0, the bitmap is detached and
	 * recycled, and 0 is returned. A further call returns -1 and recycles nothing, because the
	 * field is already null.
	 */
	public final int release()
	{
		Bitmap releaseBitmap=null;
		int count;
		synchronized(this)
		{
			refCount--;
			count=refCount;
			if(count==0)
			{
				releaseBitmap=bitmap;
				bitmap=null;
			}
		}
		// Recycling happens after the lock is released, and it is skipped if the bitmap was
		// already recycled elsewhere.
		if(releaseBitmap!=null && releaseBitmap.isRecycled()==false)
		{
			releaseBitmap.recycle();
		}
		return count;
	}

	@Override
	protected void finalize() throws Throwable 
	{
		synchronized(this)
		{
			if(bitmap!=null) bitmap.isRecycled();	
		}
		
		// A positive count here means some holder never released its reference, so the bitmap was
		// never recycled through release.
		if(refCount > 0)
		{
			Log.e("CRefBitmap","finalized but refcount is not ZERO["+refCount+"] bitmap is not finalized");
			if(bitmap!=null)
			{
				if(bitmap.isRecycled()==false) Log.e("CRefBitmap",String.format("lived bitmap dem = %dx%d",bitmap.getWidth(),bitmap.getHeight()));
				else Log.e("CRefBitmap","recycled??????????????");
			}
			else Log.e("CRefBitmap","mBitmap is null??????????????");
		}
		else if(refCount < 0)
		{
			Log.e("CRefBitmap","finalized but refcount is not ZERO["+refCount+"] bitmap is not finalized");
		}
		super.finalize();
	}
}
