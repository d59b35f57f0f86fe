/*
 * Static helpers: thin wrappers over Math, trig in degrees using 3.141592 as pi, an arctangent
 * that returns radians in [0, 2π), 2D dot product and length, and mapping a rectangle centered on
 * the origin through an android.graphics.Matrix.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.graphics.Matrix;

public final class SLMath {
    public final static float absFloat(float f) {
        return Math.abs(f);
    }

    public final static int absInt(int a) {
        return Math.abs(a);
    }

    public final static float minFloat(float a, float b) {
        return Math.min(a, b);
    }

    public final static int minInt(int a, int b) {
        return Math.min(a, b);
    }

    public final static float maxFloat(float a, float b) {
        return Math.max(a, b);
    }

    public final static int maxInt(int a, int b) {
        return Math.max(a, b);
    }

    /**
     * The argument order is low, high, value: clamp(0, 10, 15) is 10.
     */
    public final static float clamp(float low, float high, float f) {
        return minFloat(high, maxFloat(low, f));
    }

    public final static boolean isZero(SLVec2 v) {
        return v.x == 0 && v.y == 0;
    }

    public static float sinRad(float rad) {
        return (float) Math.sin(rad);
    }

    public static float sinDeg(float degree) {
        return (float) Math.sin(3.141592f * degree / 180.0f);
    }

    public static float cosRad(float rad) {
        return (float) Math.cos(rad);
    }

    public static float cosDeg(float degree) {
        return (float) Math.cos(3.141592f * degree / 180.0f);
    }

    /**
     * Returns the angle of the vector (b, a) in radians within [0, 2π). For example, a = 1 and b =
     * -1 give atan(-1) + 3.141592 ≈ 2.356.
     */
    public static float atan2Deg(float a, float b) {
        float ang = 0;
        // On the vertical axis the result is π/2 for positive a and 3π/2 for negative a; a = b = 0
        // gives 0.
        if (b == 0) {
            if (a != 0) {
                ang = a > 0 ? 1.570796f : 4.712388f;
            }
        } else {
            ang = (float) Math.atan(a / b);
            if (b < 0) {
                ang += 3.141592f;
            }
            if (ang < 0) {
                ang += 6.283184f;
            } else if (ang >= 6.283184f) {
                ang -= 6.283184f;
            }
        }
        return ang;
    }

    /**
     * Converts that angle to degrees, giving a value in [0, 360).
     */
    public static float angleDegrees(float a, float b) {
        float ang = atan2Deg(a, b);
        return ang * 180.0f / 3.141592f;
    }

    public static float dot(SLVec2 self, SLVec2 other) {
        return other.x * self.x + other.y * self.y;
    }

    public static float length(SLVec2 v) {
        return (float) Math.sqrt(SLMath.dot(v, v));
    }

    public static SLVec2[] transformCorners(SLVec2 size, Matrix matrix){
        SLVec2[] corners = {
            new SLVec2(0.0f, 0.0f), new SLVec2(0.0f, 0.0f), new SLVec2(0.0f, 0.0f), new SLVec2(0.0f, 0.0f),
        };
        
        float hw = size.x / 2;
        float hh = size.y / 2;
        
        // The corners go in the order top-left, bottom-left, bottom-right, top-right, centered on
        // the origin; mapPoints transforms them in place.
        float[] pts = {
            -hw, -hh,
            -hw,  hh,
             hw,  hh,
             hw, -hh,
        };

        matrix.mapPoints(pts);
        
        int i, j;
        for (i = 0; i < 4; i++) {
            j = i * 2;
            corners[i].set(pts[j], pts[j+1]);
        }
        
        return corners;
    }
    
}
