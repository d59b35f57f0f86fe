package net.ixvatro.sqmk.android.lib.api;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file of a resource list: its name, fetched from the list's base URL.
 */
public class ResItem {
	private final String mFilename;
	private final String mResUrl;

	/**
	 * @throws JSONException when the entry has no file name
	 */
	public ResItem(ResList owner, JSONObject json) throws JSONException {
		mFilename = json.getString(IXVATROTags.JSON_TAG_FILENAME);
		String base = owner.getUrl();
		mResUrl = base.endsWith("/") ? base + mFilename : base + "/" + mFilename;
	}

	public String getFilename() {
		return mFilename;
	}

	public String getResUrl() {
		return mResUrl;
	}
}
