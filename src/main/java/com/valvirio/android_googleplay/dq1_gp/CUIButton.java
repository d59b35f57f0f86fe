/*
 * Text button built from a frame image and a centred label, both held in one container child.
 * updateAppearance recolours them from the enabled, pressed, selected and touch states. clearText
 * rebuilds the default look and needs the label and frame to exist, as the constructor arranges.
 * setSize keeps the frame size and the label centre in step.
 */
package com.valvirio.android_googleplay.dq1_gp;

class CUIButton extends CUIViewBase				//文字＋背景を持つボタン
{
	public CUIButton()
	{
		super();

		bgImage = CUIView.getFrameImage(3);
		label = new CTextView("",0xf0f0e8ff);
		frame = new CFrameView(bgImage);
		frame.setImage(bgImage,1);
		// This call already reaches the overridden setSize, so the frame has to be created first.
		setSize(50,100);
		container = new SLView();
		container.setClickable(false);

		container.addChild(frame);
		container.addChild(label);

		clearText();
	}

	@Override
	public void setTextAlpha(float size)			{ label.setFontSize(size); }

	@Override
	public void setSize(float width, float height)
	{
		super.setSize(width, height);

		frame.setSize(width, height);

		// The label is anchored at the button's centre, e.g. (22, 20) for a 44 x 40 key.
		label.setPosition(width/2, height/2);
	}

	@Override
	public void setDisabled(boolean isDown)
	{
		// The pressed state is also pushed to every CUIViewBase child, even when it did not change
		// here.
		if(isDown != isPressedState)
		{
			isPressedState = isDown;
			updateAppearance();
		}

		SLView[] array = getChildren();
		for(SLView iv : array)
			if(iv instanceof CUIViewBase)
				((CUIViewBase)(iv)).setPressed(isDown);
	}

	public void setStyle(int index)
	{
		if(index != buttonState)
		{
			buttonState = index;
			updateAppearance();
		}
	}

	public void setText3(String text)				{ label.setTag(text); }
	public void setFrameVisible(boolean vis)		{ frame.setVisible(vis); }
	public boolean isSelected3()					{ return isSelected; }
	@Override
	public boolean isPressed()					{ return isPressedState; }

	public void clearText()
	{
		setClipping(false);
		setEnabled(true);
		frame.setLocked(false);
		// All children are removed and the container is re-added, so anything attached since is
		// dropped.
		removeAllChildren();

		textColor = 0xf0f0e8ff;
		label.setTag("");
		label.setInnerVisible(false);
		label.setFontSize(14f);
		label.setCenterAnchor();

		setStyle(0);
		addChild(container);

		setFrameVisible(true);

		setTouchable(true);
		setVisible(true);

		setBorderHidden(false);

		setPressed(false);
			updateAppearance();

		invalidate();
		setChildrenTouchable(false);

		updateFlags.setBits(32);
	}

	 public void setBorderHidden(boolean hide)
	{
		frame.setVisible(!hide);
	}

	public void setEnabled(boolean isEnabled)
	{
		if(this.isEnabled != isEnabled)
		{
			this.isEnabled = isEnabled;
			updateAppearance();
		}
	}

	@Override
	public void onStateChanged()
	{
		updateAppearance();
	}

	private void updateAppearance()
	{
		// The touch highlight takes precedence in the tint; a pressed button is drawn at alpha
		// 0xc0, otherwise opaque.
		if(isEnabled && isTouchable() && isTouchActive())
			frame.setTint(0x808080c0,true);
		else
		{
			if(isPressedState)
			{
				frame.setTint(0x80,false);
			}
			else
			{
				frame.setTint(0x80 , false);
			}
		}
		frame.setAlpha(isPressedState ? 0xc0 : 0xff);

		// The label colour changes only when not pressed; a selected button gets an orange label.
		if(!isPressedState)
		{
			{
				if(isSelected3())
				{
					int temp = textColor;
					frame.setColor(0);
					frame.setTint(0x808080c0,true);
					int colorRGB = SLColor.rgb(255, 192, 0);
					label.setColor(colorRGB);
				}
				else
				{
					label.setColor(textColor);
					frame.setColor(0);
				}
			}
		}
	}

	private SLImage bgImage = null;
	private CTextView label = null;
	private SLView container = null;
	private CFrameView frame = null;

	private boolean isSelected = false;
	private boolean isEnabled = true;
	private boolean isPressedState = false;
	private int buttonState = 0;
	private int textColor = 0;

	/** The tag is the button's text, which findChild looks up. */
	public void setTag(String text)
	{
		setText(text);
	}
}
