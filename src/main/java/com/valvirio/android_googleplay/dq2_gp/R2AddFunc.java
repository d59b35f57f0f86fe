package com.valvirio.android_googleplay.dq2_gp;

/**
 * Text helpers for the status and shop windows.
 */
public class R2AddFunc {

	/** The value right-aligned in width characters, padded with spaces. */
	public static String padNumber(int value, int width) {
		String text = Integer.toString(value);
		while (text.length() < width) {
			text = " " + text;
		}
		return text;
	}
}
