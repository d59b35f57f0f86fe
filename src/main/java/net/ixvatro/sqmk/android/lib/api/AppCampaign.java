/*
 * Sends a campaign ID and passcode to the campaign endpoint and collects the returned entries as
 * AppCampaignData. The constructor stores the ID, the passcode and the listener, and may start the
 * request through call(). callApi sends them as a POST together with values taken from
 * getInfoManager(). responceApi and responceFail both clear mData and then report through
 * OnAppCampaignEvent. The listener reads the results back with getData(), getCampaignId() and
 * getPasscode().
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

/**
 * Unlike the list-type request, this one builds its own parameter map instead of starting from
 * getDefaultParam.
 */
public class AppCampaign extends ApiBase {
    /** データセット */
    private List<AppCampaignData> mData = new ArrayList<AppCampaign.AppCampaignData>();

    /** 呼び出し先のキャンペーンID */
    private String mCampaignId;
    /** 呼び出し先のパスコード */
    private String mPasscode;

    /** 結果コールバックのリスナー */
    private OnAppCampaignEvent mListener;

    /**
     * コンストラクタ
     */
    public AppCampaign(String campaignId, String passcode, boolean call, OnAppCampaignEvent listener) {
        // The ID, passcode and listener are assigned before call() so the request and the result
        // handlers see them.
        mCampaignId = campaignId;
        mPasscode = passcode;
        mListener = listener;
        if (call) call();
     }

    /**
     * APIを呼び出します。
     */
     // @formatter:off
    @Override
    protected void callApi() {
        // パラメータセット
        HashMap<String, String> param = new HashMap<String, String>();
        // Both values go into the map as given, even when null, because HashMap accepts null
        // values.
        param.put(IXVATROTags.HTTP_PARAM_CAMPAIGN_ID, mCampaignId);
        param.put(IXVATROTags.HTTP_PARAM_PASSCODE, mPasscode);
        // The bin ID, version string and XC all come from getInfoManager(), so they are read when
        // the request is built, not when the object is constructed.
        param.put(IXVATROTags.HTTP_PARAM_BIN_ID, getInfoManager().getBinId());
        param.put(IXVATROTags.HTTP_PARAM_APP_VER, getInfoManager().getVersionStr());
        param.put(IXVATROTags.HTTP_PARAM_XC, getInfoManager().getXC());

        // Urlを構築
        String url = IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SCHEME, getPaths(IXVATROUrls.APP_CAMPAIGN_PATH), null);

        // APIを呼ぶ
        postHttpOth(url, null, param);
    }
    // @formatter:on

    /**
     * データを取得します。
     * @return AppCampaignData のリスト
     */
    public List<AppCampaignData> getData() { return mData; }
    /**
     * 呼び先キャンペーンIDを取得します。
     * @return 呼び先キャンペーンID
     */
    public String getCampaignId() { return mCampaignId; }
    /**
     * 呼び先パスコードを取得します。
     * @return 呼び先パスコード
     */
    public String getPasscode() { return mPasscode; }

    /**
     * 正常に取得した場合はリスナーを呼び出します。
     */
    @Override
    protected boolean responceApi(JSONObject json) {
        mData.clear();

        // データが渡されている場合
        if (json != null) {
            // 結果オブジェクトを分析
            try {
                // A response without the list tag ends parsing here. The list stays empty, yet the
                // listener is still notified and true is returned.
                JSONArray array = json.getJSONArray(IXVATROTags.JSON_TAG_CAMP_LIST);
                for (int i=0; i<array.length(); i++) {
                    // Each element has its own try, so a broken element is dropped and the rest
                    // are kept.
                    try {
                        AppCampaignData item = new AppCampaignData();
                        JSONObject object = array.getJSONObject(i);

                        item.campaignId = getValue(object, IXVATROTags.JSON_TAG_CAMPAIGNID);
                        item.passcode = getValue(object, IXVATROTags.JSON_TAG_PASSCODE);
                        item.status = getIntValue(object, IXVATROTags.JSON_TAG_STATUS);
                        item.restype = getIntValue(object, IXVATROTags.JSON_TAG_RES_TYPE);
                        item.returnGrp = getValue(object, IXVATROTags.JSON_TAG_RETURN_GRP);
                        item.returnCode = getValue(object, IXVATROTags.JSON_TAG_RETURN_CODE);
                        item.returnInfo1 = getValue(object, IXVATROTags.JSON_TAG_RETURN_INFO1);
                        item.returnInfo2 = getValue(object, IXVATROTags.JSON_TAG_RETURN_INFO2);
                        item.returnInfo3 = getValue(object, IXVATROTags.JSON_TAG_RETURN_INFO3);

                        // An item reaches mData only after all nine fields are read without an
                        // exception.
                        mData.add(item);
                    }
                    catch (JSONException e) { }
                }
            }
            catch (JSONException e) { }

            // 結果通知
            if (mListener != null) {
                // The callback runs for every non-null body, so an empty getData() can mean that
                // no entries were returned or that parsing failed.
                mListener.onReceived(this);
            }

            return true;
        }

        // A null body returns false without notifying the listener.
        return false;
    }

    /**
     * 通信に失敗した場合はリストをクリアしてリスナーを呼び出します。
     */
    @Override
    protected void responceFail(JSONObject json) {
        // データを初期化
        mData.clear();

        // リスナーコールバック
        if (mListener != null && json == null) {
            // The listener is notified only for failures without a JSON body. A failure with a
            // body just empties the list.
            mListener.onReceived(this);
        }
    }

    /**
     * キャンペーン情報データクラス
     */
    public class AppCampaignData {
        /** キャンペーンID */
        public String campaignId;
        /** パスコード */
        public String passcode;
        /** キャンペーンステータス */
        public int status;
        /** リソースタイプ */
        public int restype;
        /** 返還グループ */
        public String returnGrp;
        /** 返還コード */
        public String returnCode;
        /** 返還情報１ */
        public String returnInfo1;
        /** 返還情報２ */
        public String returnInfo2;
        /** 返還情報３ */
        public String returnInfo3;
    }

    /**
     * 結果イベント関係
     */
    public interface OnAppCampaignEvent {
        /**
         * 結果取得コールバック
         * @param conn AppCampaign オブジェクトを指定します。
         */
        public void onReceived(AppCampaign conn);
    }
}
