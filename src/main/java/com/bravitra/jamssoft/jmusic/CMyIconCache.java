/*
 * Wraps an LRU cache of reference-counted bitmaps keyed by string, sized to an eighth of the
 * maximum heap and measured in kilobytes; entries leaving the cache drop their bitmap reference.
 */
package com.bravitra.jamssoft.jmusic;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.evlavan.graphics.CRefBitmap;

public class CMyIconCache {
    static class CRefBitmapLruCache extends LruCache<String,CRefBitmap> {

        protected CRefBitmapLruCache() {
            // An eighth of the maximum heap, in kilobytes as sizeOf counts.
            super( (int)( Runtime.getRuntime().maxMemory() / 1024 / 8 ) );
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, CRefBitmap oldValue, CRefBitmap newValue) {
            oldValue.release();
            super.entryRemoved(evicted, key, oldValue, newValue);
        }

        @Override
        protected int sizeOf(String key, CRefBitmap value) {
            Bitmap bmp;
            int totalKBSize = 1;

            if(value!=null)
            {
                bmp = value.bitmap;
                if(bmp!=null)
                {
                    // Truncates to whole kilobytes: 400 row bytes by 100 rows is 40000 bytes,
                    // counted as 39; a value without a bitmap counts 1.
                    totalKBSize = ( int )( (float) bmp.getRowBytes()*bmp.getHeight()/1024.0f );
                }
            }
            return totalKBSize;
        }

    }
}
