// A stand-in for Android's media provider (authority "media"): answers MediaStore.Audio queries with the audio files found under a folder.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
	private static final String[] COLUMNS = {"_id", "_data", "_display_name", "title", "mime_type", "artist", "album"};
	private static final Map<String, String> AUDIO_TYPES = new HashMap<>();
	static {
		AUDIO_TYPES.put("mp3", "audio/mpeg");
		AUDIO_TYPES.put("wav", "audio/x-wav");
		AUDIO_TYPES.put("ogg", "application/ogg");
		AUDIO_TYPES.put("flac", "audio/flac");
		AUDIO_TYPES.put("m4a", "audio/mp4");
		AUDIO_TYPES.put("aac", "audio/aac");
	}

	private final File root;

	public MediaStoreProvider(File root) {
		this.root = root;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * One row per audio file (by its extension, as the media scanner files it) under the folder,
	 * with the projected columns, ordered by the sort order's column. Every row is audio, so the
	 * selection holds for all of them. Tags are not read: artist and album are null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<Object[]> rows = new ArrayList<>();
		collect(root, rows);
		int col = sortOrder == null ? -1 : Arrays.asList(COLUMNS).indexOf(sortOrder.trim().split(" ")[0]);
		if (col >= 0)
			rows.sort(Comparator.comparing(r -> String.valueOf(r[col])));
		String[] names = projection == null ? COLUMNS : projection;
		MatrixCursor cursor = new MatrixCursor(names);
		for (Object[] row : rows) {
			Object[] values = new Object[names.length];
			for (int i = 0; i < names.length; i++) {
				int k = Arrays.asList(COLUMNS).indexOf(names[i]);
				values[i] = k < 0 ? null : row[k];
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	private void collect(File dir, List<Object[]> rows) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			String type = dot < 0 ? null : AUDIO_TYPES.get(name.substring(dot + 1).toLowerCase());
			if (f.isDirectory())
				collect(f, rows);
			else if (type != null)
				rows.add(new Object[]{rows.size() + 1, f.getAbsolutePath(), name, name.substring(0, dot), type, null, null});
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
