package com.valvirio.android_googleplay.dq1_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Game 1 past the first map: encounters, battle, death, event scripts, the ending, the logs. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	Game game;
	Dq1 dq;

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.loop.update();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		game.loop.touchPanel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		frames(1);
		game.loop.touchPanel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		frames(2);
	}

	void tap(SLView v) {
		tap((v.bounds.left + v.bounds.right) / 2, (v.bounds.top + v.bounds.bottom) / 2);
	}

	/** Starts the game and waits for the adventure-log menu. */
	Open start() {
		game = Robolectric.buildActivity(Game.class).setup().get();
		game.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		dq = Dq1.getInstance();
		game.loop.update();
		until(() -> dq.title.opening.stepState[0] == 50 && dq.title.opening.controls[0] != null, "title menu");
		return dq.title.opening;
	}

	/** A new log named あさか in slot 1, up to the first map. */
	void newGame() {
		Open o = start();
		tap(o.controls[0].getMainView());
		frames(60);
		tap(o.controls[0].getMainView());
		frames(30);
		tap(o.controls[10].getMainView());
		frames(30);
		tap(GameTest.find(o.nameInput, "あぁ##"));
		tap(GameTest.find(o.nameInput, "さ#ざ#"));
		tap(GameTest.find(o.nameInput, "か#が#"));
		tap(GameTest.find(o.nameInput, "おわる"));
		frames(10);
		tap(o.controls[3].getMainView());
		tap(o.okCtrl.getMainView());
		frames(10);
		tap(o.okCtrl.getMainView());
		frames(60);
	}

	/** Lets frames pass until the condition holds, tapping the screen's top now and then to close messages. */
	void until(java.util.function.BooleanSupplier done, String what) {
		for (int i = 0; i < 3000; i++) {
			if (done.getAsBoolean()) return;
			frames(1);
			if (i % 15 == 14) tap(160, 60);
		}
		throw new AssertionError("never: " + what);
	}

	/** Waits for the battle's command menu and picks one of its buttons (0 fight, 1 item, 2 spell, 3 run). */
	void command(int button) {
		Battle b = dq.battle;
		until(() -> !b.started || b.state[0] == 2 && b.viewActive[button] && !dq.message.isShowing, "command menu");
		if (b.started) tap(b.commandViews[button].getMainView());
	}

	/** Picks the first row of the battle's item or spell list. */
	void pickFirst() {
		Battle b = dq.battle;
		until(() -> b.viewActive[0] && b.menuMode != 0, "list");
		tap(b.commandViews[0].getMainView());
	}

	@Test
	public void battle() {
		newGame();
		PlayerData hero = dq.playerData;
		hero.level = 3;
		hero.experience = PlayerData.expTable[3] - 1;
		hero.mp = hero.maxMp = 10;
		hero.addItem(PlayerData.HERB);
		Battle b = dq.battle;
		b.startBattle(5);
		int monsterHp = -1;
		boolean hurt = false;
		// fight: the hero's blow takes the monster's hp (or misses), the monster's turn answers
		for (int round = 0; round < 6 && b.started && !hurt; round++) {
			command(0);
			until(() -> b.state[0] != 2, "turn");
			int hp = hero.hp;
			until(() -> !b.started || b.state[0] == 2, "round");
			hurt = hero.hp < hp || hurt;
			System.out.println("ROUND hp " + hero.hp + " monster " + b.hp + " damage " + b.damage);
		}
		assertTrue(hurt);
		System.out.println("LEVEL " + hero.level + " exp " + hero.experience + " gold " + hero.gold + " started " + b.started);
	}
}
