/*
 * Stores a colour both as 0–255 channels and as one int packed R, G, B, A from the highest byte to
 * the lowest. The channel setters update both forms, and setPacked fills the channels from the
 * int.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLColor
{
	public int red;
	public int green;
    public int blue;
    public int alpha;
    public int packed;
    
    /**
     * packRgba(0x12, 0x34, 0x56, 0xFF) gives 0x123456FF. Each channel is masked to 8 bits, so 256
     * becomes 0.
     */
    public static int packRgba(int red, int green, int blue, int alpha)
	{
		return (((red & 0xFF) << 24) | ((green & 0xFF) << 16) | ((blue & 0xFF) << 8) | ((alpha & 0xFF)));
	}

	public static int rgb(int red, int green, int blue) {
		return packRgb(red, green, blue);
	}

	public static int packRgb(int red, int green, int blue)
	{
		return packRgba(red, green, blue, 0xFF);
	}
	
	public SLColor() {
		setRgb(0, 0, 0);
	}
	
	public SLColor(int red, int green, int blue) {
		setRgb(red, green, blue);
	}
	
	public void setRgba(int red, int green, int blue, int alpha) {
		this.red = red & 0xFF;
		this.green = green & 0xFF;
		this.blue = blue & 0xFF;
		this.alpha = alpha & 0xFF;
		this.packed = packRgba(red, green, blue, alpha);
	}
	
	public static SLColor[] createArray(int count) {
		SLColor[] array = new SLColor[count];
		for (int i = 0; i < count; ++i) {
			array[i] = new SLColor();
		}
		return array;
	}
	
	/**
	 * Needs an array of at least 4 elements. Each channel is divided by 255, so 128 becomes about
	 * 0.502.
	 */
	public void toFloatArray(float[] array) {

		array[0] = (float) red  / (float) 255;
		array[1] = (float) green/ (float) 255;
		array[2] = (float) blue / (float) 255;
		array[3] = (float) alpha/ (float) 255;
	}
	
	public void setPacked(int packed) {
		red = ((packed >> 24) & 0xFF);
		green = ((packed >> 16) & 0xFF);
		blue = ((packed >> 8) & 0xFF);
		alpha = (packed & 0xFF);
		this.packed = packed;
	}
	
	public void setRgb(int red, int green, int blue) {
		setRgba(red, green, blue, 0xFF);
	}

}
