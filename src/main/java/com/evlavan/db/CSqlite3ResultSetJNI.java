package com.evlavan.db;

import android.support.annotation.Keep;

import com.evlavan.collections.CHashMapStringString;

/**
 * Native sqlite3 result set reached through its pointer.
 */
@Keep
public class CSqlite3ResultSetJNI {
	public static native int GetRowCount(long resultSetPtr);
	public static native void GetMap(long resultSetPtr, CHashMapStringString map, int row);
	public static native String GetText(long resultSetPtr, int row, String column);
	public static native void Destory(long resultSetPtr);
}
