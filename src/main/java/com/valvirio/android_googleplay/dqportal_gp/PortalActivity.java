package com.valvirio.android_googleplay.dqportal_gp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.calralix.cloud.mb.NCMB;
import com.calralix.cloud.mb.NCMBException;
import com.calralix.cloud.mb.NCMBInstallation;
import com.calralix.cloud.mb.RegistrationCallback;
import com.valvirio.android_googleplay.dqportal_gp.model.PrefsStr;
import com.valvirio.android_googleplay.dqportal_gp.net.CustomRequestManager;
import com.valvirio.android_googleplay.dqportal_gp.net.LeftMenuAppVO;
import com.valvirio.android_googleplay.dqportal_gp.net.LeftMenuConnectorVO;
import com.valvirio.android_googleplay.dqportal_gp.net.MenuItemVO;
import com.valvirio.android_googleplay.dqportal_gp.ui.MenuItemAdapter;
import com.valvirio.android_googleplay.dqportal_gp.util.FileUtil;
import com.valvirio.android_googleplay.dqportal_gp.util.NoImageCache;
import com.valvirio.android_googleplay.dqportal_gp.widget.ExpandableHeightGridView;

import java.util.List;

import net.ixvatro.sqmk.android.lib.api.ApiBase;

/**
 * ポータル画面: コピーライトとゲーム一覧。一覧の行をタップするとそのゲームを起動する
 */
public class PortalActivity extends Activity {

	/** save.bin から読んだ購入情報 */
	static byte[] buyItem;

	MenuItemAdapter recommendAdapter;
	MenuItemAdapter listAdapter;
	ImageLoader imageLoader;

	/**
	 * 購入情報を save.bin から読み込む (読めなければ false)
	 */
	public static boolean LoadBuyItem(Activity activity) {
		// buyItem is overwritten on each call, so a failed read leaves it null instead of keeping
		// data from an earlier read.
		buyItem = SaveFile.readSaveFile(activity);
		return buyItem != null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// コンテンツサーバーのライブラリ初期化 (ゲームのダウンロード画面が使う)
			ApiBase.init(this, getString(R.string.sqmk_contents_id), getString(R.string.sqmk_platform),
					getString(R.string.sqmk_key), null, null);
		} catch (Exception e) {
			Log.e("PortalActivity", "ApiBase.init", e);
		}
		// Must come before setContentView, as Android rejects window features once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.portal);

		((TextView) findViewById(R.id.portal_copyright)).setText(PrefsStr.Copyright.getValue());

		// Built before fetchMenu can call fill, because fill asks fetchIcon to use it for every
		// item.
		imageLoader = new ImageLoader(Facade.getInstance().getRequestQueue(), new NoImageCache());
		recommendAdapter = new MenuItemAdapter(this, true);
		listAdapter = new MenuItemAdapter(this, false);
		bindList(R.id.portal_recommend, recommendAdapter);
		bindList(R.id.portal_list, listAdapter);

		fetchMenu();

		// プッシュ通知の登録: 端末トークンが届いたらインストール情報をサーバーに保存する
		NCMB.initialize(this);
		final NCMBInstallation installation = NCMBInstallation.getCurrentInstallation();
		// installation is final so the callback can reach it; the save runs only after
		// registration reports no error, and it passes no callback, so its outcome is not checked
		// here.
		installation.register(getString(R.string.push_sender_id), new RegistrationCallback() {
			@Override
			public void done(NCMBException e) {
				if (e == null) installation.save(null);
			}
		});
	}

	private void bindList(int id, final MenuItemAdapter adapter) {
		ExpandableHeightGridView list = (ExpandableHeightGridView) findViewById(id);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startGame(adapter.getItem(position).getItemId());
			}
		});
	}

	/**
	 * ゲーム一覧を取得する (失敗したら一覧は空のまま)
	 */
	void fetchMenu() {
		CustomRequestManager.getLeftMenu(false,
				new Response.Listener<LeftMenuConnectorVO>() {
					@Override
					public void onResponse(LeftMenuConnectorVO vo) {
						vo.ensureDefaults();
						LeftMenuAppVO app = vo.getApp();
						fill(recommendAdapter, app.getPickupItems(), app.getNewItems());
						fill(listAdapter, app.getListItems());
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				},
				this);
	}

	@SafeVarargs
	private final void fill(MenuItemAdapter adapter, List<MenuItemVO>... lists) {
		// Clearing first makes a later response replace the grid's contents rather than append to
		// them; lists are added in argument order, so 2 pickup and 3 new items give a recommend
		// grid of 5 with the pickup ones first.
		adapter.clear();
		for (List<MenuItemVO> items : lists) {
			for (MenuItemVO item : items) {
				adapter.add(item);
				fetchIcon(item);
			}
		}
	}

	/**
	 * アイコンを一度だけ取得してキャッシュに保存する (MenuItemViewHolder がそこから読む)
	 */
	void fetchIcon(MenuItemVO item) {
		// The cache name joins the URL's last two path segments: an icon URL ending in
		// /icons/a/b.png splits into ..., a, b.png and gives a_b.png, so same-named files in
		// different folders stay apart.
		if (item.getIconUrl() == null || item.getIconUrl().split("/").length < 2)
			return;
		String[] files = item.getIconUrl().split("/");
		final String iconFileName = String.format("%s_%s", files[files.length-2], files[files.length-1]);
		if (FileUtil.loadCachedBitmap(iconFileName) != null)
			return;
		imageLoader.get(item.getIconUrl(), new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
				// Volley can call this at once with a null bitmap before the download ends, hence
				// the null check; both grids are redrawn because either may show the item.
				if (container.getBitmap() != null && FileUtil.saveBitmapToCache(container.getBitmap(), iconFileName)) {
					recommendAdapter.notifyDataSetChanged();
					listAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}

	/**
	 * タップされたゲームを起動する (id: dq1, dq2, dq3)。各ゲームはビルドに入った時点でここから起動される
	 */
	void startGame(String id) {
		// Ids are checked one by one and an unknown id does nothing; dq1 opens its activity
		// directly while dq2 and dq3 go through their download screens.
		if ("dq1".equals(id)) {
			startActivity(new android.content.Intent(this, com.valvirio.android_googleplay.dq1_gp.Game.class));
		}
		if ("dq2".equals(id)) {
			com.valvirio.android_googleplay.dq2_gp.DLActivity.startDownload(this, false);
		}
		if ("dq3".equals(id)) {
			com.valvirio.android_googleplay.dq3_gp.DLActivity.startDownload(this, false);
		}
	}

	@Override
	public void onBackPressed() {
		showDialog(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// 終了確認ダイアログ (MainActivity と同じ)
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.CLOSE_APP_TITLE));
		builder.setMessage(getString(R.string.CLOSE_APP));
		// The positive slot carries the NO label and only dismisses; the negative slot carries YES
		// and quits.
		builder.setPositiveButton(getString(R.string.NO), null);
		builder.setNegativeButton(getString(R.string.YES),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// System.exit after finish ends the whole process, so open game activities
						// and pending requests go with it.
						finish();
						System.exit(0);
					}
				});
		return builder.create();
	}
}
