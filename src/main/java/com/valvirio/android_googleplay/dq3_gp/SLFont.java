/*
 * Wraps an Android Paint set to a bold typeface at a given size, and derives the font's height and
 * line height from its metrics. A static table records registered names, and the empty default
 * name is registered by init. Instances created without a Paint share one static default Paint, so
 * setSize on any of them changes the text size seen by all of them.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.graphics.Paint;
import android.graphics.Typeface;

public class SLFont extends SLObject {
	private static Paint defaultPaint;
	private static String currentText;
	private static float defaultSize;
	private static String[] names;
	private static int count;
	private static int defaultIndex;
	private Paint paint;
	private int index;
	private String fontName;
	public float lineHeight;
	public float textSize;
	private float fontHeight;
	private float offsetY;
	private SLFont owner;
	private boolean applySize;

	public SLFont() {
		applySize = true;
		paint = defaultPaint;
		index = -1;
		fontName = null;
		setSize(14);
		offsetY = 0;
		owner = this;
	}

	public SLFont(float size) {
		applySize = true;
		paint = defaultPaint;
		index = -1;
		fontName = null;
		offsetY = 0;
		setSize(size);
		owner = this;
	}

	/**
	 * setSize(14) runs while applySize is still true, so the given Paint is set to 14 once.
	 * Clearing applySize afterwards stops later setSize calls from changing that Paint's text
	 * size.
	 */
	public SLFont(Paint requiredPaint) {
		applySize = true;
		paint = requiredPaint;
		index = -1;
		fontName = null;
		setSize(14);
		offsetY = 0;
		owner = this;
		applySize = false;
	}

	/**
	 * Empties the name table by resetting count, then registers the empty string, which takes
	 * index 0 and becomes defaultIndex.
	 */
	public static void init() {
		defaultSize = 14.0f;
		count = 0;
		defaultIndex = -1;
		setDefaultText("");
	}

	public static void setDefaultText(String str) {
		defaultIndex = registerName(str);
		currentText = new String(str);
	}

	public static int findIndex(String str) {
		for( int i = 0; i < count; i++ ) {
			if( str.equals( names[i]) ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A duplicate name returns its existing index; a new name is appended at count. The names
	 * array, created in the static block, has room for 0x100 entries.
	 */
	private static int registerName(String name) {
		int index = findIndex(name);
		if( index == -1) {
			index = count;
			names[index] = new String(name);
			count++;
		}
		return index;
	}

	public void setSize(float size) {
		textSize = size;
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setStrokeWidth(0.125f);
		if(applySize) {
			paint.setTextSize(size);
		}
		// top is negative above the baseline, so bottom - top is the full glyph span. For example,
		// top -15 and bottom 4 give a fontHeight of 19, and lineHeight adds the leading on top of
		// that.
		Paint.FontMetrics metrics = paint.getFontMetrics();
		fontHeight = metrics.bottom - metrics.top;
		lineHeight = fontHeight + paint.getFontMetrics().leading;
	}

	public float getSize() {
		return textSize;
	}

	public SLFont getFont() {
		return owner;
	}

	public float getAscent() {
		return -offsetY;
	}

	public float getHeight() {
		return fontHeight;
	}

	public final Paint getPaint() {
		return paint;
	}

	/**
	 * Every constructor leaves fontName null, so this returns the index of the default name.
	 */
	public int getStyle() {
		return fontName == null ? defaultIndex : index;
	}

	static {
		defaultPaint = new Paint();
		currentText = "";
		defaultSize = 14.0f;
		names = new String[0x100];
	}
}
