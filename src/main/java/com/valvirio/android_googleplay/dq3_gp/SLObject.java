package com.valvirio.android_googleplay.dq3_gp;

public class SLObject {
	protected String text = "";
	
	public SLObject() {
		init();
	}

	private void init() {
		clearText();
	}

	private void clearText() {
		text = "";
	}
	
	public void reset() {
	}

	public final String getText()
	{
		// Returns a fresh copy, while setText stores the reference it is given.
		return new String(text);
	}
	public void setText(String key)
	{
		text = key;
	}
}
