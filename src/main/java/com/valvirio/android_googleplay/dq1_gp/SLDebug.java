/*
 * Static timers: markStart saves SLFunc.microTime, and recordFirst and recordSecond save the time
 * passed since that mark. markStart must come first, or the time passed is measured from a
 * startTime of 0.
 */
package com.valvirio.android_googleplay.dq1_gp;

final class SLDebug {
	private static long		startTime;
	private static long		firstElapsed;
	private static long		secondElapsed;
	private static SLBit	flags = new SLBit();
	
	public static void reset() {
		flags.setValue(0);
		startTime = 0L;
		secondElapsed = 0L;
		firstElapsed = 0L;
	}
	public static void markStart() {
		startTime = SLFunc.microTime();
	}
	public static void recordFirst() {
		firstElapsed = SLFunc.microTime() - startTime;
	}
	public static void recordSecond() {
		secondElapsed = SLFunc.microTime() - startTime;
	}
}
