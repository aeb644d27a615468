/*
 * Subclasses the platform DisplayMetrics without adding or overriding members.
 */
package com.evlavan.android;

import android.util.DisplayMetrics;

public class CDisplayMetrics extends DisplayMetrics {
}
