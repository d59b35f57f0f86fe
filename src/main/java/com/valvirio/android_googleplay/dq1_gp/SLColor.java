/*
 * Keeps a colour as four 0-255 channels and as one packed int. Each pack method puts red in bits
 * 24-31, green in 16-23, blue in 8-15 and alpha in 0-7, and packRgb fixes alpha at 255, so
 * packRgb(255,0,0) is 0xFF0000FF.
 */
package com.valvirio.android_googleplay.dq1_gp;

class SLColor {
	public int	argb;
	public int	red;
	public int	green;
	public int	blue;
	public int	alpha;

	public SLColor() {
		setRgb(0,0,0);
	}
	public SLColor(int r,int g,int b) {
		setRgb(r,g,b);
	}
	public SLColor(int r,int g,int b,int a) {
		setRgba(r,g,b,a);
	}
	public static int packRgb(int red,int green,int blue) {
		return ((red & 0xff) << 24) | ((green & 0xff) << 16) | ((blue & 0xff) << 8) | 0xff;
	}
	public static int packArgb(int red,int green,int blue,int alpha) {
		return ((red & 0xff) << 24) | ((green & 0xff) << 16) | ((blue & 0xff) << 8) | (alpha & 0xff);
	}
	public static int packRgba(int red,int green,int blue,int alpha) {
		return packArgb(red,green,blue,alpha);
	}
	public static int rgb(int red,int green,int blue) {
		return packRgb(red,green,blue);
	}
	public void setArgb(int r,int g,int b,int a) {
		setRgba(r,g,b,a);
	}
	public static SLColor[] createColors(int count) {
		SLColor[] result = new SLColor[count];
		for (int n = 0;n < count;n++) {
			result[n] = new SLColor();
		}
		return result;
	}
	/**
	 * out must hold at least four floats; each channel is scaled to the range 0 to 1, so 255
	 * becomes 1.0.
	 */
	public void toFloatArray(float[] out) {
		out[0] = (float)red / 255.0f;
		out[1] = (float)green / 255.0f;
		out[2] = (float)blue / 255.0f;
		out[3] = (float)alpha / 255.0f;
	}
	/**
	 * Reads the same layout the pack methods write, so setArgb(packArgb(r,g,b,a)) gives back the
	 * four channels.
	 */
	public void setArgb(int value) {
		argb = value;
		red = value >> 24 & 0xff;
		green = value >> 16 & 0xff;
		blue = value >> 8 & 0xff;
		alpha = value & 0xff;
	}
	public void setRgb(int r,int g,int b) {
		setRgba(r,g,b,255);
	}
	public void setRgba(int r,int g,int b,int a) {
		// Each channel is masked to 8 bits, so 256 becomes 0 and -1 becomes 255.
		red = r & 0xff;
		green = g & 0xff;
		blue = b & 0xff;
		alpha = a & 0xff;
		argb = packArgb(r,g,b,a);
	}
}
