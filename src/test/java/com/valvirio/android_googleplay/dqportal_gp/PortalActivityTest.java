/*
 * Builds PortalActivity with StandIn running, waits up to 5000 ms for its lists to fill, and
 * checks rows taken straight from the adapters. row, title and badge read one row's label and
 * recommend badge. Rows are asked for without a ListView layout, so only adapter state counts. The
 * back test drives the exit dialog twice, once per button.
 */
package com.valvirio.android_googleplay.dqportal_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirio.android_googleplay.dqportal_gp.net.MenuItemVO;
import com.valvirio.android_googleplay.dqportal_gp.util.FileUtil;

import host.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The portal screen: the game list from the stand-in, and Back. */
@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {

	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	/**
	 * Passing null as convertView makes the adapter build a new row. The checks therefore don't
	 * depend on which children the ListView has laid out.
	 */
	private static View row(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		return adapter.getView(position, null, list);
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.item_label)).getText().toString();
	}

	private static int badge(View row) {
		ImageView badge = row.findViewById(R.id.item_recommend);
		// A hidden badge gives 0; a visible one gives its drawable's resource id through
		// Robolectric's shadow. 0 is never a valid resource id, so it can mean "no badge".
		return badge.getVisibility() != View.VISIBLE ? 0 : shadowOf(badge.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsTheGamesWithTitlesAndBadges() throws Exception {
		PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
		ListView recommend = portal.findViewById(R.id.portal_recommend);
		ListView games = portal.findViewById(R.id.portal_list);
		// The games list fills asynchronously, so this waits for its 3 entries before reading
		// either list.
		assertTrue(Device.until(() -> games.getAdapter().getCount() == 3, 5000));

		// The recommend list holds 2 entries in its own order, Game III then Game II, and each
		// carries a different badge.
		assertEquals(2, recommend.getAdapter().getCount());
		assertEquals("Game III", title(row(recommend, 0)));
		assertEquals(R.drawable.menu_icon_new, badge(row(recommend, 0)));
		assertEquals("Game II", title(row(recommend, 1)));
		assertEquals(R.drawable.menu_icon_recommend, badge(row(recommend, 1)));

		assertEquals("Game I", title(row(games, 0)));
		assertEquals("Game II", title(row(games, 1)));
		assertEquals("Game III", title(row(games, 2)));
		assertEquals("no badge outside the recommend list", 0, badge(row(games, 2)));

		assertTrue("icons are fetched into the cache", Device.until(() -> FileUtil.loadCachedBitmap("dq1_icon.png") != null
				&& FileUtil.loadCachedBitmap("dq3_icon.png") != null, 5000));
		ImageView icon = row(games, 0).findViewById(R.id.item_icon);
		assertNotNull(icon.getDrawable());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aGameWithoutTitleOrIconGetsAnEmptyRow() throws Exception {
		PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
		ListView games = portal.findViewById(R.id.portal_list);
		// Waiting for dq3_icon.png makes sure the row at position 2 shows an icon, so recycling it
		// below has a drawable to drop.
		assertTrue(Device.until(() -> games.getAdapter().getCount() == 3
				&& FileUtil.loadCachedBitmap("dq3_icon.png") != null, 5000));
		View last = row(games, 2);
		assertNotNull(((ImageView) last.findViewById(R.id.item_icon)).getDrawable());

		// The bare MenuItemVO sets no fields. After add it sits at position 3. getView gets the
		// Game III row as convertView, and the asserts check that the empty entry clears both its
		// label and its icon.
		MenuItemVO bare = new MenuItemVO();
		portal.fetchIcon(bare);
		((ArrayAdapter<MenuItemVO>) games.getAdapter()).add(bare);
		View row = games.getAdapter().getView(3, last, games);
		assertEquals("", title(row));
		assertNull("the recycled row drops the last game's icon", ((ImageView) row.findViewById(R.id.item_icon)).getDrawable());
	}

	@Test
	public void backAsksBeforeExitNoStaysYesEnds() throws Exception {
		PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
		portal.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(portal.getString(R.string.CLOSE_APP), shadowOf(dialog).getMessage().toString());
		// The positive button is labelled NO. Positive keeps the app open, and negative is the
		// button that ends it.
		assertEquals(portal.getString(R.string.NO), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		assertFalse(Device.trapExit(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
		assertFalse(portal.isFinishing());

		// Each Back press shows a new dialog, so the latest one is fetched again rather than the
		// first being reused.
		portal.onBackPressed();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(Device.trapExit(() -> again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()));
		assertTrue(portal.isFinishing());
	}
}
