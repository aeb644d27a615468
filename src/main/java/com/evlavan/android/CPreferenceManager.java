/*
 * Reads and writes typed values in one named SharedPreferences file opened in private mode. The
 * string accessors are static and build a short-lived manager for each call. The int and boolean
 * accessors use an instance bound to one context and file name. Every call reopens the file by
 * name. Writes go through commit, which saves synchronously and reports whether the value was
 * stored.
 */
package com.evlavan.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

/**
 * Wraps one SharedPreferences file, opened with MODE_PRIVATE.
 */
public class CPreferenceManager
{
    private ContextWrapper contextWrapper;
    private String fileName;

    public CPreferenceManager(final ContextWrapper _contextWrapper, final String _fileName)
    {
        this.contextWrapper = _contextWrapper;
        this.fileName = _fileName;
    }

    /**
     * Returns _default when the key is absent from the file.
     */
    public static String getString(final ContextWrapper _contextWrapper, final String _fileName, final String _strID, final String _default)
    {
        final CPreferenceManager manager = new CPreferenceManager(_contextWrapper, _fileName);
        final String fileName = manager.fileName;
        final String ret = manager.contextWrapper.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(_strID, _default);
        String.format("getString( file[%s], key[%s], def[%s] ) => %s", fileName, _strID, _default, ret);

        return ret;
    }

    /**
     * Returns the commit result: true only if the new value was written to storage.
     */
    public static boolean putString(final ContextWrapper _contextWrapper, final String _fileName, final String _strID, final String _value)
    {
        final CPreferenceManager l_mgr = new CPreferenceManager(_contextWrapper, _fileName);
        final String fileName = l_mgr.fileName;
        final SharedPreferences.Editor editor = l_mgr.contextWrapper.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        editor.putString(_strID, _value);
        final boolean ret = editor.commit();

        String.format("modifyString( file[%s], key[%s], v[%s] ) %s", fileName, _strID, _value, ret ? "success" : "failure");
        return ret;
    }

    /**
     * Returns _default when the key is absent; a key stored under another type makes
     * SharedPreferences throw ClassCastException.
     */
    public final int getInt(final String _strID, final int _default)
    {
        SharedPreferences settings = null;
        int ret = -1;

        final String fileName = this.fileName;
        settings = this.contextWrapper.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        ret = settings.getInt(_strID, _default);
        String.format("getInt( file[%s], key[%s], def[%d] ) => %d", fileName, _strID, _default, ret);

        return ret;
    }

    /**
     * A missing key reads as false, so an absent key and a stored false cannot be told apart.
     */
    public final boolean getBoolean(final String _strID)
    {
        SharedPreferences settings = null;

        final String fileName = this.fileName;
        settings = this.contextWrapper.getSharedPreferences(fileName, Context.MODE_PRIVATE);

        return settings.getBoolean(_strID, false);
    }

    /**
     * Like putString, the returned flag is the commit result, false when the write did not reach
     * storage.
     */
    public final boolean putBoolean(final String _strID, final boolean _value)
    {
        final String fileName = this.fileName;
        final SharedPreferences.Editor editor = this.contextWrapper.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(_strID, _value);
        final boolean ret = editor.commit();
        String.format("modifyBoolean( file[%s], key[%s], v[%s] ) %s", fileName, _strID, _value, ret ? "success" : "failure");

        return ret;
    }

    public final boolean putInt(final String _strID, final int _value)
    {
        final String fileName = this.fileName;
        final SharedPreferences.Editor editor = this.contextWrapper.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        editor.putInt(_strID, _value);
        final boolean ret = editor.commit();
        String.format("modifyInt( file[%s], key[%s], v[%d] ) %s", fileName, _strID, _value, ret ? "success" : "failure");

        return ret;
    }
}
