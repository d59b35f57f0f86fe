/*
 * A text view owning a second, initially hidden inner text view that follows its font size,
 * spacing and colour. setActive or setLabelVisible shows the inner view.
 */
package com.valvirio.android_googleplay.dq2_gp;

class CTextView extends SLTextView
{
	public CTextView()
	{
		initLabel();
	}

	public CTextView(String string, int color)
	{
		super(string, color);

		initLabel();

		setColor(color);
	}

	@Override
	public void setFontSize(float result)
	{
		super.setFontSize(result);
		innerText.setFontSize(result);
		// Spacing is the width of '0' minus the font size, so at size 14 a '0' that measures 10
		// gives -4.
		float spacing = SLFunc.measureTextWidth("0", getFont()) - result;
		setCharSpacing(spacing);
		spacing = SLFunc.measureTextWidth("0", innerText.getFont()) - result;
		innerText.setCharSpacing(spacing);
	}

	@Override
	public void setColor(int color)
	{
		// innerText stays null until initLabel runs, so colour changes before then are skipped.
		// The constructor applies the colour again afterwards.
		if ( innerText != null )
		{
			super.setColor(color);
			innerText.setColor(color);
		}
	}

	@Override
	public void setColor(int r, int g, int b)
	{
		super.setColor(r, g, b);
		innerText.setColor(r, g, b);
	}

	public void setLabelVisible(boolean on)
	{
		innerText.setEnabledFlag(on);
	}

	public SLTextView getTextView()
	{
		return innerText;
	}

	private void initLabel()
	{
		innerText = new SLTextView();
		addChild(innerText);
		setLabelVisible(false);
		setLineHeight(0.0f);
		innerText.setLineHeight(0.0f);
	}

	private SLTextView innerText = null;

	public void setActive(boolean active)
	{
		setLabelVisible(active);
	}
}
