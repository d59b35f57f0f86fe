package com.valvirio.android_googleplay.dq1_gp;

/**
 * Default hooks do nothing; CUIView overrides them.
 */
class CUIViewBase extends SLView {
	
	public CUIViewBase() {
	}

	public void setTextAlpha(float n) {
	}

	public void resetSelection(int flags) {
	}

	public void setDisabled(boolean state) {
	}

	public boolean isDisabled() {
		return false;	
	}
}
