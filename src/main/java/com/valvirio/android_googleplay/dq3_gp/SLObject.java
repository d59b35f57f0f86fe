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

	public final String getName()
	{
		// Returns a fresh copy, while setName stores the reference it is given.
		return new String(text);
	}
	public void setName(String key)
	{
		text = key;
	}
}
