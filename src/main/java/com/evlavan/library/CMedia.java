/*
 * Declares a class that holds only a log tag built from its simple name.
 */
package com.evlavan.library;

public class CMedia {
    private static final String TAG = CMedia.class.getSimpleName();
}
