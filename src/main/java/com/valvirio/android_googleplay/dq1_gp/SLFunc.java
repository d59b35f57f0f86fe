/*
 * Process-wide static helpers: the Android context, the shared SLFps pacer, scale factors and a
 * Random are stored here by SLGameView and read by the rest of the engine. Resource, file and
 * random helpers depend on setContext or initRandom having run first. Text measuring, UTF-8
 * conversion and time sources sit here too.
 */
package com.valvirio.android_googleplay.dq1_gp;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Random;

final class SLFunc {
	/* ==== Static Variables ==== */
	private static Context context = null;
	private static SLFps fps = null;
	private static float globalFactor = 1.0f;
	private static float globalScale = 1.0f;
	private static Random random = null;
	private static String charset = "UTF-8";

	/* ==== Public Methods ==== */
	public static float estimateWidth(String text, SLFont font) {
		// A rough width that treats every character as textSize wide, e.g. 5 characters at size 16
		// give 80, unlike measureWidth, which asks the Paint.
		return text.length() * font.textSize;
	}

	/* ==== Public Methods ==== */
	public static float measureChars(char text[], int start, int length, SLFont font) {
		return font.getPaint().measureText(text, start, length);
	}

	/* ==== Package Methods ==== */
	static int randomRange(int min, int max) {
		// Both bounds are inclusive: min 1 and max 6 give nextInt(6) + 1, so 1 to 6.
		return random.nextInt(max - min + 1) + min;
	}

	/* ==== Package Methods ==== */
	static int getRawResourceId(String name) {
		// Only the text before the first dot is looked up, so "title.png" and "title" name the
		// same raw resource; Android returns 0 when none matches.
		String[] parts = name.split("\\.");
		String cleaned = parts[0];
		return context.getResources().getIdentifier(cleaned, "raw", context.getPackageName());
	}

	/* ==== Package Methods ==== */
	static InputStream openRawResource(int id) {
		// Returns null instead of failing when no context has been set.
		return context == null ? null : context.getResources().openRawResource(id);
	}

	/* ==== Public Methods ==== */
	public static String decodeUtf8(byte[] bytes, int offset, int length) {
		String result = null;
		try {
			// Any decoding error is swallowed and null is returned.
			result = new String(bytes, offset, length, charset);
		} catch (Exception ignored) {
		}
		return result;
	}

	/* ==== Package Methods ==== */
	static void initRandom() {
		random = new Random();
	}

	/* ==== Package Methods ==== */
	static void setGlobalScale(float value) {
		globalScale = value;
	}

	/* ==== Package Methods ==== */
	static void setContext(Context param) {
		context = param;
	}

	/* ==== Package Methods ==== */
	static void setFps(SLFps param) {
		fps = param;
	}

	/* ==== Public Methods ==== */
	public static void updateObject(SLObject param) {
		// updateObject and release both just call the object's own release.
		param.release();
	}

	public static void release(SLObject param) {
		updateObject(param);
	}

	/** A string holds nothing to release. */
	public static void release(String param) {
	}

	static int random(int bound) {
		return nextRandom(bound);
	}

	static long currentTime() {
		return currentTimeMillis();
	}

	static long getTime() {
		return currentTimeMillis();
	}

	/* ==== Public Methods ==== */
	public static void discard(Object param) {
		// Anything that is not an SLObject, including null, is ignored.
		if (param instanceof SLObject) ((SLObject) param).release();
	}

	/* ==== Public Methods ==== */
	public static float measureWidth(String paramStr, SLFont paramFont) {
		return paramFont.getPaint().measureText(paramStr);
	}

	/* ==== Package Methods ==== */
	static Context getContext() {
		return context;
	}

	/* ==== Package Methods ==== */
	static FileInputStream openInputFile(String name) {
		FileInputStream result = null;
		if (context != null) {
			try {
				// Null when there is no context or the file cannot be opened.
				result = context.openFileInput(name);
			} catch (Exception ignored) {
			}
		}
		return result;
	}

	/* ==== Package Methods ==== */
	static String getResourceName(int id) {
		return context.getResources().getResourceEntryName(id);
	}

	/* ==== Package Methods ==== */
	static void setGlobalFactor(float value) {
		globalFactor = value;
	}

	/* ==== Package Methods ==== */
	static int nextRandom(int bound) {
		return random.nextInt(bound);
	}

	/* ==== Package Methods ==== */
	static SLFps getFps() {
		return fps;
	}

	/* ==== Package Methods ==== */
	static FileOutputStream openOutputFile(String name) {
		FileOutputStream result = null;
		if (context != null) {
			try {
				result = context.openFileOutput(name, 0);
			} catch (Exception ignored) {
			}
		}
		return result;
	}

	/* ==== Package Methods ==== */
	static float getGlobalScale() {
		return globalScale;
	}

	/* ==== Public Methods ==== */
	public static String intToString(int value) {
		return Integer.toString(value);
	}

	/* ==== Public Methods ==== */
	public static byte[] encodeUtf8(String text) {
		byte[] result = null;
		try {
			result = text.getBytes(charset);
		} catch (Exception ignored) {
		}
		return result;
	}

	/* ==== Package Methods ==== */
	static float getGlobalFactor() {
		return globalFactor;
	}

	/* ==== Public Methods ==== */
	public static String escapeRegex(String input) {
		String output = "";

		for (int i = 0; i < input.length(); i++) {
			String s = input.substring(i, i + 1);
			// Each character in this list gets a backslash in front, so "a.b" becomes "a\.b"; all
			// others pass through.
			if ("\\*+.?{}()[]^$-|".indexOf(s) >= 0) {
				output = output + "\\" + s;
			} else {
				output = output + s;
			}
		}
		return output;
	}

	/* ==== Package Methods ==== */
	static long currentTimeMillis() {
		// Wall-clock milliseconds; SLFps paces frames with this.
		return System.currentTimeMillis();
	}

	/* ==== Public Methods ==== */
	public static long microTime() {
		// Microseconds from the monotonic nanoTime clock, so differences ignore wall-clock changes
		// but the absolute value has no fixed origin.
		return System.nanoTime() / 1000;
	}

	/* ==== Package Methods ==== */
	static int nextRandomInt() {
		return random.nextInt();
	}
}
