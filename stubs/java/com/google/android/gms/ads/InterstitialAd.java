// A plain stand-in for the ad service (no network): every load succeeds, showing opens and closes.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	/**
	 * Load state; a() answers whether an ad is loaded and not yet shown.
	 */
	public static class State {
		private boolean loaded;

		public boolean a() {
			return loaded;
		}
	}

	public final State a = new State();
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Loads the ad.
	 */
	public void a(AdRequest request) {
		a.loaded = true;
		if (listener != null)
			listener.onAdLoaded();
	}

	/**
	 * Shows the loaded ad once.
	 */
	public void a() {
		if (!a.loaded)
			return;
		a.loaded = false;
		if (listener != null) {
			listener.onAdOpened();
			listener.onAdClosed();
		}
	}
}
