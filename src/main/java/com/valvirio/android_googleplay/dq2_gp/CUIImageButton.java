/*
 * A button drawn from a sprite grid of frameCount columns and two rows, where the second row holds
 * the touched look. Dimming through setActive lowers the alpha, which isDisabled reads. resetText
 * then greys the label and leaves the frame alone.
 */
package com.valvirio.android_googleplay.dq2_gp;

class CUIImageButton extends CUIViewBase
{
	public CUIImageButton(SLImage bitmap, int frameCount, int initialFrame)
	{
		this.frameCount = frameCount;

		// frameCount columns: the normal frames over a row of touched ones
		image = new SLImageView(bitmap);
		image.setFrameGrid(frameCount, 2, initialFrame);
		SLVec2 size = image.getSize();
		setSize(size.x, size.y);
		label = new CTextView("", 0xf0f0e8ff);
		label.setPosition(size.x / 2.0f, size.y / 2.0f);

		addChild(image);
		addChild(label);
		setTouchable(true);
	}

	@Override
	public void setTextSize(float result)
	{
		label.setFontSize(result);
	}

	@Override
	public void setActive(boolean active)
	{
		image.setAlpha(active ? 128 + 64 : 255);
		resetText();
	}

	public void resetText()
	{
		boolean disabled = isDisabled();
		label.setColor(disabled ? 0x989890ff : 0xf0f0e8ff);
		int index = image.getFrame();
		if ( ! disabled )
		{
			if ( isTouchActive() )
			{
				// Picks the same column in the touched row: with 3 columns, frame 1 becomes 4, and
				// 4 % 3 brings it back to 1.
				image.setFrame(index % frameCount + frameCount);
			}
			else
			{
				image.setFrame(index % frameCount);
			}
		}
	}

	@Override
	public void onStateChanged()
	{
		resetText();
	}

	@Override
	public boolean isDisabled()
	{
		return image.getAlpha() != 255;
	}

	private SLImageView image;
	private CTextView label;
	private int frameCount;
}
