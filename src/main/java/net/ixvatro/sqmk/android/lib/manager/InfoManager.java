package net.ixvatro.sqmk.android.lib.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import net.ixvatro.sqmk.android.lib.utils.Misc;

/**
 * The content's and the device's details that go with every request (one per process, made by
 * ApiBase.init).
 */
public class InfoManager {

	private static InfoManager sInfoManager = null;

	private final ContentsInfo mInfo;
	private final Context mContext;
	private final String mAndroidIdHash;
	private String mVersionStr = "";
	private int mVersion = 0;

	private InfoManager(ContentsInfo info) {
		mInfo = info;
		mContext = info.activity.getApplicationContext();
		String androidId = Settings.Secure.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		mAndroidIdHash = Misc.getSHA256(androidId == null ? "" : androidId);
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			mVersionStr = pi.versionName;
			mVersion = pi.versionCode;
		} catch (Exception e) {
		}
	}

	/** Makes the process's InfoManager from the content's details, replacing an earlier one. */
	public static InfoManager getInfoManager(ContentsInfo info) {
		sInfoManager = new InfoManager(info);
		return sInfoManager;
	}

	/** The InfoManager made by ApiBase.init, or null before it. */
	public static InfoManager getInfoManager() {
		return sInfoManager;
	}

	public Context getContext() {
		return mContext;
	}

	/** The content (app binary) the requests are made for. */
	public String getBinId() {
		return mInfo.contentsId;
	}

	public String getId() {
		return mInfo.contentsId;
	}

	public String getGroupId() {
		return mInfo.platform;
	}

	public String getFirstKey() {
		return mInfo.key;
	}

	public String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getModel() {
		return Build.MODEL;
	}

	/** The app's version name. */
	public String getVersionStr() {
		return mVersionStr;
	}

	/** The app's version code. */
	public int getVersion() {
		return mVersion;
	}

	/** SHA-256 hex of the device's ANDROID_ID. */
	public String getAndroidIdHash() {
		return mAndroidIdHash;
	}

	/** The installing app (its package name). */
	public String getXA() {
		return mContext.getPackageName();
	}

	/** The user, i.e. this device. */
	public String getXU() {
		return mAndroidIdHash;
	}

	/** This device's client id for this content. */
	public String getXC() {
		return Misc.getSHA256(mInfo.contentsId + "|" + mAndroidIdHash);
	}
}
