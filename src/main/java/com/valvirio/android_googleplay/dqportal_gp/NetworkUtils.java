/*
 * Reports whether the device has an active, connected network through ConnectivityManager. Returns
 * false when the service or the active network info is unavailable.
 */
package com.valvirio.android_googleplay.dqportal_gp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ネットワーク系ユーティリティクラス
 */
public class NetworkUtils {

    /**
     * ネットワークに接続されているかを確かめる。
     *
     * @param context   コンテキスト
     * @param connect   未使用
     *
     * @return true:接続中, false:未接続
     */
    public static boolean isNetworkConnected(Context context, boolean connect) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if(cm!=null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if(networkInfo!=null) {
                // isConnected only says a link exists, not that any particular server can be
                // reached.
                connected = networkInfo.isConnected();
            }
        }
        return connected;
    }
}
