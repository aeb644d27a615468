// A plain stand-in for the ad service (no network): the one banner size the app asks for.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize a = new AdSize();
}
