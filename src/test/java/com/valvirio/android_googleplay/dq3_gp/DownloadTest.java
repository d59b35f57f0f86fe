/*
 * Runs game 3's download from the portal: a tap on the list's third row starts DLActivity, the
 * start question is answered Yes, and the test waits for the Game activity to start. StandIn.start
 * and StandIn.stop switch the server the download reaches, so one test can fail a fetch and then
 * retry it. Results are checked on disk in DLActivity's download directory: the data file with its
 * CRC32 appended and the dl.bin state file. One test calls onLoaded directly on a local file to
 * hit the checksum path.
 */
package com.valvirio.android_googleplay.dq3_gp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.valvirio.android_googleplay.dqportal_gp.PortalActivity;
import com.valvirio.android_googleplay.dqportal_gp.R;

import com.valvirio.android_googleplay.dqportal_gp.Device;

import host.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

/** Game 3's data download, started from the portal's game-3 row, against the stand-in content server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Built anew before each test.
	 */
	PortalActivity portal;
	/**
	 * The directory DLActivity downloads into; the tests read and delete files here.
	 */
	File dir = new File(DLActivity.getDownloadDir());

	@Before
	public void setUp() throws Exception {
		// Started before the portal is built, so the portal and any download reach a running
		// server.
		StandIn.start();
		portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
	}

	static boolean until(BooleanSupplier cond) throws InterruptedException {
		// Device.until is given a limit of 5000 and returns false if cond never held within it.
		return Device.until(cond, 5000);
	}

	static Intent nextStarted(Activity from) throws InterruptedException {
		Intent[] next = new Intent[1];
		// The lambda stores each polled intent in a one-element array because a lambda cannot
		// assign a local; next[0] stays null if nothing was started in time.
		until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** A tap on the portal's game-3 row (Game III, the list's third). */
	void tapGame3() throws InterruptedException {
		ListView games = portal.findViewById(R.id.portal_list);
		// Waits for all three rows before it clicks the third, at position and id 2.
		assertTrue(until(() -> games.getAdapter().getCount() == 3));
		games.performItemClick(games.getAdapter().getView(2, null, games), 2, 2);
	}

	/** The download screen the game-3 row opens, its question answered Yes. */
	DLActivity startAndAnswerYes() throws InterruptedException {
		tapGame3();
		Intent intent = nextStarted(portal);
		assertEquals(DLActivity.class.getName(), intent.getComponent().getClassName());
		DLActivity dl = Robolectric.buildActivity(DLActivity.class, intent).setup().get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must be the DOWNLOAD_START question before its positive button is pressed.
		assertEquals(portal.getString(R.string.DOWNLOAD_START), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the Yes click posted.
		shadowOf(Looper.getMainLooper()).idle();
		return dl;
	}

	static byte[] served() throws Exception {
		// The same resource the server serves, read here as the expected payload.
		try (InputStream in = DownloadTest.class.getResourceAsStream("/standin/sqmk/res/dq3/dq3_001_000.dat")) {
			return in.readAllBytes();
		}
	}

	@Test
	public void firstStartDownloadsWithProgressNextStartSkipsIt() throws Exception {
		DLActivity dl = startAndAnswerYes();
		assertTrue(dl.progressDialog.isShowing());
		assertEquals(Game.class.getName(), nextStarted(dl).getComponent().getClassName());
		assertEquals(100, dl.progressDialog.getProgress());

		byte[] payload = served();
		// DataOutputStream writes the CRC32 as a big-endian int, so the stored file must be the
		// payload's n bytes followed by 4 checksum bytes.
		CRC32 crc = new CRC32();
		crc.update(payload);
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		stored.write(payload);
		new DataOutputStream(stored).writeInt((int) crc.getValue());
		assertArrayEquals(stored.toByteArray(), Files.readAllBytes(new File(dir, "dq3_001_000.dat").toPath()));
		try (DataInputStream state = new DataInputStream(new FileInputStream(new File(dir, "dl.bin")))) {
			// The first two ints are skipped; only the third, -1 when every item is done, is
			// checked.
			state.readInt();
			state.readInt();
			assertEquals("all items done", -1, state.readInt());
		}

		// With the data stored, a second tap on the row must start Game without the download
		// screen.
		tapGame3();
		assertEquals("the next start goes straight to the game", Game.class.getName(), nextStarted(portal).getComponent().getClassName());
	}

	@Test
	public void failedDownloadShowsErrorAndRetryWorks() throws Exception {
		// With the server stopped, the fetch fails and the DOWNLOAD_ERROR dialog appears. The
		// server is started again before the positive button is pressed, so the retry can finish.
		StandIn.stop();
		DLActivity dl = startAndAnswerYes();
		String error = portal.getString(R.string.DOWNLOAD_ERROR);
		assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		StandIn.start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Game.class.getName(), nextStarted(dl).getComponent().getClassName());
	}

	@Test
	public void aWrongChecksumShowsSaveErrorAndKeepsNoData() throws Exception {
		// Built without an intent; the test feeds onLoaded directly instead of downloading.
		DLActivity dl = Robolectric.buildActivity(DLActivity.class).setup().get();
		File temp = File.createTempFile("temp", ".bin");
		// Four data bytes and four trailing bytes that do not match their CRC32, as the expected
		// SAVE_ERROR shows.
		Files.write(temp.toPath(), new byte[] {1, 2, 3, 4, 0, 0, 0, 0});
		// Deleted first, so the final check proves the rejected data was not kept.
		new File(dir, "dq3_001_000.dat").delete();
		dl.onLoaded("http://127.0.0.1/res/dq3/dq3_001_000.dat", temp.getPath(), true, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(portal.getString(R.string.SAVE_ERROR),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(new File(dir, "dq3_001_000.dat").exists());
	}
}
