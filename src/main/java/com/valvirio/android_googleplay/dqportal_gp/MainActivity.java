package com.valvirio.android_googleplay.dqportal_gp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valvirio.android_googleplay.dqportal_gp.model.PrefsStr;
import com.valvirio.android_googleplay.dqportal_gp.net.CopyrightVO;
import com.valvirio.android_googleplay.dqportal_gp.net.CustomRequestManager;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;
import java.util.zip.CRC32;

public class MainActivity extends Activity {
	String dialogTitle;
	String dialogMessage;
	boolean exitOnDismiss;

	ImageButton logoButton;

	private static int permissionRequestCode = 1;
	
	/**
	 * The folder name is the SHA-256 of the package name salted with ANDROID_ID, so it stays the
	 * same for one app on one device and differs between devices.
	 */
	private static String getSaveDirPath(Activity activity) {
		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		String savePath = Crypto.sha256Hex(activity.getPackageName(), androidId);
		return SaveFile.getExternalDir() + "/" + savePath;
	}

	private static String getUuidFilePath(Activity activity) {
		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Full path is external root / folder hash / uuid hash + ".bin". Both hashes depend on
		// ANDROID_ID.
		String uuidName = Crypto.sha256Hex("uuid", androidId) + ".bin";
		return getSaveDirPath(activity) + "/" + uuidName;
	}

	/**
	 * セーブ関連を用意する
	 */
	boolean prepareSaveFiles()
	{
		boolean success = false;

		String saveDirPath = getSaveDirPath(this);
		String uuidPath = getUuidFilePath(this);

		// Each failing step shows an exit dialog and returns false. createFile leaves an existing
		// file as it is, so a new file is empty and loadUUID reports 1.
		if(!SaveFile.makeDirs(saveDirPath)) {
			showErrorDialog(getString(R.string.ERROR_TITLE), getString(R.string.ERROR_MAKE_SAVE), true);
			return success;
		}

		if(!SaveFile.createFile(this, uuidPath)) {
			showErrorDialog(getString(R.string.ERROR_TITLE), getString(R.string.ERROR_MAKE_SAVE), true);
			return success;
		}

		String[] uuidString = new String[1];
		int result = loadUUID(this, uuidString);
		// On a CRC mismatch the file is deleted, so the next launch writes a fresh UUID; this
		// launch still exits.
		if(result == 2) {
			SaveFile.deleteFile(uuidPath);
			showErrorDialog(getString(R.string.ERROR_TITLE), getString(R.string.ERROR_MESSAGE), true);
			return success;
		}
		
		//UUID未作成なら新規生成して暗号化・CRC付きで保存
		if(result == 1) {
			Random random_gen = new Random(System.currentTimeMillis());
			String uuidStr = UUID.randomUUID().toString();

			// The key and IV must match the ones loadUUID uses, or the stored UUID cannot be read
			// back.
			String encriptStr = Crypto.aesEncrypt(uuidStr, "dd93be9e7cdaf9a29ef109b7a1f26ac2", "55059c31bf5f8827");
			byte[] encriptData = encriptStr.getBytes();

			byte[] buffer = new byte[1024];
			CRC32 crc_gen = new CRC32();
			// Layout is 1024 bytes. Byte 0 holds the text length, bytes 1..len hold the Base64
			// text, padding up to index 1019 is random 0..127, and bytes 1020..1023 hold the CRC.
			// A 36-character UUID pads to 48 bytes, which gives 64 Base64 characters plus a
			// newline, so the length is 65 and fits a signed byte.
			buffer[0] = (byte)encriptData.length;
			System.arraycopy(encriptData, 0, buffer, 1, encriptData.length);
			
			int bufIdx = 1 + encriptData.length;
			for( ; bufIdx < 1020; bufIdx++) {
				buffer[bufIdx] = (byte)random_gen.nextInt(128);
			}
			
			for(int i = 0; i < 1020; i++)
				crc_gen.update(buffer[i]);
			// After the padding loop bufIdx is always 1020, so the CRC of bytes 0..1019 lands in
			// the last four bytes, most significant byte first.
			int crc = (int)crc_gen.getValue();
			
			buffer[bufIdx + 0] = (byte)((crc & 0xff000000) >> 24);
			buffer[bufIdx + 1] = (byte)((crc & 0x00ff0000) >> 16);
			buffer[bufIdx + 2] = (byte)((crc & 0x0000ff00) >> 8);
			buffer[bufIdx + 3] = (byte)((crc & 0x000000ff) >> 0);
			
			if(!SaveFile.writeFile(this, uuidPath, buffer)) {
				showErrorDialog(getString(R.string.ERROR_TITLE), getString(R.string.ERROR_MAKE_SAVE), true);
				return success;
			}
		}
		
		success = true;
		return success;
	}
	
	/**
	 * ロゴが表示されたらコピーライト取得開始
	 */
	final void fetchCopyright()
	{
		if(!NetworkUtils.isNetworkConnected(this, false)) {
			openPortal();
		} else {
			CustomRequestManager.getCopyright(
					new Response.Listener<CopyrightVO>() {
						@Override
						public void onResponse(CopyrightVO vo) {
							PrefsStr.Copyright.setValue(vo.getCopyright());
							openPortal();
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							openPortal();
						}
					},
					this);
		}
	}

