/*
 * Keeps a color both as 0-255 components and as one packed int with red in the top byte and alpha
 * in the lowest. For example, 0x12345678 means red 0x12, green 0x34, blue 0x56 and alpha 0x78. The
 * setters keep both forms in step.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class SLColor {

    // static_functions
    public static int rgb(int r, int g, int b) {
        // Alpha is fixed at 0xFF, so rgb(255, 0, 0) gives 0xFF0000FF.
        return ((r & 0xFF) << 24) | ((g & 0xFF) << 16) | ((b & 0xFF) << 8) | 0xFF;
    }

    public static int argb(int r, int g, int b, int a) {
        return ((r & 0xFF) << 24) | ((g & 0xFF) << 16) | ((b & 0xFF) << 8) | (a & 0xFF);
    }

    public static SLColor[] createArray(int size)
    {
        SLColor[] array = new SLColor[size];
        for (int i = 0; i < array.length; i++)
        {
            array[i] = new SLColor();
        }
        return array;
    }

    public int red;
    public int green;
    public int blue;
    public int alpha;
    public int packed;

    public SLColor() {
        setRgb(0, 0, 0);
    }

    public SLColor(int r, int g, int b) {
        setRgb(r, g, b);
    }

    public SLColor(int r, int g, int b, int a) {
        setArgb(r, g, b, a);
    }

    /**
     * Scales each component to 0..1, for example 255 to 1.0 and 128 to about 0.502. color needs at
     * least four slots, which are filled R, G, B, A.
     */
    public void toFloats(float[] color) {
        color[0] = (float) red / 255.0f;
        color[1] = (float) green / 255.0f;
        color[2] = (float) blue / 255.0f;
        color[3] = (float) alpha / 255.0f;

    }

    /**
     * @param ipacked
     *            The packed color to be unpacked
     */
    public void setPacked(int ipacked) {
        // Inverse of argb(): the packed int is stored as given and split into components by
        // shifting.
        red = (ipacked >> 24) & 0xFF;
        green = (ipacked >> 16) & 0xFF;
        blue = (ipacked >> 8) & 0xFF;
        alpha = ipacked & 0xFF;
        packed = ipacked;

    }

    public void setRgb(int r, int g, int b) {
        setArgb(r, g, b, 255);
    }

    public void setArgb(int r, int g, int b, int a) {
        red = r & 0xFF;
        green = g & 0xFF;
        blue = b & 0xFF;
        alpha = a & 0xFF;
        packed = argb(r, g, b, a);
    }

	public static int rgba(int r, int g, int b, int a) {
		return argb(r, g, b, a);
	}

	public void setRgba(int r, int g, int b, int a) {
		setArgb(r, g, b, a);
	}

	public void set(int r, int g, int b, int a) {
		setArgb(r, g, b, a);
	}

	public void setBits(int ipacked) {
		setPacked(ipacked);
	}
}
