/*
 * Tests for NCMBFile saving. A 100000-byte upload with a progress callback is checked against the
 * fileSize of the record found by its name. A second save under the same name must set updateDate.
 * A file built with only a name must report success exactly once and leave no record. Every save
 * reports through the shared SaveCallback into results, and the tests poll that list with
 * PushDevice.until because the callbacks arrive asynchronously.
 */
package com.calralix.cloud.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Uploading a file to the push backend, and saving it again. */
@RunWith(RobolectricTestRunner.class)
public class NCMBFileTest {
	/**
	 * A copy-on-write list, because the callbacks add to it while the test thread polls its size.
	 */
	private final List<Object> results = new CopyOnWriteArrayList<>();
	private final SaveCallback saved = new SaveCallback() {
		@Override
		public void done(NCMBException e) {
			// Storing "ok" for success makes the list's size the count of callbacks and its order
			// the order of saves.
			results.add(e == null ? "ok" : e);
		}
	};

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		NCMB.initialize(RuntimeEnvironment.getApplication());
	}

	private static NCMBFile onBackend(String name) throws Exception {
		// The empty-file test expects null here when no record matches the name.
		return NCMBFile.getQuery().whereEqualTo("fileName", name).getFirst();
	}

	@Test
	public void newFileUploadsWithProgressAndSavingAgainUpdatesIt() throws Exception {
		List<Integer> progress = new CopyOnWriteArrayList<>();
		new NCMBFile("save-slot.bin", new byte[100000]).saveWithProgress(saved, new ProgressCallback() {
			@Override
			public void done(int percent) {
				progress.add(percent);
			}
		});
		assertTrue(PushDevice.until(() -> results.size() == 1, 5000));
		assertEquals("ok", results.get(0));
		// More than two reports shows progress in steps, not only a start and an end.
		assertTrue(progress.size() > 2);
		assertEquals(100, (int) progress.get(progress.size() - 1));
		NCMBFile uploaded = onBackend("save-slot.bin");
		assertEquals(100000, ((Number) uploaded.getField("fileSize")).intValue());
		// A first upload has no updateDate; the later save under the same name is expected to set
		// it.
		assertNull(uploaded.getField("updateDate"));

		new NCMBFile("save-slot.bin", new byte[10]).save(saved);
		assertTrue(PushDevice.until(() -> results.size() == 2, 5000));
		assertEquals("ok", results.get(1));
		assertNotNull(onBackend("save-slot.bin").getField("updateDate"));
	}

	@Test
	public void savingAFileWithOnlyANameReportsOnceAndUploadsNothing() throws Exception {
		new NCMBFile("empty.bin").save(saved);
		assertTrue(PushDevice.until(() -> results.size() == 1, 5000));
		assertEquals("ok", results.get(0));
		// Gives a second callback a further second to appear; the return value is ignored because
		// timing out is the expected result.
		PushDevice.until(() -> results.size() > 1, 1000);
		assertEquals(1, results.size());
		assertNull(onBackend("empty.bin"));
	}
}
