/*
 * A key button made of a frame image and a centred label, both under a root child view. The
 * enabled, selected and pressed flags drive refreshState. Setters call it only when a flag
 * actually changes, and onStateChanged calls it as well. resetText restores the default look and
 * also runs from the constructor.
 */
package com.valvirio.android_googleplay.dq2_gp;

class CUIButton extends CUIViewBase
{
	public CUIButton()
	{
		icon		= CUIView.getImage(BUTTON_NORMAL);
		label		= new CTextView("", 0xf0f0e8ff);
		frame		= new CFrameView(icon);
		frame.setMode(icon, 1);
		setScale(50.0f, 100.0f);

		root		= new SLView();
		root.setRemoved(false);

		root.addChild(frame);
		root.addChild(label);

		resetText();
	}

	@Override
	public void setScale(float wi, float he)
	{
		// Keeps the frame the same size and the label centred, so 50 by 40 puts the label at (25,
		// 20).
		super.setScale(wi, he);
		frame.setScale(wi, he);
		label.setPosition(wi / 2.0f, he / 2.0f);
	}

	public void setText6(String string)
	{
		label.setText(string);
	}

	@Override
	public void setTextSize(float result)
	{
		label.setFontSize(result);
	}

	@Override
	public void setActive(boolean on)
	{
		// Selection is also passed on to each CUIViewBase child.
		if ( on != (selected) )
		{
			selected = on;
			refreshState();
		}
		SLView [] cloned = snapshotChildren();
		for ( int i = 0; i < cloned.length; i++ )
		{
			CUIViewBase child = cloned[i] instanceof CUIViewBase
				? (CUIViewBase) cloned[i] : null;
			if ( child != null )
			{
				child.setActive(on);
			}
		}
		
	}

	public void setMode(int nex)
	{
		if ( nex != mode )
		{
			this.mode = nex;
			refreshState();
		}
	}

	public void setFrameVisible(boolean visible)
	{
		frame.setEnabledFlag(visible);
	}

	public void resetText()
	{
		setVisible(false);
		setButtonEnabled(true);
		frame.setLocked(false);
		processRemovals();

		textColor = 0xf0f0e8ff;
		this.label.setName("");
		label.setLabelVisible(false);
		label.setFontSize(14.0f);
		label.clearAlignment();
		setMode(0);
		addChild(root);
		setFrameVisible(true);
		setTouchable(true);
		setEnabledFlag(true);
		setFrameHidden(false);
		// setActive(false) refreshes only when selected changes, so an explicit refreshState
		// follows it.
		setActive(false);
		refreshState();

		resetTouch();
		setChildrenEnabled(false);
		flags.set(32);
	}

	public void setFrameHidden(boolean off)
	{
		frame.setEnabledFlag(! off);
	}

	public void setButtonEnabled(boolean on)
	{
		if ( enabled != on )
		{
			enabled = on;
			refreshState();
		}
	}

	@Override
	public boolean isDisabled()
	{
		// A selected button counts as disabled.
		return selected;
	}

	public boolean isPressed()
	{
		return pressed;
	}

	/**
	 * A selected button draws its frame at alpha 192 and keeps its label colour. Otherwise a
	 * pressed button gets an orange label and the others use textColor.
	 */
	private void refreshState()
	{
		if ( enabled && isPendingDrag() && isTouchActive() )
		{
			frame.updateFlag(0x808080c0, true);				// highlight based on pending
		}
		else if ( selected )
		{
			frame.updateFlag(128, false);
		}
		else
		{
			frame.updateFlag(128, false);
		}
		frame.setAlpha(selected ? 192 : 255);

		if(selected){}
		else
		{
			if(isPressed())
			{
				int color = textColor;
				frame.setPageIndex(0);
				frame.updateFlag(0x808080c0, true);
				color = SLColor.rgb(0xff, 0xc0, 0x00);
				label.setColor(color);
			}
			else
			{
				label.setColor(textColor);
				frame.setPageIndex(0);
			}
		}
	}

	@Override
	public void onStateChanged()
	{
		refreshState();
	}

	private static final int BUTTON_NORMAL			= 3;

	private CFrameView frame	= null;
	private SLImage icon		= null;
	private CTextView label		= null;
	private SLView root			= null;
	private boolean pressed		= false;
	private boolean enabled		= true;
	private boolean selected	= false;
	private int mode			= 0;
	private int textColor		= 0;
}
