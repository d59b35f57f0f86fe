/*
 * Robolectric tests that start the Game activity on data copied from a test resource, then drive
 * it by calling the game loop's tick and idling the main looper, as the GL renderer would each
 * frame. Helpers turn screen coordinates or views into touch events on the loop's touch panel,
 * with frames run around each press and release, and framesUntil polls a condition once per frame
 * up to a bound. Setup must run first: it resets the Dq2 singleton, launches the activity and
 * takes the fresh instance that every helper and test reads. newGame builds on toTitleMenu,
 * walking the title and log panels through their step values to the world map.
 */
package com.valvirio.android_googleplay.dq2_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/** Game 2 started on its downloaded data, driven frame by frame as the GL thread drives it. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Rebuilt in each setup; frames checks its gameLoop for null before each tick.
	 */
	Game game;
	/**
	 * Read only after two frames have run, so tests see the instance the started game uses.
	 */
	Dq2 dq2;

	/** Puts the stand-in server's dq2 data where DLActivity stores it. */
	static void installData() throws Exception {
		File dir = new File(DLActivity.getDataPath());
		// The result of mkdirs is ignored; a directory that already exists is fine.
		dir.mkdirs();
		// A missing resource makes setup fail before the activity is built.
		try (InputStream in = GameTest.class.getResourceAsStream("/standin/sqmk/res/dq2a/dq2_002_000.dat")) {
			// REPLACE_EXISTING lets each setup overwrite the file an earlier test left behind.
			Files.copy(in, new File(dir, DLActivity.RESOURCE_FILE_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Before
	public void start() throws Exception {
		// Registers the data directory with 1 << 20 blocks, 1 << 19 of them free and available, so
		// any free-space check the activity makes sees room.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
		installData();
		// Drops the static instance an earlier test in the same process left, before the next
		// activity starts.
		Dq2.instance = null;
		// setup() takes the activity through create, start and resume.
		game = Robolectric.buildActivity(Game.class).setup().get();
		// Gives the window focus, as a device does after resume, before any frame runs.
		game.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		frames(2);
		dq2 = Dq2.getInstance();
	}

	/** What the GL thread does each frame: the renderer's onDrawFrame ticks the game loop. */
	void frames(int n) {
		// Stops at once when gameLoop is null, so calling this on a game without a loop runs no
		// frame.
		for (int i = 0; i < n && game.gameLoop != null; i++) {
			game.gameLoop.tick();
			// Runs whatever the tick posted to the main thread before the next frame starts.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Checks done before each frame and once more after the last, so a condition met on the final
	 * frame still returns true; met after 3 frames with max 50, it runs just 3.
	 */
	boolean framesUntil(BooleanSupplier done, int max) {
		for (int i = 0; i < max && !done.getAsBoolean(); i++) {
			frames(1);
		}
		return done.getAsBoolean();
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Both down time and event time are now, with meta state 0; the event goes straight to the
		// touch panel, not through the activity.
		game.gameLoop.touchPanel.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		try { Thread.sleep(2); } catch (InterruptedException e) { throw new AssertionError(e); } // a release in the press's millisecond is no tap
		touch(MotionEvent.ACTION_UP, x, y);
		frames(2);
	}

	/** A touch at x, y held past the pad's first 100 ms, frames running while it is held, then let go. */
	void hold(float x, float y) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		Thread.sleep(150);
		frames(10);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(2);
	}

	/** Taps the middle of a view where the screen shows it. */
	void tap(SLView v) {
		// Scaled half size added to the world position: position (10, 20), size (100, 40), scale 1
		// taps (60, 40).
		SLVec2 p = v.getWorldPosition();
		tap(p.x + v.getScale().x * v.getWorldSize().x / 2.0F, p.y + v.getScale().y * v.getWorldSize().y / 2.0F);
	}

	/** Skips the logo and the staff cards with a tap each; the title's menu is up. */
	void toTitleMenu() {
		// Each wait is bounded, so a title that never reaches the state fails the assertion
		// instead of looping.
		assertTrue(framesUntil(() -> dq2.title.state[0] == 5, 50));
		tap(160, 240);
		assertTrue(framesUntil(() -> dq2.title.state[0] == 10, 200));
		tap(160, 240);
		assertTrue(framesUntil(() -> dq2.title.state[0] == 20 && dq2.title.state[1] == 40, 50));
		// Lets the menu finish appearing before its buttons are tapped.
		frames(10);
	}

	/** Adventure log: make a new log in slot 1 with the name typed on the keys, keep the options. */
	void newGame() {
		toTitleMenu();
		Open log = dq2.title.openPanel;
		tap(log.controls[0].getButton());                       // 冒険をする
		assertTrue(framesUntil(() -> log.stepData[0] == 200, 100));
		tap(log.controls[0].getButton());                       // 冒険の書をつくる
		frames(10);
		tap(log.controls[10].getButton());                      // the empty first log
		assertTrue(framesUntil(() -> log.stepData[0] == 400 && log.stepData[1] == 10, 20));
		// Fixed screen points of the name keys, as the labels name them.
		tap(34, 127);                                           // あ
		tap(84, 127);                                           // い
		tap(160, 403);                                          // おわる
		assertTrue(framesUntil(() -> log.stepData[1] == 30, 20));
		tap(log.confirmButton.getButton());                     // name shown as typed: OK
		assertTrue(framesUntil(() -> log.stepData[1] == 40, 20));
		tap(log.confirmButton.getButton());                     // speeds as they are: OK
		// Up to 300 frames to reach the field, then 60 more before the tests read its state.
		assertTrue(framesUntil(() -> dq2.sceneState == 2, 300));
		frames(60);
	}

	@Test
	public void logoStaffCardsTitleAndATapGoesOn() {
		Title title = dq2.title;
		assertTrue("the logo shows", framesUntil(() -> title.state[0] == 5 && title.images[0] != null, 50));
		assertEquals(200, title.images[0].getWidth());
		tap(160, 240);
		assertTrue("a tap skips to the staff cards", framesUntil(() -> title.state[0] == 10, 200));
		assertTrue(framesUntil(() -> title.images[0] != null && title.images[0].getWidth() == 300, 50));
		tap(160, 240);
		assertTrue("a tap skips to the title", framesUntil(() -> title.state[0] == 20 && title.state[1] == 40, 50));
		assertEquals(200, title.images[1].getWidth());
	}

	@Test
	public void newGameWithATypedNameStartsOnTheWorldMap() {
		newGame();
		assertEquals(0, dq2.map.mapId);
		// tileY is counted 16 per map row, as the hill test compares it with 121 * 16.
		assertEquals(1592, dq2.player.tileX);
		assertEquals(1976, dq2.player.tileY);
		assertEquals("あい", dq2.playerData.names[0]);
		assertTrue(dq2.playerData.inParty[0]);
		assertFalse("the companions join later", dq2.playerData.inParty[1]);
		assertEquals("the hero starts with item 18 equipped", 0x112, dq2.playerData.inventory[0][0]);
	}

	@Test
	public void walkingWithThePadStopsAtTheHills() throws Exception {
		newGame();
		CKeyView pad = dq2.keyView;
		assertTrue("the opening gave the pad back", pad.isEnabled());
		// The centre of the pad's bounds, so the later move reads as a push in one direction.
		float x = (pad.bounds.left + pad.bounds.right) / 2, y = (pad.bounds.top + pad.bounds.bottom) / 2;
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		touch(MotionEvent.ACTION_MOVE, x, y - 100);              // pad pushed up
		Thread.sleep(150);                                      // past the pad's 100 ms hint
		assertTrue("the hero walks north", framesUntil(() -> dq2.player.tileY < 1976, 20));
		// 121 * 16 = 1936; the map must also have stopped redrawing, or the hero may still be
		// moving.
		assertTrue("and stops below the hill ridge of row 120", framesUntil(() -> dq2.player.tileY == 121 * 16 && !dq2.map.needsRedraw, 200));
		// Forty more frames with the pad still held show the hero does not pass the ridge.
		frames(40);
		assertEquals(121 * 16, dq2.player.tileY);
		assertEquals(1592, dq2.player.tileX);
		touch(MotionEvent.ACTION_UP, x, y - 100);
	}

	@Test
	public void anEncounterIsFoughtWithAttackUntilTheMonstersFallAndPays() throws Exception {
		newGame();
		// Sets hp and maxHp together so the hero starts at full health.
		dq2.playerData.hp[0] = dq2.playerData.maxHp[0] = 200;    // monsters strike back: a hero who outlasts them
		Battle battle = dq2.battle;
		battle.startEncounter(0);                               // as a step on the world map starts it
		assertTrue(battle.active);
		assertTrue("a monster appears", battle.hp[0] > 0);
		assertTrue("the hero is asked for a command", framesUntil(() -> battle.phase[0] == 2 && battle.inputting, 600));
		SLView attack = battle.menuButtons[0].getButton();
		// The bottom edge of the attack button, position plus scaled height, must lie within the
		// view height.
		assertTrue("its buttons show on the screen", attack.getWorldPosition().y + attack.getScale().y * attack.getWorldSize().y <= SLRender3D.viewHeight);
		// At most 400 rounds of 5 frames; a tap is sent only when a command is awaited with action
		// flag 100 or the won screen waits.
		for (int round = 0; round < 400 && battle.active; round++) {
			if (battle.phase[0] == 2 && battle.actionFlags[0] == 100) {
				tap(battle.menuButtons[0].getButton());             // こうげき
			} else if (battle.phase[0] == 8 && battle.phase[1] == 10) {
				tap(160, 240);                                  // the won battle stays up until a tap
			}
			frames(5);
		}
		assertFalse("the battle is over", battle.active);
		assertEquals(0, battle.countInRow(-1));
		assertTrue("the hero gains the monsters' experience", dq2.playerData.exp[0] > 0);
		assertTrue("and their gold", dq2.playerData.gold > 0);
		Thread.sleep(600);                                      // the field's menus come back 500 ms after it
		frames(5);
		int x = dq2.player.tileX;
		CKeyView pad = dq2.keyView;
		float px = (pad.bounds.left + pad.bounds.right) / 2, py = (pad.bounds.top + pad.bounds.bottom) / 2;
		touch(MotionEvent.ACTION_DOWN, px, py);
		frames(2);
		// Pushes the pad 100 to the right, so tileX must grow.
		touch(MotionEvent.ACTION_MOVE, px + 100, py);
		Thread.sleep(150);
		assertTrue("the pad walks on: the battle's list no longer lies over it", framesUntil(() -> dq2.player.tileX > x, 40));
	}

	@Test
	public void backAsksAndYesGoesBackToThePortal() throws Exception {
		newGame();
		// Calls the key handler directly, not through dispatch.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frames(3);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("アプリを終了しますか?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		frames(3);
		// Compared by class name, since the started activity lives in another package.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.valvirio.android_googleplay.dqportal_gp.PortalActivity", next.getComponent().getClassName());
		assertTrue(game.isFinishing());
	}

	@Test
	public void theGamesLoopThreadEndsWhenTheGameIsFinished() throws Exception {
		Thread loop = game.gameLoop.thread;
		assertTrue(loop.isAlive());
		game.finish();
		// The join is bounded at 2000 ms, so a loop that never ends fails the assertion instead of
		// hanging the run.
		loop.join(2000);
		assertFalse("a finished game leaves no loop thread running", loop.isAlive());
	}

	@Test
	public void theAdventureLogListsEachMembersNameFromTheSave() {
		newGame();
		dq2.playerData.names[1] = "ムーン";
		dq2.playerData.names[2] = "サマル";
		// save writes to the slot set just before; getName then reads each member's name back by
		// slot and member index.
		dq2.dataFile.slot = 1;
		dq2.dataFile.save();
		assertEquals(1, dq2.dataFile.getStatus(1));
		assertEquals("あい", dq2.dataFile.getName(1, 0));
		assertEquals("ムーン", dq2.dataFile.getName(1, 1));
		assertEquals("サマル", dq2.dataFile.getName(1, 2));
	}
}
