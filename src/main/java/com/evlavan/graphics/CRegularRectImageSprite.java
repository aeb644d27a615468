/*
 * Holds a bitmap and recycles it when the garbage collector finalizes the object.
 */
package com.evlavan.graphics;

import android.graphics.Bitmap;

public class CRegularRectImageSprite {
    private Bitmap bitmap;

    @Override
    protected void finalize() {
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }
    }
}
