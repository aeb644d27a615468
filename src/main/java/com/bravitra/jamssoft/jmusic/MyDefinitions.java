/*
 * Holds the RGB_565 bitmap config as one shared constant.
 */
package com.bravitra.jamssoft.jmusic;

import android.graphics.Bitmap;

public class MyDefinitions {
    public static final Bitmap.Config rgb565Format = Bitmap.Config.RGB_565;
}
