/*
 * Holds a list of CRefBitmap entries. When it is finalized while entries remain, it logs an error
 * with their count, holding the object's lock while it does so.
 */
package com.evlavan.graphics;

import android.util.Log;

import java.util.LinkedList;

public class CJBitmapCollector
{
	LinkedList<CRefBitmap> bitmaps=new LinkedList<CRefBitmap>();

	@Override
	protected void finalize() throws Throwable 
	{
		synchronized(this)
		{
			if(bitmaps.size()>0)
			{
				Log.e("CJBitmapCollector","finalized remained item = "+bitmaps.size());
				Object[] arr=bitmaps.toArray();
		        for(Object o : arr) 
			    {
		        	int refcount=((CRefBitmap)o).refCount;
			    }
			}
		}
		super.finalize();
		
	}
	
	
}
