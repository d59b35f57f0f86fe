/*
 * Fetches the campaign list for one list type and turns it into AppCampInfoData entries. The
 * constructor stores the list type and listener and can start the request at once through call().
 * callApi sends the list type and a fixed distribution value as a GET request. The response
 * arrives in responceApi or responceFail, and both clear mData first. Both then report through
 * OnAppCampInfoEvent, so the listener reads the result back with getData().
 */
package net.ixvatro.sqmk.android.lib.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * キャンペーン情報
 */
public class AppCampInfo extends ApiBase {
    /** データセット */
    private List<AppCampInfoData> mData = new ArrayList<AppCampInfo.AppCampInfoData>();

    /** 呼び先リスト種別 */
    private int mListType;
    /** 結果コールバックのリスナー */
    private OnAppCampInfoEvent mListener;

    /**
     * コンストラクタ
     * @param listType リスト種別を指定します。
     * @param call APIを呼ぶ場合にTRUEを指定します。
     * @param listener 結果取得リスナーを指定します。
     */
    public AppCampInfo(int listType, boolean call, OnAppCampInfoEvent listener) {
        // The list type and listener are stored before call() so that callApi, which reads
        // mListType, and the result handlers, which use mListener, find them set.
        mListType = listType;
        mListener = listener;
        if (call) call();
     }

    /**
     * APIを呼び出します。
     */
    @Override
    protected void callApi() {
        // パラメータセット
        HashMap<String, String> param = getDefaultParam(false);
        // The list type travels as its decimal text, so 3 becomes "3".
        param.put(IXVATROTags.HTTP_PARAM_LIST_TYPE, String.valueOf(mListType));
        // The distribution value is a fixed constant, not a constructor argument, so every request
        // from this class carries the same value.
        param.put(IXVATROTags.HTTP_PARAM_DIST, IXVATROTags.HTTP_VALUE_DIST_GOOGLE_PLAY);

        // Urlを構築
        String url = IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SCHEME, getPaths(IXVATROUrls.APP_CAMPINFO_PATH), param);

        // APIを呼ぶ
        getHttp(url, null, null);
    }

    /**
     * データを取得します。
     * @return AppCampInfoData のリスト
     */
    public List<AppCampInfoData> getData() { return mData; }
    /**
     * リスト種別を取得します。
     * @return リスト種別
     */
    public int getListType() { return mListType; }

    /**
     * 正常に取得した場合はリスナーを呼び出します。
     */
    @Override
    protected boolean responceApi(JSONObject json) {
        // Clearing first makes each response replace earlier results instead of adding to them,
        // and it leaves the list empty when json is null.
        mData.clear();

        // データが渡されている場合
        if (json != null) {
            // 結果オブジェクトを分析
            try {
                // If the list tag is missing, the JSONException goes to the outer catch. The list
                // then stays empty, but the listener is still called and true is returned.
                JSONArray array = json.getJSONArray(IXVATROTags.JSON_TAG_CAMP_LIST);
                for (int i=0; i<array.length(); i++) {
                    // The per-element try skips only the broken entry. Three elements where the
                    // second is not an object give two items.
                    try {
                        AppCampInfoData item = new AppCampInfoData();
                        JSONObject object = array.getJSONObject(i);

                        item.campaignId = getValue(object, IXVATROTags.JSON_TAG_CAMPAIGNID);
                        item.campaignName = getValue(object, IXVATROTags.JSON_TAG_CAMPAIGN_NAME);
                        item.status = getIntValue(object, IXVATROTags.JSON_TAG_STATUS);
                        item.memberType = getIntValue(object, IXVATROTags.JSON_TAG_MEMBER_TYPE);
                        item.campaignType = getIntValue(object, IXVATROTags.JSON_TAG_CAMPAIGN_TYPE);
                        item.startDate = getDateValue(object, IXVATROTags.JSON_TAG_START_DATE);
                        item.endDate = getDateValue(object, IXVATROTags.JSON_TAG_END_DATE);
                        item.msg1 = getValue(object, IXVATROTags.JSON_TAG_MSG_1);
                        item.msg2 = getValue(object, IXVATROTags.JSON_TAG_MSG_2);
                        item.msg3 = getValue(object, IXVATROTags.JSON_TAG_MSG_3);

                        // An item is added only after all ten fields are read, so a failing
                        // element never leaves a half-filled entry in the list.
                        mData.add(item);
                    }
                    catch (JSONException e) { }
                }
            }
            catch (JSONException e) { }

            // 結果通知
            if (mListener != null) {
                // The listener is called for any non-null json, even when nothing was parsed, so
                // callers must check getData() for an empty list.
                mListener.onReceived(this);
            }

            // True is returned whenever a JSON body was given, whether or not any entries were
            // parsed.
            return true;
        }

        // Only a null body gives false, and in that case the listener is not called here.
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
            // The callback runs only when the failure has no JSON body. A failure that carries a
            // body clears the list and stays silent.
            mListener.onReceived(this);
        }
    }

    /**
     * キャンペーン情報データクラス
     */
    public class AppCampInfoData {
        /** キャンペーンID */
        public String campaignId;
        /** キャンペーン名 */
        public String campaignName;
        /** キャンペーンステータス */
        public int status;
        /** 会員種別 */
        public int memberType;
        /** キャンペーン種別 */
        public int campaignType;
        /** 開始日時 */
        public Date startDate;
        /** 終了日時 */
        public Date endDate;
        /** メッセージ１ */
        public String msg1;
        /** メッセージ２ */
        public String msg2;
        /** メッセージ３ */
        public String msg3;

    }

    /**
     * 結果イベント関係
     */
    public interface OnAppCampInfoEvent {
        /**
         * 結果取得コールバック
         * @param conn AppCampInfo オブジェクトを指定します。
         */
        public void onReceived(AppCampInfo conn);
    }
}
