// A plain stand-in for the ad service (no network): reports events raised locally.
package com.google.android.gms.ads;

public class AdListener {
	public AdListener() {
	}

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
