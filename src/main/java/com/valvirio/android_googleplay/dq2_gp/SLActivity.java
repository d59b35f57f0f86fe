package com.valvirio.android_googleplay.dq2_gp;

import android.app.Activity;

/**
 * Base activity of the game: the engine posts work to the UI thread through PostRunnable.
 */
public class SLActivity extends Activity {

	public void PostRunnable(Runnable run) {
		runOnUiThread(run);
	}
}
