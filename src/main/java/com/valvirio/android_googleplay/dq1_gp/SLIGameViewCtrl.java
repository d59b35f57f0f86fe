package com.valvirio.android_googleplay.dq1_gp;

/**
 * Per-frame update hook, implemented by SLGameView.
 */
interface SLIGameViewCtrl {
	public abstract void update();
}
