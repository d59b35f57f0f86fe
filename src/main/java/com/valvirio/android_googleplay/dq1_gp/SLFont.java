/*
 * Wraps an Android Paint with a text size and line metrics worked out from it, plus a static cache
 * that maps strings to stable integer indexes. Fonts built without a Paint all share defaultPaint,
 * so setTextSize on any of them changes the size, typeface and stroke of that one object. A font
 * given its own Paint never changes that paint's size. setCurrentText adds a string to the cache
 * and saves its index, which getTextIndex returns while text3 is null.
 */
package com.valvirio.android_googleplay.dq1_gp;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Arrays;

class SLFont extends SLObject {
	private static Paint	defaultPaint = new Paint();
	private static int		currentIndex;
	private static float	defaultTextSize = 14.0f;
	private static String currentText = "";
	private static final int CACHE_SIZE = 256;
	private static String[] textCache = new String[CACHE_SIZE];
	/**
	 * The number of cache entries in use; the capacity of textCache can be larger.
	 */
	private static int cacheCount;
	private boolean				applyTextSize = true;
	private Paint					paint;
	public float					textSize;
	private float					ascentOffset;
	public float					lineHeight;
	private float					textHeight;
	private SLFont				self;
	private int						cacheIndex;
	private String				text3;
	
	public SLFont() {
		super();
		paint = defaultPaint;
		cacheIndex = -1;
		text3 = null;
		setTextSize(defaultTextSize);
		ascentOffset = 0.0f;
		self = this;
	}
	public SLFont(float size) {
		super();
		paint = defaultPaint;
		cacheIndex = -1;
		text3 = null;
		ascentOffset = 0.0f;
		setTextSize(size);
		self = this;
	}
	public SLFont(Paint paint) {
		super();
		this.paint = paint;
		cacheIndex = -1;
		text3 = null;
		setTextSize(defaultTextSize);
		ascentOffset = 0.0f;
		self = this;
		applyTextSize = false;
	}
	public static void initialize() {
		defaultTextSize = 14.0f;
		cacheCount = 0;
		currentIndex = -1;
		setCurrentText("");
	}
	/**
	 * text must not be null; repeating the same text returns the same index without adding an
	 * entry.
	 */
	public static void setCurrentText(String text) {
		currentIndex = cacheText(text);
		currentText = new String(text);
	}
	public static int indexOfText(String text) {
		// A linear search over the cacheCount used entries; returns -1 when the text is absent.
		for (int i = 0;i < cacheCount;i++) {
			if (text.equals(textCache[i])) return i;
		}
		return -1;
	}
	/**
	 * Indexes are stable insertion positions. The array starts with 256 entries and grows when full.
	 */
	private static int cacheText(String text) {
		// When a new string arrives and all 256 entries are used, the array grows to 512 and the
		// string goes to index 256.
		int index = indexOfText(text);
		if (index == -1) {
			index = cacheCount;
			if (index >= textCache.length) {
				textCache = Arrays.copyOf(textCache, textCache.length * 2);
			}
			textCache[index] = new String(text);
			cacheCount++;			
		}
		return index;
	}
	/**
	 * Each call sets a bold typeface and a stroke of 0.125 on the paint. The metrics are read
	 * after the size change, so for a font given its own Paint they follow that paint's size, not
	 * the argument.
	 */
	public void setTextSize(float size) {
		textSize = size;
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setStrokeWidth(0.125f);
		if (applyTextSize) {
			paint.setTextSize(size);
		}
		// The text height runs from the metric's top to its bottom, and lineHeight adds the
		// leading between lines.
		textHeight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
		lineHeight = textHeight + paint.getFontMetrics().leading;
	}
	public float getTextSize() {
		return textSize;
	}
	public SLFont getSelf() {
		return self;
	}
	public float getAscentOffset() {
		return -ascentOffset;
	}
	public float getTextHeight() {
		return textHeight;
	}
	public final Paint getPaint() {
		return paint;
	}
	public int getTextIndex() {
		return text3 == null ? currentIndex : cacheIndex;
	}
}
