/*
 * Maps hash strings to CRefBitmap objects and holds one reference for each stored entry. Adding
 * keys the bitmap by CBitmap.GetBitmapHash and releases any entry it replaces. Clearing removes
 * and releases every entry, and finalization runs the clear. All map access is synchronized on the
 * pool.
 */
package com.evlavan.graphics;

import android.support.v4.util.ArrayMap;

public class CJBitmapPool
{
	public static String TAG="CJBitmapPool";
	ArrayMap<String, CRefBitmap> refBitmaps=new ArrayMap<String, CRefBitmap>();

	public final String addBitmap(CRefBitmap refbitmap)
	{
		String strKey=CBitmap.GetBitmapHash(refbitmap.bitmap);
		// Re-adding an object already stored under its key leaves its count unchanged: a count of
		// 2 goes to 3 here, and the release of the replaced entry, which is the same object,
		// brings it back to 2.
		refbitmap.addRef();
		
		synchronized(this)
		{
			// The entry this one replaces gives back the reference the pool took for it.
			CRefBitmap replaced=refBitmaps.put(strKey, refbitmap);
			if(replaced!=null) replaced.release();
		}
		
		return strKey;
	}

	/**
	 * Returns the stored object without adding a reference, or null for an unknown key.
	 */
	public final CRefBitmap getBitmap(String bitmapID)
	{
		synchronized(this)
		{
			return refBitmaps.get(bitmapID);
		}
	}
	
	
	public final void clear()
	{
		synchronized(this)
		{
			// The keys are copied to an array first so that entries can be removed while looping.
			for(Object key : refBitmaps.keySet().toArray())
			{
				CRefBitmap refbitmap=refBitmaps.remove(key);
				if(refbitmap==null)
				{
					throw new RuntimeException("map data integrity error");
				}
				refbitmap.release();
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		clear();
		super.finalize();
		
	}

}
