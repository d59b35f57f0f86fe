/*
 * Static helpers whose state methods have empty bodies; both random methods ignore their argument
 * and return SLFunc.nextRandom(65536), and setWait forwards to setState.
 */
package com.valvirio.android_googleplay.dq1_gp;

public class GameSys {

	public  static void clearState() { }
	public  static void setState(int state) { }
	public  static void setPair(int x, int y) { }
	public  static void setTriple(int x, int y, int w) { }
	public  static void resetState() { }
	public  static void releaseState() { }

	public static int rollRandom(Dq1 o) {
		return SLFunc.nextRandom(65536);
	}

	public static int nextRandom(Dq1 o) {
		return rollRandom(o);
	}

	public static void setWait(int state) {
		setState(state);
	}
}
