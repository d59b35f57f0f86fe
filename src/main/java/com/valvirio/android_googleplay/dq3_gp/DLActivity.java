/*
 * Downloads the game's resource file into a folder on external storage and records progress in
 * dl.bin. startDownload loads the saved state and then opens Game directly if the download
 * finished, or opens this activity otherwise. After the user confirms, takeResource leads to
 * onReceived, which saves the key, resets on a list-version change and calls downloadResource.
 * onLoaded then checks the file's CRC, advances and saves the index, and either continues or opens
 * Game. The static fields carry state from startDownload into the activity instance.
 */
package com.valvirio.android_googleplay.dq3_gp;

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
	/**
	 * Counts timer ticks to choose how many animated dots follow the progress message.
	 */
	int tickCount;
	List<ResItem> resourceItems;
	Timer updateTimer;
	/**
	 * Resource list version read from dl.bin and compared against the server's version in
	 * onReceived.
	 */
	static int savedVersion;
	static ResourceManager resourceManager;
	ProgressDialog progressDialog;
	/**
	 * Position of the next item in resourceItems; -1 means every item has been downloaded and
	 * verified.
	 */
	static int downloadIndex;

	static String getDownloadDir() {
		return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.valvirio.android_googleplay.dq3_gp/files";
	}

	// dl.bin layout: app version, resource list version, next item index
	static void loadDownloadState() {
		// Both values are cleared first, so a missing, short or unreadable dl.bin leaves a fresh
		// start at item 0.
		DataInputStream stream = null;
		downloadIndex = 0;
		savedVersion = 0;
		try {
			stream = new DataInputStream(new FileInputStream(getDownloadDir() + "/dl.bin"));
			// Reads the whole file into memory and then parses the ints from a byte array.
			byte[] data = new byte[stream.available()];
			stream.read(data);
			stream.close();
			stream = new DataInputStream(new ByteArrayInputStream(data));
			// The saved values are used only when the stored app version equals the current one,
			// so an app update starts the download over.
			if (stream.readInt() == ApiBase.getInfoManager().getVersion()) {
				savedVersion = stream.readInt();
				downloadIndex = stream.readInt();
			}
		} catch (Exception e) {
			downloadIndex = 0;
			savedVersion = 0;
		} finally {
			try {
				stream.close();
			}
			catch (Exception ignored) {}
		}
	}

	static void saveDownloadState() throws IOException {
		DataOutputStream dataStream = null;
		ByteArrayOutputStream byteStream = null;
		try {
			// Builds the 12-byte record (three 4-byte ints) in memory and then overwrites dl.bin
			// with it; an IOException from opening or writing the file reaches the caller.
			byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);
			dataStream.writeInt(ApiBase.getInfoManager().getVersion());
			dataStream.writeInt(savedVersion);
			dataStream.writeInt(downloadIndex);
		} finally {
			try {
				dataStream.close();
			}
			catch (Exception ignored) {}

			try {
				byteStream.close();
			}
			catch (Exception ignored) {}
		}
		// Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after the
		// finally block.
		byte[] data = byteStream.toByteArray();
		FileOutputStream fileStream = null;
		try {
			fileStream = new FileOutputStream(getDownloadDir() + "/dl.bin");
			fileStream.write(data);
		} finally {
			try {
				fileStream.close();
			}
			catch (Exception ignored) {}
		}
	}

	/**
	 * Deletes every entry in the download folder except dl.bin and dq3_001_000.dat. If the folder
	 * does not exist, listFiles returns null, the exception is swallowed and nothing is deleted.
	 */
	static void deleteStaleFiles()
	{
		try
		{
			File dir = new File(getDownloadDir());
			if (dir != null)
			{
				File[] files = dir.listFiles();
				for (int i = 0; i < files.length; i++)
				{
					String name = files[i].getName();
					if (("dl.bin".equals(name)) || ("dq3_001_000.dat".equals(name))) {
						continue;
					}
					files[i].delete();
				}
			}
		}
		catch (Exception ignored)
		{
		}
	}

	public static void startDownload(Activity activity, boolean saved) {
		// Without a stored key, the ResourceManager gets a null key and dl.bin is not read, so
		// downloadIndex stays 0.
		String prefKey = ApiBase.getActivity().getPreferences(0).getString("reskey", null);
		resourceManager = new ResourceManager(prefKey != null ? ResourceManager.stringToKey(prefKey) : null);
		Intent itt;
		
		downloadIndex = 0;
		
		if (prefKey != null)
			loadDownloadState();
		
		if (saved)
			downloadIndex = 0;
		
		try {
			// File.length returns 0 for a missing file, so a deleted data file forces a new
			// download even if dl.bin says it finished.
			if (new File(getDownloadDir() + "/dq3_001_000.dat").length() == 0L)
				downloadIndex = 0;
		}
		catch (Exception e) {
			downloadIndex = 0;
		}
		
		// The game starts directly only when the loaded state marks the download complete (-1).
		if (downloadIndex == -1) {
			itt = new Intent(activity, Game.class);
			itt.setFlags(268468224);
			activity.startActivity(itt);
		}
		else
		{
			itt = new Intent(activity, DLActivity.class);
			itt.putExtra("type", "execute()");
			activity.startActivity(itt);
		}
	}

	void showDownloadDialog(int id) {
		showDialog(id);
	}

	void takeResource() {
		resourceManager.take("dq3", this);
	}

	void downloadResource() {
		resourceManager.download(resourceItems.get(downloadIndex).getResUrl(), "temp.bin", this);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.DOWNLOAD_TITLE));
		builder.setMessage(getString(R.string.DOWNLOAD_START));
		builder.setCancelable(false);
		// Yes shows a progress dialog (max 100), starts a message timer and requests the resource
		// key and list; No closes the activity.
		builder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				progressDialog = new ProgressDialog(DLActivity.this);
				progressDialog.setTitle(getString(R.string.DOWNLOAD_TITLE));
				progressDialog.setMessage(getString(R.string.DOWNLOAD_DATA));
				progressDialog.setProgressStyle(1);
				progressDialog.setMax(100);
				progressDialog.setCancelable(false);
				progressDialog.show();
				updateTimer = new Timer();
				// The timer first fires after 1000 ms and then every 1000 ms on its own thread, so
				// each dialog update is posted to the UI thread.
				updateTimer.schedule(new TimerTask()
				{
					public void run()
					{
						runOnUiThread(new Runnable()
						{
							public void run() {
								String[] dots = { "", ".", "..", "..." };
								// Masking with 3 cycles through 0 to 3 dots; for example, tick 5
								// gives 5 & 3 = 1, which appends one dot.
								progressDialog.setMessage(getString(R.string.DOWNLOAD_DATA) + dots[(tickCount++ & 0x3)]);
							}
						});
					}
				}, 1000L, 1000L);
				takeResource();
			}
		});
		builder.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		builder.show();
		setContentView(new SurfaceView(this));
	}

	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.DOWNLOAD_TITLE));
		builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
		builder.setCancelable(false);
		// Both dialogs show DOWNLOAD_ERROR. Id 0 retries the key request after onReceived fails,
		// and id 1 retries the current item after onLoaded reports failure. Any other id returns
		// null.
		if (id == 0)
		{
			builder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					takeResource();
				}
			});
			builder.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dialog = builder.create();
		}
		else if (id == 1)
		{
			builder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					downloadResource();
				}
			});
			builder.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dialog = builder.create();
		}
		return dialog;
	}

	protected void onDestroy()
	{
		// Cancelling the timer stops it from posting message updates to a dialog whose activity is
		// gone.
		if (updateTimer != null)
			updateTimer.cancel();
		super.onDestroy();
	}

	public void onLoaded(String url, String fileName, boolean isSuccess, Exception error)
	{
		// Removes the query string so the local name is the last path segment; for example,
		// ".../dq3_001_000.dat?a=1" becomes "dq3_001_000.dat".
		int index = url.lastIndexOf('?');
		if (index != -1)
			url = url.substring(0, index);
		// A failed network load offers a retry of the same item. A failure in copying or checking
		// the file instead shows SAVE_ERROR and closes the activity.
		if (!isSuccess)
			showDownloadDialog(1);
		else {
			DataInputStream input = null;
			RandomAccessFile output = null;
			try {
				input = new DataInputStream(new FileInputStream(fileName));
				new File(getDownloadDir()).mkdirs();
				String slashPath = url.substring(url.lastIndexOf('/') + 1);
				output = new RandomAccessFile(getDownloadDir() + "/" + slashPath, "rw");
				// Truncates any earlier partial copy before writing.
				output.setLength(0L);
				// The downloaded file ends with a 4-byte CRC32 of the preceding data
				int fileSize = (int)new File(fileName).length() - 4;
				byte[] byte10MB = new byte[1048576];
				CRC32 cs32 = new CRC32();

				while (fileSize > 0) {
					int readSize = 0;
					
					// Reads at most 1,048,576 bytes per pass, or only the remaining count, so the
					// trailing CRC is never copied as payload.
					if (fileSize < 1048576)
						readSize = input.read(byte10MB, 0, fileSize);
					else
						readSize = input.read(byte10MB);
					
					// If the stream ends early, the loop stops and the readInt below throws
					// EOFException, which ends in the failure path.
					if (readSize < 0)
						break;
					
					output.write(byte10MB, 0, readSize);
					cs32.update(byte10MB, 0, readSize);
					fileSize -= readSize;
				}
				
				int storedCrc = input.readInt();
				
				// getValue returns a long that holds 32 bits, and the cast keeps those bits for
				// comparison with the stored int. A mismatch deletes the partial output.
				if (storedCrc != (int)cs32.getValue()) {
					output.close();
					new File(getDownloadDir() + "/" + slashPath).delete();
					isSuccess = false;
				}
				else {
					// Appends the CRC, so the saved file holds the same bytes as the download.
					output.writeInt(storedCrc);
					downloadIndex += 1;
					// resourceItems holds at most one item, so one verified file sets the index to
					// -1, the completion marker, before it is saved.
					if (downloadIndex == resourceItems.size())
						downloadIndex = -1;
					saveDownloadState();
				}
			} catch (Throwable t) {
				t.printStackTrace();
				try {
					input.close();
				} catch (Exception ignored) {
				}
				try {
					output.close();
				} catch (Exception ignored) {
				}
				isSuccess = false;
			} finally {
				try {
					input.close();
				} catch (Exception ignored) {
				}
				try {
					output.close();
				} catch (Exception ignored) {
				}
			}
			if (isSuccess) {
				if (downloadIndex != -1) {
					downloadResource();
				} else {
					// On completion, removes other files from the folder and replaces this
					// activity with Game.
					progressDialog.dismiss();
					deleteStaleFiles();
					Intent intent = new Intent(this, Game.class);
					intent.setFlags(268468224);
					startActivity(intent);
					finish();
				}
			} else
				runOnUiThread(new Runnable()
				{
					public void run() {
						AlertDialog.Builder dem_builder = new AlertDialog.Builder(DLActivity.this);
						dem_builder.setTitle(getString(R.string.DOWNLOAD_TITLE));
						dem_builder.setMessage(getString(R.string.SAVE_ERROR));
						dem_builder.setCancelable(false);
						dem_builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						dem_builder.show();
					}
				});
			return;
		}
	}

	public void onProgress(String fileName, long downloadSize, long currentSize, int progressRate)
	{
		// The library's rate is passed straight to the dialog, whose maximum is 100.
		progressDialog.setProgress(progressRate);
	}

	public void onReceived(ResourceManager res_manager, ApiBaseManager.ApiHandle api_handle, byte[] key, Exception error)
	{
		// A response code of 0 counts as success; any other code shows dialog 0 to offer a retry.
		if (res_manager.getResponceCode(api_handle) == 0)
		{
			SharedPreferences.Editor dem_pref = ApiBase.getActivity().getPreferences(0).edit();
			// Stores the key so a later startDownload can build the manager with it and trust
			// dl.bin.
			dem_pref.putString("reskey", ResourceManager.keyToString(key));
			dem_pref.commit();
			int resListVer = Integer.parseInt(res_manager.getResList(api_handle).getVersion());
			// A new list version removes older files and restarts at item 0. The new version
			// reaches dl.bin only when a download is saved.
			if (resListVer != savedVersion)
			{
				deleteStaleFiles();
				downloadIndex = 0;
				savedVersion = resListVer;
			}

			List<ResItem> items = res_manager.getItems(api_handle);
			resourceItems = new ArrayList<>();
			// Keeps only the first item named dq3_001_000.dat and ignores the others.
			for (int i = 0; i < items.size(); i++) {
				ResItem item = items.get(i);
				if ("dq3_001_000.dat".equals(item.getFilename())) {
					resourceItems.add(item);
					break;
				}
			}

			downloadResource();
		}
		else {
			showDownloadDialog(0);
		}
	}
}
