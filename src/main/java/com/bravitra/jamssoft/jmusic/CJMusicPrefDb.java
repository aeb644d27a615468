/*
 * Extends CAppPrefDb to read the headset maximum volume preference, defaulting to the stream
 * maximum from CMyVisOverlay.
 */
package com.bravitra.jamssoft.jmusic;

import android.app.Application;

import com.evlavan.android.CAppPrefDb;

public class CJMusicPrefDb extends CAppPrefDb {
	private Application application = null; 
	
	public CJMusicPrefDb(Application application) {
		super(application);
		this.application = application;
	}
	
	public final int getMaxVolOnHeadset() {
		return this.getInt("max_vol_on_headset", CMyVisOverlay.GetMaxStreamVolume(this.application));
	}
}
