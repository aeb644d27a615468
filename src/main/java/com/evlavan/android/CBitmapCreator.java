/*
 * Declares a public class with no fields or methods.
 */
package com.evlavan.android;

public class CBitmapCreator {
}
