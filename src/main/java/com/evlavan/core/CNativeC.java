package com.evlavan.core;

import android.support.annotation.Keep;

@Keep
public class CNativeC {
	/**
	 * Writes v0 and v1 into the native int32 array at ptr, starting at index.
	 */
	public static native boolean SetArrayValuesOfInt32(long ptr, int index, int v0, int v1);
}
