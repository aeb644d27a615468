/*
 * Float helpers: clamp limits v to the range a..b, and lerp maps a parameter in -1..1 onto a..b,
 * so v=0 gives the midpoint.
 */
package com.evlavan.library;

public class CMath {
    public static float clamp(float a, float b, float v) {
        v = (v < a) ? a : v;
        v = (v > b) ? b : v;
        return v;
    }

    public static float lerp(float a, float b, float v) {
        // map v from -1..1 to 0..1 and clamp it
        float x = (v - (-1.0f)) / (1.0f - (-1.0f));
        x = clamp(0.0f, 1.0f, x);
        return (b - a) * x + a;
    }
}
