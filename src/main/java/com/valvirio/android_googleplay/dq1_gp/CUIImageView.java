/*
 * Display-only wrapper around an image view; setDisabled dims the image to alpha 0x80, and
 * isPressed reads that state back from the alpha.
 */
package com.valvirio.android_googleplay.dq1_gp;

class CUIImageView extends CUIViewBase					//画像の表示専用ボタン
{
	public CUIImageView(SLImageView image)
	{
		super();
		this.image = image;
		addChild(image);
	}

	@Override
	public void resetSelection(int flag)
	{
		super.invalidate();
	}

	@Override
	public void setDisabled(boolean flagPressed)
	{
		image.setAlpha(flagPressed ? 0x80 : 0xff);
	}

	public SLImageView getImageView()
	{
		return (image);
	}

	@Override
	public boolean isPressed()	{ return (image.getAlpha() != 255); }

	private SLImageView image = null;
}
