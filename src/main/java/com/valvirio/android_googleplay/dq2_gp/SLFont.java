/*
 * Font objects wrap an Android Paint and keep the chosen size plus the font and line heights
 * measured from it. A static table stores each text passed to setCurrentText once, so every
 * distinct string keeps a stable index. Fonts built without their own Paint all share one static
 * Paint, so a size or style change made through one of them applies to the others. init resets the
 * table and the default size, then caches the empty text first, so it takes slot 0.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Arrays;

public class SLFont extends SLObject
{
	public SLFont()
	{
		paint = sharedPaint;
		index = -1;
		text = null;
		setTextSize(SLFont.kDefaultSize);
		descentOffset = 0.0F;
		root = this;
	}

	public SLFont(Paint paint)
	{
		this.paint = paint;
		index = -1;
		text = null;
		setTextSize(SLFont.kDefaultSize);
		descentOffset = 0.0F;
		root = this;
		// resizable is set after setTextSize, so the given Paint still receives the default size
		// once; only later setTextSize calls leave its size alone.
		resizable = false;
	}

	public SLFont(float size)
	{
		this.paint = sharedPaint;
		index = -1;
		text = null;
		descentOffset = 0.0F;
		setTextSize(size);
		root = this;
	}

	public static void setCurrentText(String text)
	{
		currentIndex = cacheText(text);
		currentText = new String(text);
	}

    public static int indexOfText(String text)
    {
        // Scans only the filled part, so entries beyond cacheCount that remain from before init
        // are ignored.
        for(int i = 0; i < cacheCount; i++)
        {
            if(text.equals( textCache[i] ))
                return i;
        }

        return -1;
    }

    public static void init()
    {
        defaultSize = kDefaultSize;
        cacheCount = 0;
        currentIndex = -1;
        setCurrentText("");
    }

    public void setTextSize(float size)
    {
        textSize = size;
        // Typeface and stroke width are set on every call, including when resizing is off.
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setStrokeWidth(0.125f);
        if (resizable)
        {
            paint.setTextSize(size);
        }
        // The font height spans the metrics from top to bottom; adding leading gives the line
        // step.
        fontHeight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
        lineHeight = fontHeight + paint.getFontMetrics().leading;
    }

    public float getSize()
    {
        return textSize;
    }

	public SLFont getRoot()
	{
		return root;
	}

    public float getDescentOffset()
	{
		return -this.descentOffset;
	}

    public float getFontHeight()
    {
        return fontHeight;
    }

	public final Paint getPaint()
	{
		return paint;
	}

	public int getIndex()
	{
		// Every constructor sets text to null and nothing here assigns it, so this returns the
		// static currentIndex, the slot of the last setCurrentText.
		return this.text == null ? currentIndex : index;
	}

    /**
     * Duplicate text reuses its existing slot. New text takes the next free slot of the
     * table, which grows when full.
     */
    private static int cacheText(String text)
    {
        int index = indexOfText(text);
        if(index == -1)
        {
            index = cacheCount;
            // Example: the 257th distinct text gets index 256, which equals the length, so the
            // table doubles to 512.
            if(index == textCache.length)
                textCache = Arrays.copyOf(textCache, textCache.length * 2);
            textCache[index] = new String(text);
            cacheCount++;
        }

        return index;
    }

    private static final float kDefaultSize = 14.0F;

    private static Paint sharedPaint = new Paint();


    private Paint paint;
	private boolean resizable = true;
	public float textSize;
    public float lineHeight;
	private String text;
	private int index;
    private float fontHeight;
	private float descentOffset;
	private SLFont root;

	// テキスト　マップ
    private static int currentIndex;

    private static String currentText = "";
    private static float defaultSize = SLFont.kDefaultSize;

    private static String[] textCache = new String[256];
    private static int cacheCount;

	public SLFont getFont()
	{
		return getRoot();
	}

	public Typeface getTypeface()
	{
		return paint.getTypeface();
	}
}
