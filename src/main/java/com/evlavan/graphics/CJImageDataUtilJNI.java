/*
 * Declares one native method that takes two long handles, an SVG string and a fill count, and
 * returns a boolean.
 */
package com.evlavan.graphics;

import android.support.annotation.Keep;

@Keep
public class CJImageDataUtilJNI
{
	public static native boolean MakeRect(long src, long dst, String svg, int randomFillCount);
}
