/*
 * Loads default images from assets and lists the audio files that MediaStore knows about, along
 * with a native hash over part of a file name. LoadMusicFileList queries through LoadMusicData,
 * reads the DATA column of every row and closes the cursor itself.
 */
package com.bravitra.jamssoft.jmusic;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.annotation.Keep;
import android.util.Log;

import com.evlavan.android.CJAndroid;
import com.evlavan.graphics.CBitmap;

import java.io.IOException;
import java.util.LinkedList;

@Keep
public class CJMusicCommon {
	public static final String TAG = "CJMusicCommon";
	
	static public native long GetHashFromFileNamePart(String fileNamePart);
	
	/**
	 * Returns one bitmap per file under the asset folder "defimage", or null when listing or
	 * loading throws IOException. Images wider than a positive bestWidth are shrunk by
	 * CBitmap.ReduceSizeAtSquare and the originals are recycled. With bestWidth 512, a 1024-wide
	 * image is reduced and a 400-wide one is kept.
	 */
	static public Bitmap[] LoadDefaultBitmaps(Context context, int bestWidth) {
		Bitmap[] bitmaps = null;
		AssetManager manager = context.getAssets();
		
		String[] lists = null;
		try {
			lists = manager.list("defimage");
			bitmaps = new Bitmap[lists.length];

			for (int i=0; i<lists.length; i++) {
				Bitmap b = CJAndroid.LoadBitmapFromAsset(manager, String.format("defimage/%s", lists[i]));
				if (bestWidth > 0 && bestWidth < b.getWidth()) {
					Bitmap tmp = b;
					b = CBitmap.ReduceSizeAtSquare(b, bestWidth, 2, b.getConfig());
					tmp.recycle();
				}
				bitmaps[i] = b;
			}
		} catch (IOException e) {
			return null;
		}
		
		return bitmaps;
	}
	
	/**
	 * Returns an open cursor of audio rows ordered by MIME type, which the caller must close. It
	 * returns null when there is no resolver, when the query returns null, or when no rows match;
	 * an empty cursor is closed before returning.
	 */
	static public Cursor LoadMusicData(Context context) {
		Cursor result = null;
		ContentResolver res = context.getContentResolver();
		if (null == res) {
			return result;
		} 
		
		// get all music data
		String selection = "mime_type LIKE '%audio/%' OR mime_type = 'application/ogg'";

		result = res.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				new String[]{MediaStore.Audio.Media.DATA, 
					MediaStore.Audio.Media.TITLE, 
					MediaStore.Audio.Media.MIME_TYPE,
					MediaStore.Audio.Media.DISPLAY_NAME,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.MIME_TYPE}, 
				selection, null,
				MediaStore.Audio.Media.MIME_TYPE);    

		if (null == result || 0 >= result.getCount()) {
			if (null != result) result.close();
			return null;
		}

		new StringBuilder()
			.append("total music file count=").append(result.getCount());
		
		return result;
	}
	
	/**
	 * Returns the file paths collected before any failure. Errors are logged and produce an empty
	 * array, never null.
	 */
	static public String[] LoadMusicFileList(Context context) {
		Cursor c = null;
		
		LinkedList<String> list = new LinkedList<String>();
		
		try {
			c = LoadMusicData(context);
			
			if (null == c) {
				throw new Exception("failure load music files");
			} else if (c.getCount() <= 0) {
				throw new Exception("no music file found");
			}
			
			new StringBuilder()
				.append("total music file count=").append(c.getCount());
			
			while (c.moveToNext()) {
				list.add(c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)));
			}
		} catch (Exception e) {
			Log.e(TAG, String.format("%s", e.getMessage()));
		} finally {
			if (null != c) {
				c.close();
			}
		}
		
        return list.toArray(new String[0]);
	}
}
