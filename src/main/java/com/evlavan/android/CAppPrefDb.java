/*
 * Reads and writes integer and boolean preferences in pref.db under the application's files
 * directory through the native preference database. Each call opens a fresh native handle, makes
 * one load, save or increment, and destroys the handle in finally; on failure the error is logged,
 * getters return the supplied default and setters return false.
 */
package com.evlavan.android;

import android.app.Application;
import android.util.Log;

public class CAppPrefDb {
	/**
	 * Joined to the files directory by openDb to form the database path.
	 */
	public final String fileName = "pref.db";

	private Application application = null;

	public CAppPrefDb(Application app)
	{
		application = app;
	}

	/**
	 * The path is rebuilt on every call and nothing is cached, so each operation pays for opening
	 * the database; callers treat a returned 0 as failure.
	 */
	private long openDb()
	{
		String dbPath = String.format("%s/%s", application.getFilesDir().getAbsolutePath(), fileName);
		return CAndroidPrefDbJNI.CreateNewInstance(dbPath);
	}

	public final int getInt(String key, int defaultValue) {
		int value = defaultValue;

		long pref = 0;
		try {
			pref = openDb();
			if(pref == 0) throw new Exception("Can't create CAndroidPrefDb instance");
			value = CAndroidPrefDbJNI.LoadInt32(pref, key, value);
		} catch(Exception e) {
			Log.e("CAppPrefDb", "error"+e);
			e.printStackTrace();
		} finally {
			if(pref != 0)
				CAndroidPrefDbJNI.Destroy(pref);
		}

		return value;
	}

	public final boolean getBoolean(String key, boolean defValue) {
		boolean value = defValue;

		long pref = 0;
		try {
			pref = openDb();
			if(pref == 0) throw new Exception("Can't create CAndroidPrefDb instance");
			// Booleans are stored as int32: the default is passed as 1 or 0 and any non-zero
			// stored value reads as true, so a stored 5 gives true.
			value = CAndroidPrefDbJNI.LoadInt32(pref, key, value ? 1 : 0) != 0;
		} catch(Exception e) {
			Log.e("CAppPrefDb", "error"+e);
			e.printStackTrace();
		} finally {
			if(pref != 0)
				CAndroidPrefDbJNI.Destroy(pref);
		}

		return value;
	}

	public final boolean putInt(String key, int value) {
		boolean res = false;

		long pref = 0;
		try {
			pref = openDb();
			if(pref == 0) throw new Exception("Can't create CAndroidPrefDb instance");
			res = CAndroidPrefDbJNI.SaveInt32(pref, key, value);
		} catch(Exception e) {
			Log.e("CAppPrefDb", "error"+e);
			e.printStackTrace();
		} finally {
			if(pref != 0)
				CAndroidPrefDbJNI.Destroy(pref);
		}

		return res;
	}

	public final boolean increment(String key) {
		boolean res = false;

		long pref = 0;
		try {
			pref = openDb();
			if(pref == 0) throw new Exception("Can't create CAndroidPrefDb instance");
			// Adds 1 to the stored int32; the result is the native success flag, not the new
			// count.
			res = CAndroidPrefDbJNI.IncreaseInt32(pref, key, 1);
		} catch(Exception e) {
			Log.e("CAppPrefDb", "error"+e);
			e.printStackTrace();
		} finally {
			if(pref != 0)
				CAndroidPrefDbJNI.Destroy(pref);
		}

		return res;
	}
}
