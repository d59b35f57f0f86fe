/*
 * Requests the server's current date and time and passes it to OnGetDateEventListener as both text
 * and a Date. callApi sends a GET with no parameters. responceApi checks getSuccess() and parses
 * the date text with a fixed pattern. responceFail reports a failed result with null values when
 * no JSON body is given.
 */
package net.ixvatro.sqmk.android.lib.api;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.json.JSONObject;

/**
 * 日付・時刻の取得を行います。
 */
public class GetDate extends ApiBase {
    /** 結果コールバックのリスナー */
    private OnGetDateEventListener mListener;

    /**
     * コンストラクタ
     * @param lsnr 結果取得のリスナー
     * @param call APIを呼ぶ場合にTRUEを指定します。
     */
    public GetDate(OnGetDateEventListener lsnr, boolean call) {
        // The listener is stored before call() so the result handlers can reach it.
        mListener = lsnr;
        if (call) call();
     }

    /**
     * APIを呼び出します。
     */
     // @formatter:off
    @Override
    protected void callApi() {
        // Urlを構築
        String url = IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SCHEME, getPaths(IXVATROUrls.APP_GETDATE_PATH), null);

        // APIを呼ぶ
        getHttpOth(url, null, null);
    }
    // @formatter:on

    /**
     * 正常に取得した場合はリスナーを呼び出します。
     */
    @Override
    @SuppressLint("SimpleDateFormat")
    protected boolean responceApi(JSONObject json) {
        // A null body returns false at once without calling the listener.
        if (json == null) return false;

        // データが渡されている場合
        if (mListener != null) {
            // 正常にコードを取得した場合
            if (getSuccess()) {
                String date = getValue(json, IXVATROTags.JSON_TAG_DATE);
                Date d = null;

                // The pattern uses 24-hour HH, so "13" parses as 1 p.m. The Date is read in the
                // device's default time zone, because no zone is set on the format.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // If parsing fails, d stays null. The listener still gets success true, the raw
                // string and a null Date, so callers must check dateObj separately.
                try { d = fmt.parse(date); }
                catch (ParseException e) { e.printStackTrace(); }

                // リスナーコールバック
                mListener.onReceived(this, true, date, d);
            }
            else {
                // リスナーコールバック
                mListener.onReceived(this, false, null, null);
            }
        }

        // True is returned for any non-null body, even when no listener is set or getSuccess() was
        // false.
        return true;
    }

    /**
     * 通信に失敗した場合はリスナーを呼び出します。
     */
    @Override
    protected void responceFail(JSONObject json) {
        // リスナーコールバック
        if (mListener != null && json == null) {
            // A failure that carries a JSON body does not reach the listener.
            mListener.onReceived(this, false, null, null);
        }
    }

    /**
     * リスナーインターフェース
     */
    public interface OnGetDateEventListener {
        /**
         * 結果取得コールバック
         * @param getDate GetDate オブジェクトを指定します。
         * @param success 取得に成功した場合TRUE
         * @param date サーバー時間(yyyy-MM-dd HH:mm:ss)
         * @param dateObj サーバー時間(Dateオブジェクト)
         */
        public void onReceived(GetDate getDate, boolean success, String date, Date dateObj);
    }
}
