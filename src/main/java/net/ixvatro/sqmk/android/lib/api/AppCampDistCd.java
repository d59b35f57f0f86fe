/*
 * Requests the distribution-code list for one campaign and hands the parsed entries to a listener.
 * The constructor stores the campaign id and listener and sends at once when runNow is true;
 * otherwise the caller must call(). callApi posts a signed request, so the response must carry a
 * matching signature before responceApi parses it into mData. mData is cleared on every response.
 */
package net.ixvatro.sqmk.android.lib.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCampDistCd extends ApiBase {
	/**
	 * getData returns this live list, which the next response clears and refills.
	 */
	private List<AppCampDistCd.AppCampDistCdData> mData = new ArrayList<AppCampDistCd.AppCampDistCdData>();
	private String mCampaignId;
	private AppCampDistCd.OnAppCampDistCdEvent mListener;

	public AppCampDistCd(String campaignId, boolean runNow, AppCampDistCd.OnAppCampDistCdEvent listener) {
		mCampaignId = campaignId;
		mListener = listener;

		if (runNow) {
			call();
		}
	}

	@Override
	protected void callApi() {
		// The OS type is fixed to "1"; innerGetHttp adds CLVER and the one-time key to this map
		// before signing.
		HashMap<String, String> param = new HashMap<String, String>();
		param.put(IXVATROTags.HTTP_PARAM_CAMPAIGN_ID, mCampaignId);
		param.put(IXVATROTags.HTTP_PARAM_BIN_ID, getInfoManager().getBinId());
		param.put(IXVATROTags.HTTP_PARAM_APP_VER, getInfoManager().getVersionStr());
		param.put(IXVATROTags.HTTP_PARAM_OS_TYPE, "1");
		param.put(IXVATROTags.HTTP_PARAM_XC, getInfoManager().getXC());
		String uri = IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SCHEME,
				getPaths(IXVATROUrls.APP_CAMPDISTCD_PATH), null);

		postHttpOth(uri, null, param);
	}

	/**
	 * @return the campaignId
	 */
	public String getCampaignId() {
		return mCampaignId;
	}

	/**
	 * @return the data
	 */
	public List<AppCampDistCd.AppCampDistCdData> getData() {
		return mData;
	}

	@Override
	protected boolean responceApi(JSONObject json) {
		boolean ret = false;
		// Any non-null response counts as handled: a missing list leaves mData empty, and an entry
		// that is not an object is skipped.
		mData.clear();
		if (json != null) {
			ret = true;
			try {
				JSONArray infos = json.getJSONArray(IXVATROTags.JSON_TAG_CAMP_LIST);
				for (int i = 0; i < infos.length(); i++) {
					try {
						AppCampDistCd.AppCampDistCdData data = new AppCampDistCdData();
						JSONObject obj = infos.getJSONObject(i);
						data.campaignId = getValue(obj, IXVATROTags.JSON_TAG_CAMPAIGNID);
						data.distCampaignId = getValue(obj,
								IXVATROTags.JSON_TAG_DIST_CAMPAIGN_ID);
						data.status = getIntValue(obj,
								IXVATROTags.JSON_TAG_STATUS);
						data.returnCode = getValue(obj, IXVATROTags.JSON_TAG_RETURN_CODE);

						mData.add(data);
					} catch (JSONException e) {
					}
				}
			} catch (JSONException e) {
			}
			// Notifies once for every non-null response, even when the list is empty.
			if (mListener != null) {
				mListener.onReceived(this);
			}
		}
		return ret;
	}

	@Override
	protected void responceFail(JSONObject json) {
		// Notifies only for a null object, which comes from a failed signature check or an
		// unparsable body. A non-null failure has already notified from responceApi, so the
		// listener fires once per response.
		mData.clear();
		if (mListener != null && json == null) {
			mListener.onReceived(this);
		}
	}

	/**
	 * Distribution-code data of one campaign.
	 */
	public class AppCampDistCdData {
		public String campaignId;
		public String distCampaignId;
		public int status;
		public String returnCode;
	}

	/**
	 * Result listener.
	 */
	public interface OnAppCampDistCdEvent {
		public void onReceived(AppCampDistCd conn);
	}
}
