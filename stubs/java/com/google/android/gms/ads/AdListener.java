// A plain stand-in for the ad service (no network): reports events raised locally.
package com.google.android.gms.ads;

/**
 * The lettered callbacks follow the named ones in alphabetical order: a() closed, b() left the
 * application, c() loaded, d() opened. Each named callback calls its letter unless overridden.
 */
public class AdListener {
	public AdListener() {
	}

	public void a() {
	}

	public void b() {
	}

	public void c() {
	}

	public void d() {
	}

	public void onAdClosed() {
		a();
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
		b();
	}

	public void onAdLoaded() {
		c();
	}

	public void onAdOpened() {
		d();
	}
}
