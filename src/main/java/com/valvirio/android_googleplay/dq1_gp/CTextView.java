/*
 * Text view that carries a second, initially hidden text view as a child and keeps it in step for
 * font size and colour; getTextView exposes that inner view.
 */
package com.valvirio.android_googleplay.dq1_gp;

class CTextView extends SLTextView
{
	public CTextView()
	{
		super();
		initInner();
	}

	public CTextView(String text, int color)
	{
		super(text, color);
		initInner();
	}

	private void initInner()
	{
		innerText = new SLTextView();
		addChild(innerText);
		setInnerVisible(false);
		setLineSpacing(0);
		innerText.setLineSpacing(0);
	}

	@Override
	public void setFontSize(float size)
	{
		super.setFontSize(size);
		innerText.setFontSize(size);
		{
			// Character spacing is the width of "0" in the font minus the font size, set on both
			// views.
			setCharSpacing(SLFunc.measureWidth("0", getFont())-size);
			innerText.setCharSpacing(SLFunc.measureWidth("0", innerText.getFont())-size);
		}
	}

	@Override
	public void setColor(int color)
	{
		// Field initializers run after super(), so a call made from the superclass constructor
		// finds innerText still null and is skipped.
		if(innerText != null)
		{
			super.setColor(color);
			innerText.setColor(color);
		}
	}

	@Override
	public void setColorRgb(int r, int g, int b)
	{
		super.setColorRgb(r, g, b);
		innerText.setColorRgb(r, g, b);
	}

	public void setInnerVisible(boolean vis)
	{
		innerText.setVisible(vis);
	}

	public SLTextView getTextView()
	{
		return innerText;
	}

	private SLTextView innerText = null;

	public void setTag(String text)
	{
		setText2(text);
	}

	public void setCenterAnchor()
	{
		clearAlignment();
	}

	public void setCentered(boolean centered)
	{
		if(centered)
			clearAlignment();
	}
}
