package com.evlavan.library.alg;

import java.util.List;

/**
 * The Class SplineInterpolator. Performs Hermite cubic spline interpolation.
 */
public class SplineInterpolator {

    /**
     * The control points.
     */
    private final List<Float> xValues;

    /**
     * The value of the control points.
     */
    private final List<Float> yValues;

    /**
     * The coefficients used for computing the spline.
     */
    private final float[] tangents;

    /**
     * Instantiates a new spline interpolator.
     *
     * @param x the control points
     * @param y the value of the control points
     * @param m the coefficients used for computing the spline
     */
    private SplineInterpolator(List<Float> x, List<Float> y, float[] m) {
        // The lists are kept by reference; changing them afterwards leaves tangents computed from
        // the old values.
        this.xValues = x;
        this.yValues = y;
        this.tangents = m;
    }

    /**
     * Creates a new {@link SplineInterpolator} instance.
     *
     * @param x the x values
     * @param y the corresponding y values
     * @return the spline interpolator
     * @throws IllegalArgumentException if the length of the arrays do not match,
     *                                  the length of the given arrays is smaller than 2
     *                                  or the x values are not strictly increasing.
     */
    public static SplineInterpolator create(List<Float> x, List<Float> y) {
        // Each secant needs a pair of points, so at least two are required, and x and y must pair
        // up one to one.
        if (x.size() != y.size() || x.size() < 2) {
            throw new IllegalArgumentException("There must be at least two control "
                    + "points and the arrays must be of equal length.");
        }
        final int n = x.size();
        // d holds the n-1 segment slopes, m one tangent per control point.
        float[] d = new float[n - 1];
        float[] m = new float[n];

        // Compute slopes of secant lines between successive points.
        for (int i = 0; i < n - 1; i++) {
            float h = x.get(i + 1) - x.get(i);
            // Also rejects duplicate x values, which would divide by zero below.
            if (h <= 0f) {
                throw new IllegalArgumentException("The control points must all "
                        + "have strictly increasing X values.");
            }
            d[i] = (y.get(i + 1) - y.get(i)) / h;
        }

        // Initialize the tangents as the average of the secants.
        m[0] = d[0];
        for (int i = 1; i < n - 1; i++) {
            m[i] = (d[i - 1] + d[i]) * 0.5f;
        }
        // End tangents copy their single adjacent secant; with n=2 both tangents equal d[0].
        m[n - 1] = d[n - 2];

        // Update the tangents to preserve monotonicity.
        for (int i = 0; i < n - 1; i++) {
            // Zero tangents at both ends keep a flat segment flat, with no overshoot.
            if (d[i] == 0f) { // successive Y values are equal
                m[i] = 0f;
                m[i + 1] = 0f;
            } else {
                float a = m[i] / d[i];
                float b = m[i + 1] / d[i];
                // m[i+1] changed here is read as m[i] on the next pass, so this loop must run left
                // to right.
                float h = (float) Math.hypot(a, b);
                // When hypot(a, b) exceeds 9, both ratios are scaled so their hypot becomes 3.
                // E.g. a=b=9: h is about 12.73, t about 0.236, and each ratio becomes about 2.12.
                if (h > 9f) {
                    float t = 3f / h;
                    m[i] = t * a * d[i];
                    m[i + 1] = t * b * d[i];
                }
            }
        }
        return new SplineInterpolator(x, y, m);
    }

    /**
     * Interpolate.
     *
     * @param x the x value
     * @return the interpolated y value
     */
    public final float interpolate(float x) {
        // Handle the boundary cases.
        final int n = xValues.size();
        // NaN input returns NaN.
        if(Float.isNaN(x)){
            return x;
        }else if (x <= xValues.get(0)) {
            return yValues.get(0);
        } else if (x >= xValues.get(n - 1)) {
            return yValues.get(n - 1);
        }

        // Find the index 'i' of the last point with smaller X.
        // We know this will be within the spline due to the boundary tests.
        int i = 0;
        // Linear scan, O(n) per call; it stops before n-1 because x is below the last x. An exact
        // hit on an interior x returns that y directly.
        while (x >= xValues.get(i + 1)) {
            i += 1;
            if (x == xValues.get(i)) {
                return yValues.get(i);
            }
        }

        // Perform cubic Hermite spline interpolation.
        float h = xValues.get(i + 1) - xValues.get(i);
        // t runs from 0 to 1 across the segment. The Hermite form below gives y[i] at t=0 and
        // y[i+1] at t=1, with tangents scaled by h.
        float t = (x - xValues.get(i)) / h;
        return (yValues.get(i) * (1f + 2f * t) + h * tangents[i] * t) * (1f - t)
                * (1f - t) + (yValues.get(i + 1) * (3f - 2f * t) + h
                * tangents[i + 1] * (t - 1f)) * t * t;
    }

    /**
     * Returns a {@link String} representation of this {@code SplineInterpolator} object.
     *
     * @return a {@code String} representation of this {@code SplineInterpolator} object.
     */
    @Override
    public String toString() {
        // Format is [(x, y: tangent), ...]; e.g. points (0,1) and (2,2) give [(0.0, 1.0: 0.5),
        // (2.0, 2.0: 0.5)].
        final StringBuilder str = new StringBuilder();
        final int n = xValues.size();
        str.append("[");
        for (int i = 0; i < n; i++) {
            if (i != 0) {
                str.append(", ");
            }
            str.append("(").append(xValues.get(i));
            str.append(", ").append(yValues.get(i));
            str.append(": ").append(tangents[i]).append(")");
        }
        str.append("]");
        return str.toString();
    }
}
