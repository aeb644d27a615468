/*
 * Checks whether an asset path can be opened through the activity's AssetManager, returning true
 * only when open succeeds and logging the reason otherwise; the stream is opened purely as a probe
 * and is closed before returning.
 */
package com.evlavan.android;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class CAndroidAssets {
	public static boolean hasAsset(Activity act, String assetPath)
	{
		boolean result = false;
		InputStream inp = null;
		AssetManager asm = act.getAssets();

		try {
			if(assetPath == null) throw new Exception("invalid argument(null)");
			if(asm == null) throw new Exception("load asset manager failure");

			inp = asm.open(assetPath, AssetManager.ACCESS_UNKNOWN);
			if(inp == null) throw new Exception("asset not found : "+assetPath);

			result = true;
		} catch(IOException e) {
			CJAndroid.LOGE("%s / not found[read failure:%s]", e.getMessage(), assetPath);
		} catch(Exception e) {
			Log.e("CAndroidAssets", e.getMessage());
		}

		// The close sits after the try so a stream that was opened is released on every path;
		// errors from close are ignored.
		if(inp != null)
			try { inp.close();
			} catch(IOException e) { }

		return result;
	}

}
