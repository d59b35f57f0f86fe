/*
 * Downloads one resource file for the game, checks its trailing CRC32 and stores it on external
 * storage. Progress is kept in an option file as three ints: the app version, the resource list
 * version and the index of the next item. startDownload either opens Game straight away or starts
 * this activity. The activity then runs the chain download(), onReceived, downloadResource() and
 * onLoaded, which repeats until the index becomes -1. The static fields index, resVersion and
 * mResourceManager are shared between startDownload and the activity instance, so startDownload
 * must run first.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceView;

import com.valvirio.android_googleplay.dqportal_gp.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.ResItem;
import net.ixvatro.sqmk.android.lib.manager.ApiBaseManager;
import net.ixvatro.sqmk.android.lib.manager.ResourceManager;
import net.ixvatro.sqmk.android.lib.manager.ResourceManager.OnResourceManagerEventListener;

public class DLActivity extends Activity implements OnResourceManagerEventListener {

	static final String RESOURCE_GROUP_ID = "dq2a";
	/**
	 * deleteOldResource keeps only this file and the option file. onReceived keeps only the list
	 * item with this filename.
	 */
	public static final String RESOURCE_FILE_NAME = "dq2_002_000.dat";
	public static final String OPTION_FILE_NAME = "dl.bin";
	/**
	 * Created in startDownload with the stored key, or with null if no key is stored, and used
	 * later by the activity instance.
	 */
	static ResourceManager mResourceManager;
	ProgressDialog dlg;
	Timer timer;
	List<ResItem> mResItems;
	static byte[] fileTable;
	/**
	 * index is the position in mResItems of the next item to fetch, and -1 once every item is
	 * saved; resVersion is the list version that the partial download belongs to.
	 */
	static int resVersion, index;
	/**
	 * Incremented once a second; its low two bits pick how many dots to show.
	 */
	int tick;

	/**
	 * If the directory does not exist, listFiles returns null and the exception is swallowed, so
	 * nothing is deleted.
	 */
	static void deleteOldResource() {
		try {
			File f = new File(getDataPath());
			if (f == null)
				return;
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				String filename = files[i].getName();
				if (!OPTION_FILE_NAME.equals(filename)
						&& !RESOURCE_FILE_NAME.equals(filename))
					files[i].delete();
			}
		} catch (Exception e) {
		}
	}

	static String getDataPath() {
		return Environment.getExternalStorageDirectory().getPath()
				+ "/Android/data/com.valvirio.android_googleplay.dq2_gp/files";
	}

	/**
	 * The whole file is read into memory and then parsed as big-endian ints. If the stored app
	 * version differs from the current one, both values stay 0, so a new app version restarts the
	 * download; any read failure also gives 0.
	 */
	static void loadOption() {
		DataInputStream in = null;
		index = resVersion = 0;
		try {
			in = new DataInputStream(new FileInputStream(getDataPath() + "/" + OPTION_FILE_NAME));
			byte[] buff = new byte[in.available()];
			in.read(buff);
			in.close();
			in = null;
			in = new DataInputStream(new ByteArrayInputStream(buff));
			if (in.readInt() == ApiBase.getInfoManager().getVersion()) {
				resVersion = in.readInt();
				index = in.readInt();
			}
		} catch (Exception e) {
			index = resVersion = 0;
		} finally {
			try {
				in.close();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Builds the 12-byte record in memory before opening the file. Example: app version 5,
	 * resVersion 3, index -1 gives 00000005 00000003 FFFFFFFF. Any IOException from writing
	 * reaches the caller.
	 */
	static void saveOption() throws IOException {
		ByteArrayOutputStream bout = null;
		DataOutputStream dout = null;
		try {
			bout = new ByteArrayOutputStream();
			dout = new DataOutputStream(bout);
			dout.writeInt(ApiBase.getInfoManager().getVersion());
			dout.writeInt(resVersion);
			dout.writeInt(index);
		} finally {
			try {
				dout.close();
			} catch (Exception e1) {
			}
			try {
				bout.close();
			} catch (Exception e2) {
			}
		}
		byte[] buff = bout.toByteArray();

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(getDataPath() + "/" + OPTION_FILE_NAME);
			out.write(buff);
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Without a stored key, loadOption is skipped and index stays 0. A true b forces a restart,
	 * and so does a resource file of length 0, which File.length also reports for a missing file.
	 */
	public static void startDownload(Activity a, boolean b) {
		String keyString = ApiBase.getActivity().getPreferences(MODE_PRIVATE)
				.getString("reskey", null);
		byte[] key = null;
		if (keyString != null)
			key = ResourceManager.stringToKey(keyString);
		mResourceManager = new ResourceManager(key);
		index = 0;
		if (keyString != null)
			loadOption();
		if (b)
			index = 0;
		try {
			File f = new File(getDataPath() + "/" + RESOURCE_FILE_NAME);
			if (f.length() == 0L)
				index = 0;
		} catch (Exception e) {
			index = 0;
		}
		if (index == -1) {
			Intent intent = new Intent(a, Game.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			a.startActivity(intent);
		} else {
			Intent intent = new Intent(a, DLActivity.class);
			intent.putExtra("type", "execute()");
			a.startActivity(intent);
		}
	}

	void download() {
		// The answer arrives in onReceived.
		mResourceManager.take(RESOURCE_GROUP_ID, this);
	}

	void downloadResource() {
		String url = mResItems.get(index).getResUrl();
		// The result arrives in onLoaded, with the data in temp.bin.
		mResourceManager.download(url, "temp.bin", this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//ダウンロード開始
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.DOWNLOAD_TITLE));
		builder.setMessage(getString(R.string.DOWNLOAD_START));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.YES),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//プログレスダイアログを表示
						dlg = new ProgressDialog(DLActivity.this);
						dlg.setTitle(getString(R.string.DOWNLOAD_TITLE));
						dlg.setMessage(getString(R.string.DOWNLOAD_DATA));
						dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						dlg.setMax(100);
						dlg.setCancelable(false);
						dlg.show();
						//タイマーを開始
						timer = new Timer();
						// The first update comes after 1 s and then one every second; the timer
						// thread posts to the UI thread because the dialog must be changed there.
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String[] p = {"", ".", "..", "..." };
										// Example: tick 5 gives 5 & 3 = 1, so one dot is shown;
										// the count cycles 0, 1, 2, 3.
										dlg.setMessage(getString(R.string.DOWNLOAD_DATA) + p[tick++ & 3]);
									}
								});
							}
						}, 1000L, 1000L);
						//ダウンロード開始
						download();
					}
				});
			builder.setNegativeButton(getString(R.string.NO),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.show();
		//サーフェースの作成
		SurfaceView sv = new SurfaceView(this);
		setContentView(sv);
	}

	/**
	 * Id 0 (the list request failed) retries the whole download(); id 1 (the file fetch failed)
	 * retries only the current item. Any other id returns null. showDialog keeps the dialog for
	 * each id, so each is built once.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dlg = null;
		AlertDialog.Builder builder;
		//エラーダイアログ
		builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.DOWNLOAD_TITLE));
		builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
		builder.setCancelable(false);
		//ダウンロードエラーか?
		if (id == 0) {
			//リソースの再ダウンロード
			builder.setPositiveButton(getString(R.string.YES),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download();
					}
				});
			//終了
			builder.setNegativeButton(getString(R.string.NO),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			dlg = builder.create();
		}
		//ファイル取得エラーか?
		else if (id == 1) {
			//リソースの再ダウンロード
			builder.setPositiveButton(getString(R.string.YES),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadResource();
					}
				});
			//終了
			builder.setNegativeButton(getString(R.string.NO),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			dlg = builder.create();
		}
		return dlg;
	}

	@Override
	protected void onDestroy() {
		//タイマーを解放
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onLoaded(String url, String path, boolean result, Exception e) {
		// Removes the query string so the filename is the last path segment, e.g.
		// ".../dq2_002_000.dat?sig=x" becomes "dq2_002_000.dat".
		int n = url.lastIndexOf('?');
		if (n != -1)
			url = url.substring(0, n);
		if (!result)
			showError(1);
		else {
			DataInputStream in = null;
			RandomAccessFile out = null;
			try {
				in = new DataInputStream(new FileInputStream(path));
				new File(getDataPath()).mkdirs();
				String filename = url.substring(url.lastIndexOf('/') + 1);
				out = new RandomAccessFile(getDataPath() + "/" + filename, "rw");
				// Opening in "rw" mode does not truncate, so this clears bytes left over from an
				// earlier attempt.
				out.setLength(0);
				//ファイルに展開
				int fileSize = (int)new File(path).length();
				// The download is the payload followed by a 4-byte CRC32, and rest counts only the
				// payload.
				int rest = fileSize - 4;
				byte[] buff = new byte[1048576];
				CRC32 crc32 = new CRC32();
				while (rest > 0) {
					int len;
					// Reads at most rest bytes so the CRC is not copied into the output.
					if (rest < buff.length)
						len = in.read(buff, 0, rest);
					else
						len = in.read(buff);
					// On an early end of file the loop stops, and the readInt below then throws,
					// which leads to the save error.
					if (len < 0)
						break;
					out.write(buff, 0, len);
					crc32.update(buff, 0, len);
					rest -= len;
				}
				int crc = in.readInt();
				//CRCチェックを行う
				if (crc != (int)crc32.getValue()) {
					out.close();
					new File(getDataPath() + "/" + filename).delete();
					result = false;
				}
				else {
					// Writes the CRC back after the payload, so the stored file keeps the same
					// layout.
					out.writeInt(crc);
					index++;
					//全てのファイルをダウンロードしたか？
					if (index == mResItems.size())
						index = -1;
					//保存
					saveOption();
					result = true;
				}
			} catch (Throwable t) {
				t.printStackTrace();
				result = false;
			} finally {
				try {
					in.close();
				} catch (Exception e2) {
				}
				try {
					out.close();
				} catch (Exception e2) {
				}
			}
			//ファイル保存に失敗したか
			if (!result) {
				// This callback may not run on the UI thread, so the dialog is posted. Pressing OK
				// finishes the activity.
				runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(DLActivity.this);
						builder.setTitle(getString(R.string.DOWNLOAD_TITLE));
						builder.setMessage(getString(R.string.SAVE_ERROR));
						builder.setCancelable(false);
						builder.setPositiveButton(getString(R.string.OK),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
						builder.show();
					}
				});
			}
			//次をダウンロードするか?
			else if (index != -1)
				downloadResource();
			//ダウンロード完了
			else {
				// Removes leftover files such as temp.bin and opens Game in a fresh task.
				dlg.dismiss();
				deleteOldResource();
				Intent intent = new Intent(this, Game.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	public void onProgress(String url, long loaded, long contentLength, int p) {
		// p is taken as a percentage, matching the dialog maximum of 100.
		dlg.setProgress(p);
	}

	@Override
	public void onReceived(ResourceManager manager, ApiBaseManager.ApiHandle handle,
			byte[] resKey, Exception e) {
		// レスポンスコードが0かチェック
		int code = manager.getResponceCode(handle);
		switch (code) {
		case 0:
			//ダウンロード鍵の保存
			SharedPreferences.Editor editor = ApiBase.getActivity().getPreferences(MODE_PRIVATE).edit();
			// Stores the key so that a later startDownload rebuilds ResourceManager with it and
			// reads the option file.
			editor.putString("reskey", ResourceManager.keyToString(resKey));
			editor.commit();
			//ダウンロード中データのチェック
			int version = Integer.parseInt(manager.getResList(handle).getVersion());
			// A new list version makes the partial download stale, so old files are deleted and
			// fetching restarts at 0.
			if (version != resVersion) {
				deleteOldResource();
				resVersion = version;
				index = 0;
			}
			//ダウンロードリストの取得
			List<ResItem> rs = manager.getItems(handle);
			mResItems = new ArrayList<ResItem>();
			// Keeps only the first item whose filename matches RESOURCE_FILE_NAME.
			for (int i = 0; i < rs.size(); i++) {
				ResItem res = rs.get(i);
				if (!RESOURCE_FILE_NAME.equals(res.getFilename()))
					continue;
				mResItems.add(res);
				break;
			}
			//リソースのダウンロードを開始
			downloadResource();
			break;
		default:
			showError(0);
			break;
		}
	}

	void showError(int n) {
		// n is a dialog id handled by onCreateDialog.
		showDialog(n);
	}
}
