package com.evlavan.collections;

import android.support.annotation.Keep;

@Keep
public class CPlayListManagerJNI {
	/**
	 * Appends files to the play list stored in dbPath, emptying it first when clearFirst is true.
	 */
	public static native int AppendItem2PlayList(String dbPath, String[] files, boolean clearFirst);
}
