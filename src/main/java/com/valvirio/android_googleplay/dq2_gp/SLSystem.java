package com.valvirio.android_googleplay.dq2_gp;

/**
 * The engine's run state: a request to quit, which GameLoop checks after each frame and answers by
 * finishing the activity.
 */
public class SLSystem {
	private static boolean exitRequested;

	public static void init() {
		exitRequested = false;
	}

	public static boolean isExitRequested() {
		return exitRequested;
	}

	public static void exit() {
		exitRequested = true;
	}
}
