/*
 * Wraps one image view as a child. Being active dims it to alpha 128, which isDisabled reports.
 * getControl, getContent and getSprite all return that same image.
 */
package com.valvirio.android_googleplay.dq2_gp;

class CUIImageView extends CUIViewBase
{
	public CUIImageView(SLImageView image)
	{
		this.image = image;
		addChild(image);
	}

	@Override
	public void reset(int delay)
	{
		// The delay argument is ignored; only the touch state is reset.
		super.resetTouch();
	}

	@Override
	public void setActive(boolean active)
	{
		image.setAlpha(active ? 128 : 255);
	}

	public SLImageView getImageView()
	{
		return image;
	}

	@Override
	public boolean isDisabled()
	{
		return image.getAlpha() != 255;
	}

	private SLImageView image = null;

	public SLImageView getControl()
	{
		return getImageView();
	}

	public void setTag(String tag)
	{
		setName(tag);
	}

	public void setDimmed(boolean dimmed)
	{
		setActive(dimmed);
	}

	public void setZoom(float x, float y)
	{
		image.setStretch(x, y);
	}

	public SLImageView getContent()
	{
		return getImageView();
	}

	public SLImageView getSprite()
	{
		return getImageView();
	}
}
