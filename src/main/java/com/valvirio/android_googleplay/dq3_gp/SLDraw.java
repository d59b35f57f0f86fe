/*
 * Holds one static SLPaint shared by all drawing code; init turns on anti-aliasing and resets the
 * paint to black with a stroke width of 1.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLDraw {
	public static SLPaint paint;

	static {
		paint = new SLPaint();
	}

	public static void init() {
		paint.getPaint().setAntiAlias(true);
		setColor(0, 0, 0);
		setStrokeWidth(1);
	}

	public static void setStrokeWidth(float width) {
		paint.setStrokeWidth(width);
	}

	public static void setColor(int r, int g, int b) {
		paint.setColorRgb(r, g, b);
	}
}
