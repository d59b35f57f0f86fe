/*
 * Fetches the resource list for one resource group over the secure scheme, parses its top-level
 * fields and builds a ResItem for each list element. callApi clears mItems and sends a GET with
 * the default parameters, the group ID and the distribution value. responceApi fills the fields
 * and items and notifies the listener with a null exception. responceFail resets the fields to a
 * failure state and passes getLastException() to the listener. Listeners read the outcome through
 * getErrCode(), the other getters and getItems().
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
 * リソースリスト取得クラス
 */
public class ResList extends ApiBase {
    /** 正常終了 */
    public static int ERROR_SUCCESS = 0;
    /** 不正なレスポンス */
    public static int ERROR_INVALID_RESPONCE = -1;
    /** 不正なパラメータエラーです。 */
    public static int ERROR_INVALID_PARAM = 2503;
    /** DB検索エラー */
    public static int ERROR_DB_SELECT = 2504;
    /** ユーザーステータスエラー */
    public static int ERROR_USER_STATUS = 2505;
    /** 会員ステータスエラー */
    public static int ERROR_MBR_STATUS = 2506;
    /** コンテンツの権利がありません。 */
    public static int ERROR_NO_CONTENT_RIGHT = 2507;
    /**
     * 配信停止になったコンテンツへ
     */
    public static int ERROR_STOPPED_CONTENT_RIGHT = 2508;
    /** バージョンアップが必要です。 */
    public static int ERROR_VERSION_UP_NEEDED = 2509;
    /** システムエラー */
    public static int ERROR_SYSTEM = 9000;

    /** エラーコード */
    private int mErrCode;
    /** 戻りメッセージ */
    private String mRMes;
    /** ＵＲＬ */
    private String mUrl;
    /** バージョン */
    private String mVersion;
    /** リソースキー */
    private String mResKey;
    /** リソースグループＩＤ */
    private String mResourceGroupId;

    /** 取得結果リスナー */
    private OnResListEventListener mListener;

    /** 取得済みアイテム */
    private List<ResItem> mItems;

    /**
     * コンストラクタ
     * @param resourceGroupId リソースグループＩＤ
     * @param listener 結果取得リスナー
     * @param call 即時リクエストの場合はTRUE
     */
    public ResList(String resourceGroupId, OnResListEventListener listener, boolean call) {
        // The group ID, listener and item list are all set before call(), so callApi can clear
        // mItems and send the group ID.
        mResourceGroupId = resourceGroupId;
        mListener = listener;
        mItems = new ArrayList<ResItem>();

        if (call) call();
    }

    /**
     * Every outcome goes through this one point. Success passes null and failure passes the stored
     * exception.
     */
    private void callListener(Exception e) {
        if (mListener != null) {
            mListener.onReceived(this, e);
        }
    }

    private void callListenerOnError() {
        // The error code is set to ERROR_INVALID_RESPONCE (-1), a value that parsed responses
        // never keep, so listeners can tell a transport failure from a server error code.
        mRMes = "通信に失敗しました";
        mErrCode = ERROR_INVALID_RESPONCE;
        mUrl = null;
        mVersion = null;
        // mResourceGroupId and mItems are not reset here, so getResourceGroupId() still names the
        // group that was requested.
        mResKey = null;

        // getLastException() supplies the exception from the failed exchange, which onReceived
        // documents as non-null on failure.
        callListener(getLastException());
    }

    /**
     * APIを呼び出します。
     */
    @Override
    protected void callApi() {
        // 初期化する
        mItems.clear();

        // パラメータセット
        HashMap<String, String> param = getDefaultParam(true);
        // getDefaultParam(true) is used here, while the campaign-info request passes false.
        param.put(IXVATROTags.HTTP_PARAM_RGRP, mResourceGroupId);
        param.put(IXVATROTags.HTTP_PARAM_DIST, IXVATROTags.HTTP_VALUE_DIST_GOOGLE_PLAY);

        // Urlを構築
        String url = IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SCHEME_S, getPaths(IXVATROUrls.RES_LIST_PATH), param);

        // APIを呼ぶ
        getHttp(url, null, null);
    }

    /**
     * エラーコードを取得します。
     * @return ERROR_SUCCESSで成功、それ以外で失敗。
     */
    public int getErrCode() { return mErrCode; }
    /**
     * 戻りメッセージを取得します。
     * @return レスポンスの戻りメッセージ
     */
    public String getRMes() { return mRMes; }
    /**
     * ＵＲＬを取得します。
     * @return レスポンスのＵＲＬ
     */
    public String getUrl() { return mUrl; }
    /**
     * バージョンを取得します。
     * @return レスポンスのバージョン
     */
    public String getVersion() { return mVersion; }
    /**
     * リソースキーを取得します。
     * @return レスポンスのリソースキー
     */
    public String getResKey() { return mResKey; }
    /**
     * リソースグループＩＤを取得します。
     * @return リソースグループＩＤ
     */
    public String getResourceGroupId() { return mResourceGroupId; }
    /**
     * 取得済みリソースリストを取得します。
     * @return 取得済みリソースリスト
     */
    public List<ResItem> getItems() { return mItems; }

    /**
     * 正常に取得した場合はリスナーを呼び出します。
     */
    @Override
    protected boolean responceApi(JSONObject json) {
        mItems.clear();

        // データが渡されている場合
        if (json != null) {
            // 結果解析
            mRMes = getValue(json, IXVATROTags.JSON_TAG_RMES);
            mUrl = getValue(json, IXVATROTags.JSON_TAG_URL);
            mVersion = getValue(json, IXVATROTags.JSON_TAG_VERSION);
            mResKey = getValue(json, IXVATROTags.JSON_TAG_RESKEY);
            // If there is no error code, this reads -1 and the next line turns it into 0. A server
            // that really sends -1 is therefore also reported as ERROR_SUCCESS.
            mErrCode = getIntValue(json, IXVATROTags.JSON_TAG_ERRCODE);
            // エラーコードが無い場合は成功とみなす
            if (mErrCode == -1) mErrCode = ERROR_SUCCESS;

            // 結果オブジェクトを分析
            try {
                // If the list tag is missing, mItems stays empty, but the top-level fields are
                // still kept and the listener is still called with null.
                JSONArray array = json.getJSONArray(IXVATROTags.JSON_TAG_RESLIST);
                if (array != null) {
                    for (int i=0; i<array.length(); i++) {
                        try {
                            // Any exception from an element or from the ResItem constructor skips
                            // only that element. Each ResItem gets this ResList as its first
                            // argument.
                            mItems.add(new ResItem(this, array.getJSONObject(i)));
                        }
                        catch (Exception e) { }
                    }
                }
            }
            catch (JSONException e) { }

            // 結果通知
            callListener(null);

            // True is returned for any non-null body, including one whose error code shows a
            // server-side failure.
            return true;
        }

        return false;
    }

    /**
     * 通信に失敗した場合はリストをクリアしてリスナーを呼び出します。
     */
    @Override
    protected void responceFail(JSONObject json) {
        // The list is emptied on every failure, even when no callback follows.
        mItems.clear();

        // リスナーコールバック
        if (json == null) {
            // Only failures without a JSON body reset the fields and notify the listener. A
            // failure that carries a body clears the items and nothing else.
            callListenerOnError();
        }
    }

    /**
     * 結果取得リスナーインターフェース
     */
    public interface OnResListEventListener {
        /**
         * 結果取得コールバック
         * @param resList ResList オブジェクトを指定します。
         * @param e インターネット接続などが失敗した場合の例外情報。成功時はnullが格納されています。
         */
        public void onReceived(ResList resList, Exception e);
    }
}
