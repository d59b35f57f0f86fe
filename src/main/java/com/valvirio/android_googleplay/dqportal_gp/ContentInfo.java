/*
 * Holds app-wide configuration strings and builds the server, portal and version-error URLs from
 * string resources through the Facade application singleton. Each URL is built on its first
 * request and cached in a static field. The version-error URL is derived from the portal URL, so
 * both carry the same version suffix.
 */
package com.valvirio.android_googleplay.dqportal_gp;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

//コンテンツ固有情報
public class ContentInfo {
	public static String scrambledConfig = "9402f78ea068b258c6c8d758e738f709021917f9226932b947a9573967f977a98787afd77c55cf5f0117e0977911a3e465ad43c03041719d47e78cec3c28aba1454754f764e77187819794d7a4e7b017c027d1f7e577f0480038105821a830c840f850c8603871181800840800000076";
	
	private static String serverUrl = null;

	private static String portalUrl = null;
	private static String versionErrorUrl = null;
	
	//アプリ名のID
	public static String dqpId = "dqp";
	public static String gpAppId = "gpapp";
	public static String gpCommonId = "gpcommon";
	

	/**
	 * サーバーURLの取得
	 */
	public static String getServerUrl() {
		// Needs Facade.onCreate to have run first, because getInstance() is null until then.
		if(serverUrl == null)
			serverUrl = Facade.getInstance().getString(R.string.sqmk_server_url);
		return serverUrl;
	}


	/**
	    ポータルURLの取得
	 */
	public static String getPortalUrl() {
		if(portalUrl == null) {
			PackageManager pm = Facade.getInstance().getPackageManager();
			String versionName = "";
			try {
				PackageInfo info = pm.getPackageInfo(Facade.getInstance().getPackageName(), 0);				
				versionName = info.versionName;
			} catch(Exception e){} //取得できない場合は空のまま

			// The portal URL is domain, "/", version prefix and versionName joined; for example
			// "d", "v" and "1.2" give "d/v1.2". If the package lookup fails, the URL ends at the
			// prefix.
			portalUrl = Facade.getInstance().getString(R.string.portal_top_domain) + "/"
					+  Facade.getInstance().getString(R.string.portal_top_version) + versionName;
		}
		return portalUrl;
	}
	
	/**
	 * verエラーの場合のURL
	 */
	public static String getVersionErrorUrl() {
		if(versionErrorUrl == null) {
			versionErrorUrl = getPortalUrl() + "/version_error/";
		}
		return versionErrorUrl;
	}
}
