/*
 * Image button whose sprite sheet holds frameCount columns over two rows, with the lower row used
 * while touch is active. Its pressed state lives in the image alpha, which clearText reads to pick
 * the label colour and the frame.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

class CUIImageButton extends CUIViewBase						//画像＋複数状態のテクスチャを持つボタン
{
	private SLImageView image;
	private CTextView label;
	private int frameCount;

	public CUIImageButton(SLImage bitmap, int frameCount, int initialFrame)
	{
		this.frameCount = frameCount;

		// frameCount columns: the normal frames over a row of touched ones
		image = new SLImageView(bitmap);
		image.setGrid(frameCount, 2, initialFrame);
		SLVec2 size = image.getSize();
		setSize(size.x, size.y);
		label = new CTextView("", 0xf0f0e8ff);
		label.setPosition(size.x / 2, size.y / 2);

		addChild(image);
		addChild(label);
		setTouchable(true);
	}

	@Override
	public void setTextAlpha(float size)	{ label.setFontSize(size); }

	@Override
	public void setDisabled(boolean flagPressed)
	{
		image.setAlpha(flagPressed ? 0xc0 : 0xff);

		clearText();
	}

	public void clearText()
	{
		boolean isPressedBak = isPressed();
		label.setColor(isPressedBak ? 0x989890ff : 0xf0f0e8ff);

		int index = image.getFrameIndex();
		// A pressed button keeps its current frame.
		if(!isPressedBak)
		{
			if(isTouchActive())
				image.setFrameIndex(index%frameCount + frameCount);
			else
				image.setFrameIndex(index%frameCount);
		}
	}

	@Override
	public boolean isPressed()	{ return (image.getAlpha() != 255); }

	@Override
	public void onStateChanged()
	{
		clearText();
	}
}
