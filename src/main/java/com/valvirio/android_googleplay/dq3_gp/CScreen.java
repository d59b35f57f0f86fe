package com.valvirio.android_googleplay.dq3_gp;

/**
 * Size of the area the UI screens lay out in (the name input is 320 by 286).
 */
final class CScreen {
	static final float width = 320.f;
	static final float height = 286.f;
}
