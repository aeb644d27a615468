/*
 * Holds public, mutable settings for drawing a progress indicator: the value range and current
 * value, colours as ARGB ints, and padding, offset and stroke width.
 */
package com.evlavan.android.view;

public class ProgressDrawParam {
    public int minValue = 0;
    public int offset = 0;

    public int trackColor = 0XA0808080;
    public int maxValue = 100;
    public int progressValue = 0;
    public int progressColor = 0XFF2B95BE;
    public int secondaryColor = 0XFF3AC9FF;
    public int padding = 0;
    public int textColor = 0XFF808080;
    public int borderColor = 0XFFA0A0A0;
    public int strokeWidth = 0;
}
