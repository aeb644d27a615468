/*
 * Declares an empty public class with no fields or methods.
 */
package com.evlavan.android.gles;

public class RawResourceReader {
}
