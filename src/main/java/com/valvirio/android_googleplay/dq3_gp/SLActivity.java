package com.valvirio.android_googleplay.dq3_gp;

import android.app.Activity;

/**
 * Base of the game's activity: engine code posts work to the UI thread through it.
 */
public abstract class SLActivity extends Activity {
	public abstract void postTask(Runnable runnable);

	public void runOnUi(Runnable runnable) {
		postTask(runnable);
	}
}
