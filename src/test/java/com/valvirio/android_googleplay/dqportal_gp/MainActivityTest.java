package com.valvirio.android_googleplay.dqportal_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.valvirio.android_googleplay.dqportal_gp.model.PrefsStr;

import host.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;

/** The boot screen's jobs: save files, the copyright, the portal, and the UUID file's check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		Device.grantPermissions();
	}

	@After
	public void tearDown() throws Exception {
		StandIn.start();
	}

	/** Starts the app and lets the logo fade; returns the activity the boot screen started. */
	private Intent boot(MainActivity[] main) throws Exception {
		// The one-element array is an out-parameter, because callers need both the activity (for
		// loadUUID and getFilesDir) and the returned intent.
		main[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
		return Device.nextStarted(5000);
	}

	@Test
	public void firstStartMakesSaveFilesFetchesCopyrightAndOpensPortal() throws Exception {
		MainActivity[] main = new MainActivity[1];
		Intent portal = boot(main);
		assertNotNull("the portal opens", portal);
		assertEquals(PortalActivity.class.getName(), portal.getComponent().getClassName());

		String[] uuid = new String[1];
		// loadUUID returns 0 for a readable file and puts the text in uuid[0]. 36 is the canonical
		// UUID form: 32 hex digits plus 4 hyphens (8-4-4-4-12).
		assertEquals(0, MainActivity.loadUUID(main[0], uuid));
		assertEquals(36, uuid[0].length());
		assertEquals(4096, new File(main[0].getFilesDir(), "save.bin").length());
		assertTrue(PrefsStr.Copyright.getValue().startsWith("(C) The portal stand-in server"));

		PortalActivity shown = Robolectric.buildActivity(PortalActivity.class, portal).setup().get();
		assertEquals(PrefsStr.Copyright.getValue(), ((TextView) shown.findViewById(R.id.portal_copyright)).getText().toString());
	}

	@Test
	public void nextStartReadsTheSameUuidBack() throws Exception {
		MainActivity[] main = new MainActivity[1];
		boot(main);
		String[] first = new String[1];
		MainActivity.loadUUID(main[0], first);

		// This second boot replaces main[0] with a fresh MainActivity that reads the file the
		// first boot wrote.
		assertNotNull(boot(main));
		String[] again = new String[1];
		assertEquals(0, MainActivity.loadUUID(main[0], again));
		assertEquals(first[0], again[0]);
	}

	@Test
	public void corruptedUuidFileShowsErrorAndOkEndsTheApp() throws Exception {
		MainActivity[] main = new MainActivity[1];
		boot(main);
		File dir = new File(SaveFile.getExternalDir());
		File uuidFile = null;
		// The UUID file is taken to be the single file inside a subdirectory of the external
		// directory. If several qualify, the last one listed is kept.
		for (File d : dir.listFiles()) {
			if (d.isDirectory() && d.listFiles() != null && d.listFiles().length == 1) uuidFile = d.listFiles()[0];
		}
		try (RandomAccessFile f = new RandomAccessFile(uuidFile, "rw")) {
			// This flips the byte at offset 500, which assumes the file is longer than 500 bytes.
			// XOR with 0x55 always changes a byte's value.
			f.seek(500);
			int b = f.read();
			f.seek(500);
			f.write(b ^ 0x55);
		}
		// 2 is the status loadUUID gives for the damaged file, unlike the 0 for a good one.
		assertEquals(2, MainActivity.loadUUID(main[0], new String[1]));

		// A new boot over the damaged file puts up the error dialog, and getLatestAlertDialog
		// returns the most recent one.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(again.getString(R.string.ERROR_MESSAGE), shadowOf(dialog).getMessage().toString());
		assertTrue("OK ends the app", Device.trapExit(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
		assertTrue(again.isFinishing());
		assertTrue("the damaged file is gone", !uuidFile.exists());
	}

	@Test
	public void serverDownStillOpensThePortal() throws Exception {
		StandIn.stop();
		MainActivity[] main = new MainActivity[1];
		Intent portal = boot(main);
		assertNotNull(portal);
		assertEquals(PortalActivity.class.getName(), portal.getComponent().getClassName());
		assertEquals("", PrefsStr.Copyright.getValue());
	}
}
