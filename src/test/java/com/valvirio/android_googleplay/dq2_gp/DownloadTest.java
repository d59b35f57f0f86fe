/*
 * Drives the portal's game list under Robolectric: a click on the list's second row makes the
 * portal start DLActivity, that activity is built from the captured intent, and answering Yes to
 * its question starts the download from the server that StandIn.start() brings up. The tests then
 * check the progress dialog, which activity starts next, and the two files written under
 * DLActivity.getDataPath(). The first test checks that the resource file is the payload with its
 * CRC32 appended, and that a second click on the row goes straight to Game. The second test stops
 * the server so the error dialog shows, then restarts it before pressing Retry.
 */
package com.valvirio.android_googleplay.dq2_gp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.valvirio.android_googleplay.dqportal_gp.Device;
import com.valvirio.android_googleplay.dqportal_gp.PortalActivity;
import com.valvirio.android_googleplay.dqportal_gp.R;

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
import java.util.zip.CRC32;

/** Game 2's data download, started from the portal's game-2 row, against the stand-in content server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Built anew in setUp for each test, after the server is started, so every test clicks on a
	 * fresh portal list.
	 */
	PortalActivity portal;
	File dir = new File(DLActivity.getDataPath());

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
	}

	/**
	 * Polls for up to 5000 ms. Robolectric's getNextStartedActivity takes the intent off the
	 * activity's queue, so each call returns a start that no earlier call has seen.
	 */
	static Intent nextStarted(Activity from) throws InterruptedException {
		Intent[] next = new Intent[1];
		Device.until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 5000);
		return next[0];
	}

	/** A tap on the portal's game-2 row (Game II, the list's second). */
	void tapGame2() throws InterruptedException {
		ListView games = portal.findViewById(R.id.portal_list);
		// Index 1 is clicked, so all three rows must be in the adapter before the click.
		assertTrue(Device.until(() -> games.getAdapter().getCount() == 3, 5000));
		games.performItemClick(games.getAdapter().getView(1, null, games), 1, 1);
	}

	/** The download screen the game-2 row opens, its question answered Yes. */
	DLActivity startAndAnswerYes() throws InterruptedException {
		tapGame2();
		Intent intent = nextStarted(portal);
		assertEquals(DLActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records a started intent and does not launch it, so the download screen
		// is built here from that same intent.
		DLActivity dl = Robolectric.buildActivity(DLActivity.class, intent).setup().get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(portal.getString(R.string.DOWNLOAD_START), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever work the Yes button posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return dl;
	}

	@Test
	public void firstStartDownloadsWithProgressNextStartSkipsIt() throws Exception {
		DLActivity dl = startAndAnswerYes();
		assertTrue(dl.dlg.isShowing());
		assertEquals(Game.class.getName(), nextStarted(dl).getComponent().getClassName());
		assertEquals(100, dl.dlg.getProgress());

		byte[] payload;
		try (InputStream in = DownloadTest.class.getResourceAsStream("/standin/sqmk/res/dq2a/dq2_002_000.dat")) {
			payload = in.readAllBytes();
		}
		CRC32 crc = new CRC32();
		crc.update(payload);
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		stored.write(payload);
		// crc.getValue() holds the unsigned 32-bit checksum in a long, and the cast keeps its low
		// 32 bits; writeInt then appends them as four big-endian bytes after the payload.
		new DataOutputStream(stored).writeInt((int) crc.getValue());
		assertArrayEquals(stored.toByteArray(), Files.readAllBytes(new File(dir, DLActivity.RESOURCE_FILE_NAME).toPath()));
		try (DataInputStream state = new DataInputStream(new FileInputStream(new File(dir, DLActivity.OPTION_FILE_NAME)))) {
			// The first two ints of the option file are read only to get past them; the third is
			// the one the test checks.
			state.readInt();
			state.readInt();
			assertEquals("all items done", -1, state.readInt());
		}

		tapGame2();
		assertEquals("the next start goes straight to the game", Game.class.getName(), nextStarted(portal).getComponent().getClassName());
	}

	@Test
	public void failedDownloadOffersARetry() throws Exception {
		StandIn.stop();
		DLActivity dl = startAndAnswerYes();
		String error = portal.getString(R.string.DOWNLOAD_ERROR);
		assertTrue(Device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
		// The server comes back before Retry is pressed, so the second attempt can finish and
		// start Game.
		StandIn.start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Game.class.getName(), nextStarted(dl).getComponent().getClassName());
	}
}
