package com.valvirio.android_googleplay.dq3_gp;

/**
 * Game-wide requests that GameLoop polls after each frame. A portal request makes it start the
 * portal and end the game.
 */
public final class SLSystem {
	private static boolean portalRequested = false;

	static void init() {
		portalRequested = false;
	}

	public static void requestPortal() {
		portalRequested = true;
	}

	public static boolean isPortalRequested() {
		return portalRequested;
	}
}
