package com.evlavan.ext;

import android.support.annotation.Keep;

/**
 * Native music info database reached through its pointer.
 */
@Keep
public class CMusicInfoDbJNI {
	public static native long AddRef(long dbPtr);
	public static native void Release(long dbPtr);
	/**
	 * Returns a CSqlite3ResultSetJNI pointer.
	 */
	public static native long GetMusicList(long dbPtr, String filter, String search);
}