	//UUIDファイルを読み込み、復号した値をuuidMessage[0]へ格納する (戻り値 0:成功 1:未作成 2:破損)
	public static int loadUUID(Activity activity, String[] uuidMessage)
	{
		// Stays 1 when the file is missing, is not exactly 1024 bytes, or has a zero length byte.
		int result = 1; //主にuuidFile未作成等
		String key = null;
		
		String uuidPath = getUuidFilePath(activity);		
		byte[] buffer = SaveFile.readFile(activity, uuidPath);
		if(buffer != null && buffer.length == 1024 && buffer[0] != 0) {
			
			CRC32 crc_gen = new CRC32();
			// Each signed byte is shifted and then masked so sign extension cannot spill into the
			// other bytes; for example (byte)0xF0 becomes 0xFFFFFFF0 and the mask keeps only 0xF0.
			int crc = 0x00000000 | (buffer[1020] << 24 & 0xff000000) | (buffer[1021] << 16 & 0x00ff0000) 
					      | (buffer[1022] << 8 & 0x0000ff00) | (buffer[1023] << 0 & 0x000000ff);
			for(int i = 0; i < 1020; i++) {
				crc_gen.update(buffer[i]);
			}
			int chk_crc = (int)crc_gen.getValue();

			if(crc != chk_crc) {
				result = 2; //CRC不一致
			} else {
				result = 0;
				int length = buffer[0];
				String uuidEncrypt = new String(buffer, 1, length);
				// The result can be 0 while key is null, because decryption failure is reported
				// only as a null key.
				key = Crypto.aesDecrypt(uuidEncrypt, "dd93be9e7cdaf9a29ef109b7a1f26ac2", "55059c31bf5f8827");
			}
		}
		
		// Always written: null for results 1 and 2.
		uuidMessage[0] = key;

		return result;
	}

	@Override
	public void finish() {
		// Any call, including a permission refusal, shows confirmation dialog 0 instead of
		// closing. Only appEnd really finishes.
		showDialog(0);
	}

	/**
	 * onCreateDialog reads these fields. Managed dialogs are cached per id, so dialog 1 takes its
	 * title and message from its first showing.
	 */
	void showErrorDialog(String title, String message, boolean exitOnDismiss) {
		dialogTitle = title;
		dialogMessage = message;
		this.exitOnDismiss = exitOnDismiss;
		showDialog(1);
	}

	void openPortal()
	{
		// The clear-task flag removes this screen from the back stack.
		logoButton.setVisibility(View.GONE);
		Intent it = new Intent(this, PortalActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(it);
	}

	/*
	 * アプリ終了
	 */
	public void appEnd() {
		super.finish();
		// Finishes the activity and then ends the whole process.
		System.exit(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// どのダイアログを生成しようとしているか判断
		AlertDialog dialog = null;
		// 消える時の警告ダイアログ
		if (id == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.CLOSE_APP_TITLE));
			builder.setMessage(getString(R.string.CLOSE_APP));
			// The positive button is labelled NO and only dismisses. The negative button is
			// labelled YES and ends the app.
			builder.setPositiveButton(getString(R.string.NO),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			builder.setNegativeButton(getString(R.string.YES),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							appEnd();
						}
					});
			dialog = builder.create();
		}
		else if (id == 1) {
			//エラーダイアログ
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if(dialogTitle != null)
				builder.setTitle(dialogTitle);
			if(dialogMessage == null)
				dialogMessage = "";
			builder.setMessage(dialogMessage);
			builder.setPositiveButton(getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							if(exitOnDismiss)
								appEnd();
						}
					});
			dialog = builder.create();
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bootlogo);

		logoButton = (ImageButton) findViewById(R.id.SQEXLogo);
		logoButton.setVisibility(View.INVISIBLE);

		if((Build.VERSION.SDK_INT >= 23))
			checkPermissions();
		else
			runStartupChecks();
	}


	private void checkPermissions() {
		String permissionStrings[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS };

		ArrayList<String> needPermissions = new ArrayList<String>();
		for (String perm : permissionStrings) {
			if(checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED)
				needPermissions.add(perm);
		}

		if(needPermissions.size() > 0) {
			// Only the permissions not yet granted are requested.
			requestPermissions(needPermissions.toArray(new String[0]), permissionRequestCode);
		} else {
			runStartupChecks();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == permissionRequestCode) {
			// Only the first result is checked, so startup continues when the first requested
			// permission is granted, whatever the others return.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				runStartupChecks();
			else
				finish();
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	private void runStartupChecks() {
		// Order matters: the UUID folder, then save.bin, then purchases. prepareSaveFiles shows
		// its own dialog, so only the later steps show one here.
		if(!prepareSaveFiles())
			return;
		if(!SaveFile.ensureSaveFile(this)) {
			showErrorDialog(getString(R.string.ERROR_TITLE), getString(R.string.ERROR_MAKE_SAVE), true);
			return;
		}
		if(!PortalActivity.LoadBuyItem(this)) {
			showErrorDialog(getString(R.string.ERROR_TITLE), getString(R.string.ERROR_MESSAGE), true);
			return;
		}

		//ロゴ表示後にコピーライト取得
		logoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPortal();
			}
		});
		logoButton.setVisibility(View.VISIBLE);
		// Fades from opaque to transparent in 1500 ms. fillAfter keeps the logo invisible, and the
		// animation end triggers fetchCopyright.
		AlphaAnimation anime = new AlphaAnimation(1f, 0f);
		anime.setDuration(1500);
		anime.setFillAfter(true);
		anime.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				fetchCopyright();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		logoButton.startAnimation(anime);
	}
}
