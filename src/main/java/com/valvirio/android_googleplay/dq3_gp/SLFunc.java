/*
 * Static hub for the rest of the code: it holds the Activity context, the display scales, the
 * shared SLFps and a Random, all set through package-private setters during startup. It also
 * provides text, file-stream, resource, regex and progress-spinner helpers. Stream openers return
 * null when no context has been set or when opening fails. nextRandom depends on init having
 * created the Random first.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.view.Window;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

public final class SLFunc {
	private static String encoding;
	private static Context context;
	private static SLFps fps;
	private static float scaleX;
	private static float scaleY;
	static ProgressDialog progressDialog;
	private static boolean progressWanted;
	private static Random random;
	static {
		// The native library is loaded when the class is first used, which makes the native
		// methods declared here callable.
		System.loadLibrary("dq3_SLLib");
		encoding = "UTF-8";
		context = null;
		fps = null;
		scaleX = 1;
		scaleY = 1;
		progressDialog = null;
		random = null;
	}
	/**
	 * A separate paint for measuring, so that measureTextWidth never changes the text size of a
	 * font's own Paint.
	 */
	private static SLPaint measurePaint = new SLPaint();

	public static void fillZero(byte[] array) {
		Arrays.fill(array, 0, array.length, (byte) 0);
	}

	public static void fillZero(int[] array) {
		Arrays.fill(array, 0, array.length, 0);
	}

	public static void fillZero(byte[][] array) {
		for( int i = 0; i < array.length; i++ ) {
			Arrays.fill(array[i], 0, array[i].length, (byte) 0);
		}
	}

	public static void fillZero(int[][] array) {
		for( int i = 0; i < array.length; i++ ) {
			Arrays.fill(array[i], 0, array[i].length, 0);
		}
	}

	public static void dispose(SLObject object) {
		object.reset();
	}

	public static void release(Object arg) {
	}

	public static SLBinary toBinary(String string) {
		byte[] data = toUtf8(string);
		return new SLBinary(data, data.length);
	}

	/**
	 * Any exception, including one from a null string, is swallowed and gives a null result.
	 */
	public static byte[] toUtf8(String string) {
		byte[] data = null;
		try {
			data = string.getBytes("UTF-8");
		} catch( Exception e ) {
		}
		return data;
	}

	/**
	 * A rough estimate that counts every character as a full text-size square: "abc" at size 14
	 * gives 42.
	 */
	public static float measureCharWidths(String text, SLFont font) {
		float width = text.length() * font.textSize;
		return width;
	}

	public static String decodeUtf8(byte[] data, int offset, int size) {
		String string = null;
		try {
			string = new String(data, offset, size, "UTF-8");
		} catch( Exception e ) {
		}
		return string;
	}

	/**
	 * MODE_PRIVATE creates or truncates an app-private file.
	 */
	public static FileOutputStream openOutput(String fileName) {
		FileOutputStream stream = null;
		if( context != null ) {
			try {
				stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			} catch( Exception e ) {
			}
		}
		return stream;
	}

	public static float getDisplayScale() {
		return scaleX;
	}

	public static int nextRandom(int size) {
		// Returns a value from 0 to size - 1; Random.nextInt needs size to be positive.
		return random.nextInt(size);
	}

	public static int toResourceId(String name) {
		// Drops everything from the first dot onward, so "bgm.ogg" looks up the raw resource
		// "bgm". getIdentifier returns 0 when there is no such resource.
		String[] parts = name.split("\\.");
		name = parts[0];
		return context.getResources().getIdentifier(name, "raw",
				context.getPackageName());
	}

	public static Context getContext() {
		return context;
	}

	public static float getScreenScale() {
		return scaleY;
	}

	public static int countOccurrences(String text, String pattern) {
		pattern = escapeRegex(pattern);
		// A limit of -1 keeps trailing empty pieces, so the count is the number of pieces minus
		// one. For example, "a,b,," split on "," gives four pieces, so the count is 3.
		String[] array = text.split(pattern, -1);
		return array.length - 1;
	}

	public static String replaceText(String text, String find, String replace) {
		find = escapeRegex(find);
		// Only find is escaped. replaceAll still treats "$" and "\" in replace as group references
		// and escapes.
		return text.replaceAll(find, replace);
	}

	public static FileInputStream openInternal(String fileName) {
		FileInputStream stream = null;
		if( context != null ) {
			try {
				stream = context.openFileInput(fileName);
			} catch( Exception e ) {
			}
		}
		return stream;
	}

	public static String escapeRegex(String text) {
		/*
		 * '(', ')', '[', ']', '{', '}', '|', '^', '$', '.', '*', '?', '+' и
		 * '-' - служебные
		 */
		String result = "";
		int len = text.length();
		String pattern = "*+.?{}()[]^$-|\\";
		for( int i = 0; i < len; i++ ) {
			String ch = text.substring(i, i + 1);
			// Each character that appears in the metacharacter set, which includes the backslash,
			// gets a backslash prefix: "1+1" becomes "1\+1".
			if( pattern.indexOf(ch) >= 0 ) {
				ch = "\\" + ch;
				result = result.concat(ch);
			} else {
				result = result.concat(ch);
			}
		}

		return result;
	}

	/**
	 * progressWanted is set before the UI runnable is posted, so a dismissProgress that runs
	 * before the runnable makes it skip showing the dialog.
	 */
	public static void showProgress() {
		SLActivity activity = (SLActivity) SLFunc.getContext();
		synchronized( SLFunc.class ) {
			progressWanted = true;
		}

		activity.runOnUi(new Runnable() {

			@Override
			public void run() {
				ProgressDialog dialog = new ProgressDialog(activity);
				dialog.setMessage("wait...");
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				Window window = dialog.getWindow();
				// Clears FLAG_DIM_BEHIND, so the screen behind the spinner is not darkened.
				window.setFlags(0,
						WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.setCancelable(false);
				// Uses the same lock as the synchronized static dismissProgress. A dismiss either
				// happens first, and no dialog is shown, or happens afterwards and finds
				// progressDialog set.
				synchronized( SLFunc.class ) {
					if( !progressWanted ) {
						return;
					}
					dialog.show();
					progressDialog = dialog;
				}
			}
		});
	}

	public static synchronized void dismissProgress() {
		progressWanted = false;
		if( progressDialog != null ) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public static InputStream openAsset(String path) {
		InputStream is = null;
		if( context != null ) {
			AssetManager manager = context.getResources().getAssets();
			try {
				is = manager.open(path);
			} catch( Exception e ) {
			}
		}
		return is;
	}

	public static String intToString(int value) {
		return Integer.toString(value);
	}

	public static final long nowMillis() {
		return System.currentTimeMillis();
	}

	public static final long nowNanos() {
		return System.nanoTime();
	}

	public static float measureTextWidth(String text, SLFont font) {
		// Measures at an integer multiple of the size, at least 2, and divides back. For example,
		// size 14 with viewScale 1.5 gives r 2, so the text is measured at 28 and the result
		// halved.
		float size = font.getPaint().getTextSize();
		int r = (int) SLRender3D.viewScale;
		if( r < 2 ) {
			r = 2;
		}
		measurePaint.setTextSize(size * r);
		return measurePaint.getPaint().measureText(text) / r;
	}

	public static String readCString(byte[] array, int offset) {
		int len = array.length;
		int index = offset;

		// Stops at the first zero byte or at the end of the array, so bytes {'h','i',0,'x'} with
		// offset 0 decode to "hi".
		while( index < len && array[index] != 0 ) {
			index++;
		}

		return decodeUtf8(array, offset, index - offset);
	}

	public static InputStream openRaw(int resId) {
		return ( context == null )
			? null
			: context.getResources().openRawResource(resId);
	}

	public static native String GetCompileDate();

	public static native String GetCompileTime();

	static void setFps(SLFps value) {
		fps = value;
	}

	static void setContext(Context ctx) {
		context = ctx;
	}

	/**
	 * setDensityRatio feeds getScreenScale, while setScale below feeds getDisplayScale.
	 */
	static void setDensityRatio(float scale) {
		scaleY = scale;
	}

	static void setScale(float scale) {
		scaleX = scale;
	}

	static void init() {
		random = new Random();
	}

	public static SLFps getFps() {
		return fps;
	}

	public static String toResourceName(int id) {
		return context.getResources().getResourceEntryName(id);
	}

	public static long getTimeMillis() {
		return nowMillis();
	}

	public static long currentTimeMillis() {
		return nowMillis();
	}

	public static long getCurrentTime() {
		return nowMillis();
	}

	public static String decodeString(byte[] data, int offset, short size) {
		return decodeUtf8(data, offset, size);
	}

	public static String bytesToString(byte[] data, int offset, short size) {
		return decodeUtf8(data, offset, size);
	}

	public static float getTextWidth(String text, SLFont font) {
		return measureTextWidth(text, font);
	}

	public static String toPattern(String text) {
		return escapeRegex(text);
	}
}
