/*
 * Binds native preference-database functions: a handle is created from a database file path,
 * passed as a long to typed save, load and increment calls, and released with Destroy. Methods
 * prefixed with s take a path instead of a handle; the two float ones written in Java open a
 * handle, make one call and destroy it in finally, reporting failure as false or the default
 * value.
 */
package com.evlavan.android;

import android.support.annotation.Keep;
import android.util.Log;

@Keep
public class CAndroidPrefDbJNI {
	public static final String TAG = "CAndroidPrefDbJNI";
	/**
	 * The callers here treat a returned 0 as failure and never pass it to Destroy.
	 */
	public static native long CreateNewInstance(String dbPath);
	public static native boolean SaveText(long pref, String key, String value);
	public static native boolean sSaveText(String dbPath, String key, String value);
	public static native String LoadText(long pref, String key, String defValue);
	public static native String sLoadText(String dbPath, String key, String defValue);

	public static native boolean SaveInt32(long pref, String key, int value);
	public static native boolean IncreaseInt32(long pref, String key, int step);
	public static native int LoadInt32(long pref, String key, int defValue);

	public static native boolean SaveDouble(long pref, String key, double value);
	public static native double LoadDouble(long pref, String key, double defValue);

	public static native boolean SaveFloat(long pref, String key, float value);
	public static native float LoadFloat(long pref, String key, float defValue);

	public static boolean sSaveFloat(String dbPath, String key, float value)
	{
		boolean res = true;

		long pref = 0;
		try {
			pref = CreateNewInstance(dbPath);
			// A zero handle is turned into an exception so the catch block logs it and the method
			// returns false.
			if(pref == 0) throw new Exception("Can't create CAndroidPrefDb instance");
			if(!SaveFloat(pref, key, value))
				throw new Exception(String.format("Saving float value %e failure", value));
		} catch(Exception e) {
			Log.e(TAG, "error"+e);
			e.printStackTrace();
			res = false;
		} finally {
			// The handle is freed whether the save succeeded, failed or threw; 0 is skipped
			// because nothing was created.
			if(pref != 0)
				Destroy(pref);
		}

		return res;
	}

	public static float sLoadFloat(String dbPath, String key, float defValue)
	{
		float value = defValue;

		long pref = 0;
		try {
			pref = CreateNewInstance(dbPath);
			if(pref == 0) throw new Exception("Can't create CAndroidPrefDb instance");
			// defValue is handed to the native load and is also what is returned when creation
			// fails or anything throws.
			value = LoadFloat(pref, key, value);
		} catch(Exception e) {
			Log.e(TAG, "error"+e);
			e.printStackTrace();
		} finally {
			if(pref != 0)
				Destroy(pref);
		}

		return value;
	}

	public static native boolean SaveFloatArray(long pref, String key, float[] values);
	public static native float[] LoadFloatArray(long pref, String key);
	public static native boolean sSaveFloatArray(String dbPath, String key, float[] values);
	public static native float[] sLoadFloatArray(String dbPath, String key);

	public static native void ResetToDefault(long pref);
	/**
	 * Releases a handle from CreateNewInstance; the Java wrappers call it once for each non-zero
	 * handle they open.
	 */
	public static native void Destroy(long pref);

}
