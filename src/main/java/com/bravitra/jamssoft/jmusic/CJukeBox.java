/*
 * Holds the reason codes passed with play-status commands across the app, and a native lookup that
 * turns a reason code into display text.
 */
package com.bravitra.jamssoft.jmusic;

import android.support.annotation.Keep;

@Keep
public class CJukeBox {
    public static final int PLAYSTATUS_REASON_UNKNOWN   = 0;
    public static final int PLAYSTATUS_REASON_BY_USER   = 1;
    public static final int PLAYSTATUS_REASON_BY_BECOME_NOISY = 2;
    public static final int PLAYSTATUS_REASON_BY_CALL   = 3;
    public static final int PLAYSTATUS_REASON_BY_AUTONEXT = 4;
    public static final int PLAYSTATUS_REASON_MAX = PLAYSTATUS_REASON_BY_CALL;
    public static final int PLAYSTATUS_REASON_MIN = PLAYSTATUS_REASON_UNKNOWN;

    public static native String nGetPlayStatusText(int reason);

}
