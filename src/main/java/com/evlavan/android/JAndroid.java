/*
 * Holds an enum of activity lifecycle states, starting with UNKNOWN.
 */
package com.evlavan.android;

public class JAndroid {
    public enum ACTIVITY_STATE {
        UNKNOWN,
        CREATED,
        DESTROYED,
        RESUMED,
        PAUSED
    };
}
