package com.valvirio.android_googleplay.dq2_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/** Game 2 started on its downloaded data, driven frame by frame as the GL thread would. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	Game game;
	Dq2 dq2;

	/** Puts the stand-in server's dq2 data where DLActivity stores it. */
	static void installData() throws Exception {
		File dir = new File(DLActivity.getDataPath());
		dir.mkdirs();
		try (InputStream in = GameTest.class.getResourceAsStream("/standin/sqmk/res/dq2a/dq2_002_000.dat")) {
			Files.copy(in, new File(dir, DLActivity.RESOURCE_FILE_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Before
	public void start() throws Exception {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
		installData();
		Dq2.instance = null;
		game = Robolectric.buildActivity(Game.class).setup().get();
		game.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		frames(2);
		dq2 = Dq2.getInstance();
	}

	/** What the GL thread does each frame: onDrawFrame ticks the game loop. */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.gameLoop.tick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	boolean framesUntil(BooleanSupplier done, int max) {
		for (int i = 0; i < max && !done.getAsBoolean(); i++) {
			frames(1);
		}
		return done.getAsBoolean();
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		game.gameLoop.touchPanel.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(2);
	}

	/** Taps the middle of a view as the screen shows it. */
	void tap(SLView v) {
		SLVec2 p = v.getWorldPosition();
		SLVec2 s = v.getWorldSize();
		tap(p.x + v.getScale().x * s.x / 2.0F, p.y + v.getScale().y * s.y / 2.0F);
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
}
