/*
 * When initialized, clears the game's popup flag and calls Open.launchPortal() if clearText()
 * returns true.
 */
package com.valvirio.android_googleplay.dq1_gp;

public class FinishDialog extends SLDialog {
	
	@Override
	protected void initialize() {
		super.initialize();
		APP.gameMain.popupActive = false;
		if(clearText()) {
			Open.launchPortal();
		}
	}
}
