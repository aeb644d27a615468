/*
 * Bridges a native equalizer, bass boost and virtualizer object through static native methods, and
 * copies its settings to and from a named preference store through CPreferenceManager.
 * LoadFromPreference pushes the stored values into the native object. SaveToPreference reads the
 * current values back, and writes each effect's keys only when the native side reports that effect
 * as supported.
 */
package com.evlavan.sound;

import android.content.ContextWrapper;
import android.support.annotation.Keep;

import com.evlavan.android.CPreferenceManager;

@Keep
public class SlesEqualizerSettings {
	private static final String TAG = "SlesEqualizerSettings";
	
	/**
	 * Every native method except nCreateNativeObject takes the handle of the native effects object
	 * as its first argument.
	 */
	public static native boolean nEnableEqualizer(long handle, boolean enable);
	public static native boolean nSetEqualizerBandLevel(long handle, int iBandIndex, int iLevel);
	public static native int nGetEqualizerBandLevel(long handle, int iBandIndex);
	public static native int nGetEqualizerPresetCount(long handle);
	public static native String nGetPresetName(long handle, int iPresetIndex);
	public static native int nGetEqualizerBandCount(long handle);
	public static native boolean nEnableBassBoost(long handle, boolean enable);
	public static native int nGetBassBoostStrength(long handle);
	public static native boolean nSetBassBoostStrength(long handle, int iStrength);
	public static native boolean nEnableVirtualizer(long handle, boolean enable);
	public static native int nGetVirtualizerStrength(long handle);
	public static native boolean nSetVirtualizerStrength(long handle, int iStrength);
	
	public static native boolean nIsEqualizerEnabled(long handle);
	public static native boolean nIsEqualizerSupport(long handle);
	public static native long nCreateNativeObject();
	public static native void nDeleteNativeObject(long handle);
	
	public static native boolean nIsBassBoostEnabled(long handle);
	public static native boolean nIsBassBoostSupport(long handle);
	public static native boolean nIsBassBoostStrengthSupport(long handle);
	public static native boolean nIsVirtualizerEnabled(long handle);
	public static native boolean nIsVirtualizerSupport(long handle);
	public static native boolean nIsVirtualizerStrengthSupport(long handle);
	public static native boolean nSetEqualizerUsePreset(long handle, int preset);
	public static native int nGetEqualizerCurrentPreset(long handle);
	public static native int nGetEqualizerMaxBandLevel(long handle);
	public static native int nGetEqualizerMinBandLevel(long handle);
	
	/**
	 * Strengths used when none has been stored.
	 */
	public static final int DEF_VALUE_BASSBOOST = 100;
	public static final int DEF_VALUE_VIRTUALZIER = 100;
	
	public static final String PREF_KEY_ENABLE_EQUALIZER = "enableEqualizerPref";
	public static final String PREF_KEY_ENABLE_BASSBOOST = "enableBassBoostPref";
	public static final String PREF_KEY_ENABLE_VIRTUALIZER = "enableVirtualizerPref";

	public static final String PREF_KEY_STRENGTH_BASSBOOST = "strengthBassBoostPref";
	public static final String PREF_KEY_STRENGTH_VIRTUALZIER = "strengthVirtualizerPref";
	
	public static final String PREF_KEY_EQ_CURRENTPRESET = "equalizerCurrentPresetPref";
	
	/**
	 * Band levels are stored one key per band, using this prefix plus the band index, so band 3
	 * uses "equalizerBandIndexPref3".
	 */
	public static final String PREF_KEY_EQ_BANDINDEX = "equalizerBandIndexPref";
	
	/**
	 * Applies the enable flag, band levels, preset, bass boost and virtualizer in that order.
	 * Native results are ignored and true is always returned.
	 */
	public static boolean LoadFromPreference(ContextWrapper contextWrapper, String pref, long nativeEqHandle) {
		CPreferenceManager pm = new CPreferenceManager(contextWrapper, pref);
		
		int numBands = nGetEqualizerBandCount(nativeEqHandle);
		int numPresets = nGetEqualizerPresetCount(nativeEqHandle);
		
		boolean isEqualizerEnabled = pm.getBoolean(PREF_KEY_ENABLE_EQUALIZER);
		nEnableEqualizer(nativeEqHandle, isEqualizerEnabled);
		for (int i = 0; i < numBands; i++) {
			// The band count comes from the native side, and a band with no stored level is set to
			// 0.
			nSetEqualizerBandLevel(nativeEqHandle, i, pm.getInt(PREF_KEY_EQ_BANDINDEX + i, 0));
		}
		
		// load preset
		int preset = pm.getInt(PREF_KEY_EQ_CURRENTPRESET, -1);
		// A stored index is applied only when it lies in 0..numPresets-1, so the -1 that means no
		// preset is skipped. With 5 presets, index 4 is applied and index 5 is not.
		if (preset >= 0 && preset < numPresets) {
			nSetEqualizerUsePreset(nativeEqHandle, preset);
		}
		
		// bass boost
		
		nEnableBassBoost(nativeEqHandle, pm.getBoolean(PREF_KEY_ENABLE_BASSBOOST));
		nSetBassBoostStrength(nativeEqHandle, pm.getInt(PREF_KEY_STRENGTH_BASSBOOST, DEF_VALUE_BASSBOOST));
		
		// virtualizer
		
		nEnableVirtualizer(nativeEqHandle, pm.getBoolean(PREF_KEY_ENABLE_VIRTUALIZER));
		nSetVirtualizerStrength(nativeEqHandle, pm.getInt(PREF_KEY_STRENGTH_VIRTUALZIER, DEF_VALUE_VIRTUALZIER));
		
		return true;
	}
	
	/**
	 * Effects reported as unsupported keep their earlier stored values. Always returns true.
	 */
	public static boolean SaveToPreference(ContextWrapper contextWrapper, String pref, long nativeEqHandle) {
		CPreferenceManager pm = new CPreferenceManager(contextWrapper, pref);
		
		if (nIsEqualizerSupport(nativeEqHandle)) {
			pm.putBoolean(PREF_KEY_ENABLE_EQUALIZER, nIsEqualizerEnabled(nativeEqHandle));
		
			int bandCount = nGetEqualizerBandCount(nativeEqHandle);
			for (int i = 0; i < bandCount; ++i) {
				pm.putInt(PREF_KEY_EQ_BANDINDEX + i, nGetEqualizerBandLevel(nativeEqHandle, i));
			}
			
			int preset = nGetEqualizerCurrentPreset(nativeEqHandle);
			// A current preset outside 0..count-1 is stored as -1, which LoadFromPreference then
			// skips.
			pm.putInt(PREF_KEY_EQ_CURRENTPRESET, ((preset < 0) || preset >= nGetEqualizerPresetCount(nativeEqHandle)) ? (-1) : (preset));
		}
		
		if (nIsBassBoostSupport(nativeEqHandle)) {
			pm.putBoolean(PREF_KEY_ENABLE_BASSBOOST, nIsBassBoostEnabled(nativeEqHandle));
			pm.putInt(PREF_KEY_STRENGTH_BASSBOOST, nGetBassBoostStrength(nativeEqHandle));
		}
			
		if (nIsVirtualizerSupport(nativeEqHandle)) {
			pm.putBoolean(PREF_KEY_ENABLE_VIRTUALIZER, nIsVirtualizerEnabled(nativeEqHandle));
			pm.putInt(PREF_KEY_STRENGTH_VIRTUALZIER, nGetVirtualizerStrength(nativeEqHandle));
		}
		
		return true;
	}
}
