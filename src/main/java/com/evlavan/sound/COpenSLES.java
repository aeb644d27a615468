/*
 * Reports the device's preferred audio output sample rate and frames-per-buffer. Each public
 * getter builds a PREFER_AUDIO_OUTPUT_VALUES and lets the Context overload fill it, reading
 * AudioManager properties on API 17 and later. The getter then returns one field, both fields as
 * an int array, or writes them into a native int array through CNativeC. Below API 17 the values
 * are 44100 Hz and 1024 frames. The SL_ constants give play-state codes and play-event bit flags.
 */
package com.evlavan.sound;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.Keep;

import com.evlavan.core.CNativeC;

import java.util.Locale;

@Keep
public class COpenSLES {
    public final static String TAG = "COpenSLES";

    public final static int SL_PLAYSTATE_UNKNOWN = 0;
    public final static int SL_PLAYSTATE_STOPPED = 1;
    public final static int SL_PLAYSTATE_PAUSED = 2;
    public final static int SL_PLAYSTATE_PLAYING = 3;

    /**
     * Each event is a distinct bit, so several can be ORed into one mask; for example,
     * HEADATEND|HEADATNEWPOS is 0x5.
     */
    public final static int SL_PLAYEVENT_HEADATEND = 0x1;
    public final static int SL_PLAYEVENT_HEADATMARKER = 0x2;
    public final static int SL_PLAYEVENT_HEADATNEWPOS = 0x4;
    public final static int SL_PLAYEVENT_HEADMOVING = 0x8;
    public final static int SL_PLAYEVENT_HEADSTALLED = 0x10;

    /**
     * Check provide-low-lantency-output is supported in this os-version.
     *
     * @param context
     */
    public static final boolean IsLowLantencySupport(Context context) {
        boolean result = false;
        // The feature is only checked from API 9; below that the method reports false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            result = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
        }

        return result;
    }

    public static int GetPreferOutputSampleRate(Context context) {
        COpenSLES.PREFER_AUDIO_OUTPUT_VALUES values = new PREFER_AUDIO_OUTPUT_VALUES();
        GetPreferOutputValues(context, values);

        return values.sampleRate;
    }

    public static int GetPreferOutputBufferSize(Context context) {
        COpenSLES.PREFER_AUDIO_OUTPUT_VALUES values = new PREFER_AUDIO_OUTPUT_VALUES();
        GetPreferOutputValues(context, values);

        return values.bufferSize;
    }

    /**
     * Passes sampleRate, then bufferSize, to the native int array at ptrIntArray with offset
     * argument 0. Returns false when the native setter returns false or throws.
     */
    public static boolean GetPreferOutputValues(Context context, long ptrIntArray) {
        boolean result = true;
        PREFER_AUDIO_OUTPUT_VALUES values = new PREFER_AUDIO_OUTPUT_VALUES();
        GetPreferOutputValues(context, values);

        try {
            if (!CNativeC.SetArrayValuesOfInt32(ptrIntArray, 0, values.sampleRate,
                    values.bufferSize)) {
                throw new Exception("set value samplerate failure");
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }


    /**
     * Fills sample-rate and buffer-size, falling back to 44100 and 1024.
     *
     * @return always true
     */
    public static boolean GetPreferOutputValues(Context context, PREFER_AUDIO_OUTPUT_VALUES values) {
        // Defaults, kept when a property is missing or non-positive, or when the API level is too
        // low to read the properties.
        int sampleRate = 44100;
        int bufferSize = 1024;

        try {
            IsLowLantencySupport(context);

            // Below API 17 this exception jumps straight to the catch block, so both defaults are
            // kept.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
                throw new Exception("Low api level");
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                AudioManager aman = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

                sampleRate = 44100; // 不太老的机子基本都是44.1KHz
                String szSampleRate = aman.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                if (szSampleRate != null){
                    // A non-numeric property makes parseInt throw and lands in the catch block. A
                    // zero or negative value is ignored, so "0" keeps 44100.
                    int temp = Integer.parseInt(szSampleRate);
                    if(temp > 0){
                        sampleRate = temp;
                    }
                }

                bufferSize = 1024;
                String szBufferSize = aman.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                if (szBufferSize != null) {
                    int temp = Integer.parseInt(szBufferSize);
                    if (temp > 0) {
                        bufferSize = temp;
                    }
                }
            }
        } catch (Exception e) {
            String szMessage = e.getMessage();
            // Only the buffer size is reset here. A sample rate already parsed before the failure
            // is kept; for example, "48000" followed by a bad buffer string gives 48000 and 1024.
            bufferSize = 1024;
        }

        String.format(
                Locale.getDefault(),
                "sample-rate=%d buffer-size=%d",
                sampleRate,
                bufferSize
        );

        // The caller's object is filled on every path, because the catch block does not return
        // early.
        values.sampleRate = sampleRate;
        values.bufferSize = bufferSize;

        return true;
    }

    /**
     * @return sample-rate and buffer-size
     */
    public static int[] GetPreferOutputValues(Context context) {
        COpenSLES.PREFER_AUDIO_OUTPUT_VALUES values = new PREFER_AUDIO_OUTPUT_VALUES();
        GetPreferOutputValues(context, values);
        // Index 0 holds the sample rate and index 1 the buffer size.
        int[] arrays = new int[2];
        arrays[0] = values.sampleRate;
        arrays[1] = values.bufferSize;

        return arrays;
    }

    /**
     * 设备下调用 GetPreferOutputValues 方法返回的信息。
     */
    public static class PREFER_AUDIO_OUTPUT_VALUES {
        public int sampleRate;

        public int bufferSize;
    }

}
