/*
 * Static float math helpers: degree-based sine and cosine, the angle of a 2D direction normalized
 * to [0, 2π) or in degrees, vector dot product and length, and the mapped corners of a centred
 * rectangle. Every angle conversion uses 3.141592 rather than Math.PI, so results differ slightly
 * from the library constant.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

import android.graphics.Matrix;

final class SLMath {
	/* ==== Public Methods ==== */
	public static float sinDeg(float degrees) {
		float radians = degrees * 3.141592F / 180.0F;
		return (float) Math.sin(radians);
	}

	/* ==== Public Methods ==== */
	public static float atan2Normalized(float y, float x) {
		float result = 0.0F;
		// On the y axis the angle is π/2 for positive y and 3π/2 for negative y; (0, 0) gives 0.
		if (x == 0.0F) {
			if (y == 0.0F) {
				return 0.0F;
			} else {
				return y > 0.0F ? 1.570796F : 4.712388F;
			}
		} else {
			// atan covers only -π/2 to π/2, so left-half directions get π added and negatives wrap
			// by 2π; e.g. (y 1, x -1) gives 2.356 and (y -1, x 1) gives -0.785 + 6.283 = 5.498.
			float angle = (float) Math.atan(y / x);
			if (x < 0.0F) {
				angle += 3.141592F;
			}
			if (angle < 0.0F) {
				result = angle + 6.283184F;
			} else if (angle >= 6.283184F) {
				result = angle - 6.283184F;
			} else {
				result = angle;
			}
		}
		return result;
	}

	/* ==== Public Methods ==== */
	public static float length(SLVec2 v) {
		return (float) Math.sqrt(dot(v, v));
	}

	/* ==== Public Methods ==== */
	public static float dot(SLVec2 a, SLVec2 b) {
		return b.x * a.x + b.y * a.y;
	}

	/* ==== Public Methods ==== */
	public static final int absInt(int n) {
		return Math.abs(n);
	}

	/* ==== Public Methods ==== */
	public static final int minInt(int a, int b) {
		return Math.min(a, b);
	}

	/* ==== Public Methods ==== */
	public static SLVec2[] transformCorners(SLVec2 size, Matrix matrix) {
		SLVec2[] corners = new SLVec2[] { new SLVec2(0.0F, 0.0F),
				new SLVec2(0.0F, 0.0F), new SLVec2(0.0F, 0.0F),
				new SLVec2(0.0F, 0.0F) };
		float halfWidth = size.x / 2.0F;
		float halfHeight = size.y / 2.0F;
		// Corners run (-w/2, -h/2), (-w/2, h/2), (w/2, h/2), (w/2, -h/2) around the origin, e.g.
		// size 10 x 4 gives (-5, -2), (-5, 2), (5, 2), (5, -2) before mapping.
		float[] verts = { -halfWidth, -halfHeight, -halfWidth, halfHeight,
				halfWidth, halfHeight, halfWidth, -halfHeight };
		// mapPoints transforms the array in place.
		matrix.mapPoints(verts);
		for (int i = 0; i < 4; i++) {
			int idx = i * 2;
			corners[i].set(verts[idx], verts[idx + 1]);
		}
		return corners;
	}

	/* ==== Public Methods ==== */
	public static float cosDeg(float degrees) {
		float radians = degrees * 3.141592F / 180.0F;
		return (float) Math.cos(radians);
	}

	/* ==== Public Methods ==== */
	public static float atan2Degrees(float y, float x) {
		float angle = atan2Normalized(y, x);
		return angle * 180.0F / 3.141592F;
	}

	/* ==== Public Methods ==== */
	public static final boolean isZero(SLVec2 v) {
		if (v.x == 0.0f && v.y == 0.0f) {
			return true;
		}
		return false;
	}

	/* ==== Public Methods ==== */
	public static final float absFloat(float n) {
		return Math.abs(n);
	}

	/* ==== Public Methods ==== */
	public static final float minFloat(float a, float b) {
		return Math.min(a, b);
	}

	/* ==== Public Methods ==== */
	public static final float maxFloat(float a, float b) {
		return Math.max(a, b);
	}
}
