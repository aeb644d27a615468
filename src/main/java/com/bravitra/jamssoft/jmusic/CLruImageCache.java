/*
 * An LRU cache of reference-counted bitmaps that measures entries in bytes and drops its reference
 * to a bitmap whenever an entry is evicted, removed or replaced.
 */
package com.bravitra.jamssoft.jmusic;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.evlavan.graphics.CRefBitmap;

public class  CLruImageCache extends LruCache{
    public CLruImageCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected void entryRemoved (boolean evicted, Object key, Object oldValue, Object newValue)
    {
        // Keys and values are cast here, so only String keys and CRefBitmap values may be stored.
        String sKey = (String)key;
        CRefBitmap oldBmp = (CRefBitmap)oldValue;
        CRefBitmap newBmp = (CRefBitmap)newValue;
        super.entryRemoved(evicted, sKey, oldBmp, newBmp);
        if(oldBmp!=null)
        {
            oldBmp.release();
        }
    }

    @Override
    protected int sizeOf (Object key, Object value) {
        CRefBitmap refBmp = (CRefBitmap)value;
        // Size is in bytes, so maxSize is a byte budget; a 100x100 bitmap with 400 row bytes
        // counts 40000, and an entry without a bitmap counts 16.
        int totalByteSize = 16;
        if(refBmp!=null) {
            Bitmap bmp = refBmp.bitmap;
            if(bmp!=null) {
                if(bmp.getRowBytes()>0)
                {
                    totalByteSize = bmp.getHeight() * bmp.getRowBytes();
                }
                else
                {
                    totalByteSize = bmp.getWidth() * bmp.getHeight() * 4;
                }
            }
        }
        return totalByteSize;
    }
}
