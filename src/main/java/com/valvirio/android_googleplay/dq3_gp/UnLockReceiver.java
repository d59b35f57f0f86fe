/*
 * Resumes the game loop once the user unlocks the device, then unregisters itself, so each
 * registration resumes the loop only once.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class UnLockReceiver extends BroadcastReceiver {
	final Game game;

	UnLockReceiver(Game game)
	{
		this.game = game;
	}

	public void onReceive(Context context, Intent intent) {
		if (game.gameLoop != null)
			game.gameLoop.resume();
		game.unregisterReceiver(game.unlockReceiver);
	}
}
