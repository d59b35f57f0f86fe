/*
 * Exercises the content-server client library inside a PortalActivity that Robolectric builds:
 * server time, request signing, campaign listing, applying and code distribution, resource listing
 * and download, save encoding, notice dialogs and a hex-keyed RSA helper. Each asynchronous call
 * is given a listener that stores its result in an AtomicReference or a volatile field.
 * Device.until then pumps the main looper until that result appears or five seconds pass.
 * signaturesAreCheckedBothWays re-inits ApiBase with altered keys, so it restores the resource key
 * in finally.
 */
package com.valvirio.android_googleplay.dqportal_gp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import host.StandIn;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.AppCampInfo;
import net.ixvatro.sqmk.android.lib.api.AppCampaign;
import net.ixvatro.sqmk.android.lib.api.GetDate;
import net.ixvatro.sqmk.android.lib.api.ResItem;
import net.ixvatro.sqmk.android.lib.api.ResList;
import net.ixvatro.sqmk.android.lib.manager.ApiBaseManager.ApiHandle;
import net.ixvatro.sqmk.android.lib.manager.AppCampaignManager;
import net.ixvatro.sqmk.android.lib.manager.ResourceManager;
import net.ixvatro.sqmk.android.lib.utils.HexSA;
import net.ixvatro.sqmk.android.lib.utils.NoticeDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;

