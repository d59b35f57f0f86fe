package net.ixvatro.sqmk.android.lib.manager;

import android.app.Activity;

/**
 * What the app tells the library about itself in ApiBase.init; InfoManager reads it.
 */
public class ContentsInfo {
	final Activity activity;
	/** The content's id on the server (second path segment after the API). */
	final String contentsId;
	/** The platform group the content belongs to (first path segment after the API). */
	final String platform;
	/** The content's secret key, in hex: it signs requests and decodes downloads. */
	final String key;
	final String imageFile;
	final String developersName;

	public ContentsInfo(Activity activity, String contentsId, String platform, String key,
			String imageFile, String developersName) {
		this.activity = activity;
		this.contentsId = contentsId;
		this.platform = platform;
		this.key = key;
		this.imageFile = imageFile;
		this.developersName = developersName;
	}
}
