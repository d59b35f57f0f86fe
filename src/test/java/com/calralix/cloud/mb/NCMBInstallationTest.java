/*
 * Tests NCMBInstallation as PortalActivity's startup drives it. The first start must save
 * deviceToken, deviceType "android" and sdkVersion "0.9" to the backend and keep a local copy. A
 * later start must update the same objectId. An objectId the backend does not know must remove the
 * local file and clear currentInstallation. A failed save must keep both. The tests share two
 * copies of the registration: the static currentInstallation, which they reset, and the file in
 * the app's NCMB directory, read through NCMBObject.loadObject.
 */
package com.calralix.cloud.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvirio.android_googleplay.dqportal_gp.PortalActivity;

import host.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Push registration as the portal starts it: saved to the backend and kept locally, updated, forgotten. */
@RunWith(RobolectricTestRunner.class)
public class NCMBInstallationTest {
	private File localFile;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		NCMBInstallation.currentInstallation = null; // a new process
		Context app = RuntimeEnvironment.getApplication();
		// This is the file whose existence the tests check before reading the local copy, and
		// whose deletion the unknown-id test waits for.
		localFile = new File(app.getDir("NCMB", Context.MODE_PRIVATE), "currentInstallation");
	}

	/** Starts the portal and waits until the registration is saved locally; returns the saved installation. */
	private NCMBInstallation startApp(String waitForField) throws Exception {
		Robolectric.buildActivity(PortalActivity.class).setup();
		// one read a check: the app may be writing the file again between two reads
		assertTrue(PushDevice.until(() -> { NCMBInstallation saved = localFile.exists() ? local() : null; return saved != null && saved.getField(waitForField) != null; }, 20000));
		return local();
	}

	private static NCMBInstallation local() {
		return (NCMBInstallation) NCMBObject.loadObject(NCMB.context, "currentInstallation");
	}

	private static NCMBInstallation onBackend(String objectId) throws Exception {
		return NCMBInstallation.getQuery().whereEqualTo("objectId", objectId).getFirst();
	}

	@Test
	public void firstStartSavesTheInstallationWithItsDeviceToken() throws Exception {
		NCMBInstallation saved = startApp("createDate");
		String token = saved.getStringField("deviceToken");
		assertNotNull(token);
		NCMBInstallation backend = onBackend(saved.getObjectId());
		assertEquals(token, backend.getStringField("deviceToken"));
		assertEquals("android", backend.getStringField("deviceType"));
		assertEquals("0.9", backend.getStringField("sdkVersion"));
	}

	@Test
	public void nextStartUpdatesTheSameInstallation() throws Exception {
		String objectId = startApp("createDate").getObjectId();
		// Clearing the field between starts leaves the second start only the local file to go on,
		// so an unchanged objectId shows the file was reused.
		NCMBInstallation.currentInstallation = null;
		NCMBInstallation again = startApp("updateDate");
		assertEquals(objectId, again.getObjectId());
		assertNotNull(onBackend(objectId).getField("updateDate"));
	}

	@Test
	public void installationTheBackendDoesNotKnowIsDeletedLocally() throws Exception {
		startApp("createDate");
		// Only the in-memory id changes; the next portal start is expected to delete the local
		// file and clear currentInstallation for an id the backend rejects.
		NCMBInstallation.currentInstallation.setObjectId("unknown");
		Robolectric.buildActivity(PortalActivity.class).setup();
		assertTrue(PushDevice.until(() -> !localFile.exists(), 20000));
		assertNull(NCMBInstallation.currentInstallation);
	}

	@Test
	public void failedSaveKeepsTheLocalInstallation() throws Exception {
		String objectId = startApp("createDate").getObjectId();
		// A one-element array, because the anonymous callback can capture only effectively final
		// locals yet must hand the error back.
		NCMBException[] error = new NCMBException[1];
		// With StandIn stopped the save reports an error; the finally block starts it again even
		// if the wait fails.
		StandIn.stop();
		try {
			NCMBInstallation.getCurrentInstallation().save(new SaveCallback() {
				@Override
				public void done(NCMBException e) {
					error[0] = e;
				}
			});
			assertTrue(PushDevice.until(() -> error[0] != null, 20000));
		} finally {
			StandIn.start();
		}
		// After the failed save, the local file and the same objectId must remain.
		assertTrue(localFile.exists());
		assertEquals(objectId, NCMBInstallation.currentInstallation.getObjectId());
	}
}