/** The content-server library as the portal joins it (ApiBase.init in PortalActivity), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentServerTest {
	PortalActivity portal;

	@Before
	public void setUp() throws Exception {
		// Called first so StandIn is running before setup() drives the activity through its
		// creation.
		StandIn.start();
		portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
	}

	/**
	 * Two lower-case hex digits per byte with no mask, because Formatter prints a negative Byte as
	 * its unsigned value: (byte) -1 gives ff, and 10 gives 0a.
	 */
	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	/** The campaign manager's next event (type, handle, exception). */
	static final class Event {
		/**
		 * One of the manager's EVENT_TYPE_ constants; handle is the key for the manager's data
		 * getters, and ex is null on success, as applyStatus asserts.
		 */
		int type;
		ApiHandle handle;
		Exception ex;
	}

	/**
	 * The listener ignores its manager argument and packs the other three into an Event. The wait
	 * ends at the first event stored; if nothing arrives within 5000 ms, the assertion fails.
	 */
	private static Event campaign(java.util.function.Consumer<AppCampaignManager.OnAppCampaignManagerEventListener> call) throws Exception {
		AtomicReference<Event> got = new AtomicReference<>();
		call.accept((manager, type, handle, ex) -> {
			Event e = new Event();
			e.type = type;
			e.handle = handle;
			e.ex = ex;
			got.set(e);
		});
		assertTrue(Device.until(() -> got.get() != null, 5000));
		return got.get();
	}

	@Test
	public void getDateReportsTheServersTime() throws Exception {
		AtomicReference<Date> got = new AtomicReference<>();
		// Truncated to whole seconds so that a server time rounded down to its second still passes
		// the lower bound: 12345 ms becomes 12000.
		long before = System.currentTimeMillis() / 1000 * 1000;
		// A failure stores Date(0), so the wait still ends and the range check then fails.
		new GetDate((g, success, date, dateObj) -> got.set(success ? dateObj : new Date(0)), true);
		assertTrue(Device.until(() -> got.get() != null, 5000));
		assertTrue(got.get().getTime() >= before && got.get().getTime() <= System.currentTimeMillis());
	}

	@Test
	public void signaturesAreCheckedBothWays() throws Exception {
		String key = portal.getString(R.string.sqmk_key);
		// Each variant keeps one 16-character half of the key and replaces the other, so the two
		// halves are tested apart.
		String[] otherKeys = {
				key.substring(0, 16) + "0000000000000000", // the answer's signature does not match
				"0000000000000000" + key.substring(16)};   // the server refuses the request
		String id = portal.getString(R.string.sqmk_contents_id);
		String platform = portal.getString(R.string.sqmk_platform);
		try {
			for (String other : otherKeys) {
				ApiBase.init(portal, id, platform, other, null, null);
				AtomicReference<GetDate> got = new AtomicReference<>();
				// A success stores null, which leaves the wait running to its timeout. Only a
				// failure stores the GetDate, and its result code is then checked.
				new GetDate((g, success, date, dateObj) -> got.set(success ? null : g), true);
				assertTrue(other, Device.until(() -> got.get() != null, 5000));
				assertEquals(ApiBase.RESULT_NG, got.get().getResCode());
			}
		} finally {
			// Re-inits with the resource key even when an assertion fails, so the other tests
			// still sign with it.
			ApiBase.init(portal, id, platform, key, null, null);
		}
	}

	@Test
	public void campaignInfoListsTheCurrentCampaigns() throws Exception {
		AppCampaignManager manager = new AppCampaignManager();
		Event e = campaign(l -> manager.getCampaignInfo(AppCampaignManager.CAMPAIGN_LIST_TYPE_CURRENT, l));
		assertEquals(AppCampaignManager.EVENT_TYPE_APPCAMPINFO, e.type);
		List<String> ids = new ArrayList<>();
		for (AppCampInfo.AppCampInfoData d : manager.getAppCampInfoData(e.handle)) {
			ids.add(d.campaignId);
			assertEquals(AppCampaignManager.STATUS_OK, d.status);
			assertNotNull(d.startDate);
		}
		assertEquals(Arrays.asList("C0001", "C0002"), ids);

		// The same manager with the OVER list type returns the ended campaign, marked
		// STATUS_CAMPAIGN_IS_OVER.
		e = campaign(l -> manager.getCampaignInfo(AppCampaignManager.CAMPAIGN_LIST_TYPE_OVER, l));
		assertEquals("C0003", manager.getAppCampInfoData(e.handle).get(0).campaignId);
		assertEquals(AppCampaignManager.STATUS_CAMPAIGN_IS_OVER, manager.getAppCampInfoData(e.handle).get(0).status);
	}

	/**
	 * Returns the status of the first AppCampaignData, after checking that no exception came and
	 * that the answer carries the campaign id that was applied for.
	 */
	private static int applyStatus(AppCampaignManager manager, String passCode, String campaignId) throws Exception {
		Event e = campaign(l -> manager.apply(passCode, campaignId, l));
		assertNull(e.ex);
		assertEquals(AppCampaignManager.EVENT_TYPE_APPCAMPAIGN, e.type);
		AppCampaign.AppCampaignData d = manager.getAppCampaignData(e.handle).get(0);
		assertEquals(campaignId, d.campaignId);
		return d.status;
	}

	@Test
	public void applyChecksThePasscode() throws Exception {
		AppCampaignManager manager = new AppCampaignManager();
		assertEquals(AppCampaignManager.STATUS_OK, applyStatus(manager, "DQ-2015-1001", "C0001"));
		assertEquals(AppCampaignManager.STATUS_NG, applyStatus(manager, "DQ-2015-9999", "C0001"));
		assertEquals(AppCampaignManager.STATUS_CAMPAIGN_IS_OVER, applyStatus(manager, "DQ-2015-0001", "C0003"));
		assertEquals(AppCampaignManager.STATUS_CAMPAIGN_NOT_EXISTS, applyStatus(manager, "DQ-2015-1001", "C9999"));
	}

	@Test
	public void aDistributedCodeIsAccepted() throws Exception {
		AppCampaignManager manager = new AppCampaignManager();
		// The code handed out under C0002 is meant for C0001, as distCampaignId shows, and
		// applying it there must give STATUS_OK.
		Event e = campaign(l -> manager.getCampDistCode("C0002", l));
		assertEquals(AppCampaignManager.EVENT_TYPE_APPCAMPDISTCD, e.type);
		String code = manager.getAppCampDistCdData(e.handle).get(0).returnCode;
		assertEquals("C0001", manager.getAppCampDistCdData(e.handle).get(0).distCampaignId);
		assertNotNull(code);
		assertEquals(AppCampaignManager.STATUS_OK, applyStatus(manager, code, "C0001"));
	}

	/** The resource manager's events. */
	static final class Loads implements ResourceManager.OnResourceManagerEventListener {
		final AtomicReference<ApiHandle> received = new AtomicReference<>();
		volatile boolean receivedAny;
		volatile byte[] loaded;
		volatile boolean loadedAny;
		final List<Integer> percents = new ArrayList<>();

		@Override
		public void onReceived(ResourceManager manager, ApiHandle apiHandle, byte[] secretKey, Exception e) {
			received.set(apiHandle);
			receivedAny = true;
		}

		@Override
		public void onLoaded(String url, String filename, boolean ok, Exception exception) {
			try {
				// The file is read inside the callback because it no longer exists once onLoaded
				// returns, as the download test asserts. A failed load or a read error leaves
				// loaded null.
				loaded = ok ? Files.readAllBytes(new File(filename).toPath()) : null;
			} catch (Exception e) {
				loaded = null;
			}
			loadedAny = true;
		}

		@Override
		public synchronized void onProgress(String filename, long readedSize, long totalSize, int percent) {
			percents.add(percent);
		}
	}

	@Test
	public void takeListsAGroupAndDownloadStoresTheDecodedFile() throws Exception {
		ResourceManager manager = new ResourceManager(null);
		Loads l = new Loads();
		manager.take("libtest", l);
		assertTrue(Device.until(() -> l.receivedAny, 5000));
		ApiHandle handle = l.received.get();
		assertEquals(0, manager.getResponceCode(handle));
		ResList list = manager.getResList(handle);
		// Asserts nothing directly; it throws NumberFormatException, and fails the test, when the
		// version is not an integer.
		Integer.parseInt(list.getVersion());
		assertEquals(16, manager.getResKey().length);
		ResItem item = manager.getItems(handle).get(0);
		assertEquals("lib_000_000.dat", item.getFilename());

		manager.download(item.getResUrl(), "temp.bin", l);
		assertTrue(Device.until(() -> l.loadedAny, 5000));
		byte[] payload = StandIn.data("sqmk/res/libtest/lib_000_000.dat");
		CRC32 crc = new CRC32();
		crc.update(payload);
		// The stored file holds the payload followed by a four-byte CRC-32 of it. DataInputStream
		// reads that int big-endian, and the cast keeps the low 32 bits of the long from getValue.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(l.loaded));
		byte[] got = new byte[payload.length];
		in.readFully(got);
		assertArrayEquals(payload, got);
		assertEquals((int) crc.getValue(), in.readInt());
		// The last progress report must be 100, whatever values came before it.
		assertEquals(Integer.valueOf(100), l.percents.get(l.percents.size() - 1));
		assertFalse("the file is gone once the listener returned", portal.getFileStreamPath("temp.bin").exists());
	}

	@Test
	public void aGroupWithoutDataHasNoContentRight() throws Exception {
		ResourceManager manager = new ResourceManager(null);
		Loads l = new Loads();
		manager.take("dq9", l);
		assertTrue(Device.until(() -> l.receivedAny, 5000));
		ApiHandle handle = l.received.get();
		// A group with no content right answers RESULT_NG with ERROR_NO_CONTENT_RIGHT, an empty
		// item list, and no key.
		assertEquals(ApiBase.RESULT_NG, manager.getResponceCode(handle));
		assertEquals(ResList.ERROR_NO_CONTENT_RIGHT, manager.getErrorCode(handle));
		assertTrue(manager.getItems(handle).isEmpty());
		assertNull("no key without the right", manager.getResKey());
	}

	@Test
	public void savedFilesDecodeWithTheResKeyAndACutFileFails() throws Exception {
		ResourceManager manager = new ResourceManager(null);
		byte[] plain = "saved data".getBytes("UTF-8");
		ByteArrayOutputStream enc = new ByteArrayOutputStream();
		// saveEncode is given the plain length up front; a round trip through loadDecode must give
		// the same bytes back.
		assertTrue(manager.saveEncode(new ByteArrayInputStream(plain), plain.length, enc));
		ByteArrayOutputStream dec = new ByteArrayOutputStream();
		assertTrue(manager.loadDecode(new ByteArrayInputStream(enc.toByteArray()), dec));
		assertArrayEquals(plain, dec.toByteArray());

		// Dropping the last three encoded bytes must make loadDecode report false rather than
		// return partial data.
		byte[] cut = Arrays.copyOf(enc.toByteArray(), enc.size() - 3);
		assertFalse(manager.loadDecode(new ByteArrayInputStream(cut), new ByteArrayOutputStream()));
	}

	@Test
	public void noticeDialogShowsErrorAndInfoWithClose() throws Exception {
		boolean[] closed = new boolean[1];
		NoticeDialog.showError(portal, "failed", () -> closed[0] = true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertEquals("failed", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs what the click posted to the main looper, so the close callback has run before
		// closed is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(closed[0]);

		// A null callback is accepted, and the dialog still offers a negative button labelled
		// Close.
		NoticeDialog.showInfo(portal, "news", null);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Information", shadowOf(dialog).getTitle().toString());
		assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void hexSaEncodesWithOneKeyAndDecodesWithTheOther() throws Exception {
		// A new RSA pair each run. The public key's X.509 encoding encodes and the private key's
		// PKCS#8 encoding decodes, both handed over as hex; the constructor with the extra true is
		// the one given the private key.
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String code = "RSA/ECB/PKCS1Padding";
		String enc = new HexSA(hex(pair.getPublic().getEncoded()), code).encode("secret text");
		assertEquals("secret text", new HexSA(hex(pair.getPrivate().getEncoded()), code, true).decode(enc));
	}
}
