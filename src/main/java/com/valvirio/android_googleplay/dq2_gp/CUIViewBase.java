/*
 * Supplies no-op defaults for panel hooks, an isDisabled that returns false, and a resetState that
 * only clears touch state.
 */
package com.valvirio.android_googleplay.dq2_gp;

class CUIViewBase extends SLView
{
	public CUIViewBase() {}
	
	public void setTextSize(float paramFloat) {}
	
	public void reset(int paramInt) {}
	
	public void setActive(boolean paramBoolean) {}
	
	public boolean isDisabled()
	{
		return false;
	}

	public void resetState()
	{
		resetTouch();
	}
}
