/*
 * Models this device's installation record. One instance is cached in a static field and stored
 * locally under the name "currentInstallation". Public put rejects protected keys, so this class
 * sets them itself through super.put. Before each save, prepareForSave fills in the time zone, app
 * name and version, the sdkVersion literal, and the current installation's object ID. A save error
 * with code "E404001" on the current installation clears the cache and the local file. register
 * stores the sender ID and starts GCM registration; the result arrives later through
 * NCMBGCMIntentService and RegistCheckCallback, which sets deviceToken.
 */
package com.calralix.cloud.mb;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * (ja)
 * アプリを動作させるデバイスの情報を扱います<br>
 * 現在のインストールを取得して、インストールIDを取得したり、GCMに登録してプッシュ通知を受信する情報をサーバーに保存します<br>
 *
 * (en)
 * Deal with information of the device to operate the application<br>
 * Get the current installation and its installation ID, register to GCM<br>
 * Save information to receive push notifications to the server<br>
 */
@NCMBClassName(className = "installation")
public class NCMBInstallation extends NCMBObject {
    /**
     * Only this class may write these keys; checkModifiable rejects them when they come through
     * put.
     */
    private final static List<String> protectedKeys = Arrays.asList(
        "deviceType", "deviceToken", "timeZone", "appVersion", "applicationName", "sdkVersion"
    );
    /**
     * Null until the first load and again after clearCurrentInstallation.
     */
    static NCMBInstallation currentInstallation = null;
    /**
     * Static pending state set by register and cleared by RegistCheckCallback after one result; a
     * second register replaces both.
     */
    static RegistrationCallback registrationCallback = null;
    static RegistCheckCallback registCheckCallback = null;

    /**
     * (ja)
     * 現在のインストールを取得します<br>
     * ローカルに保存されていない場合は新しく作成します
     * @return 現在のインストール
     * (en)
     * Get the current installation<br>
     * A new one is created if none is stored locally
     * @return the current installation
     */
    public synchronized static NCMBInstallation getCurrentInstallation() {
        // Same loading as getCurrentInstallationId, under the same synchronization.
        if (currentInstallation != null) {
            return currentInstallation;
        } else {
            // If no installation is stored locally, a new one is created and cached.
            final NCMBObject result = loadObject(NCMB.context, "currentInstallation");
            if (result == null) {
                currentInstallation = createObject(NCMBInstallation.class);
            } else {
                currentInstallation = (NCMBInstallation) result;
            }
            return currentInstallation;
        }
    }

    /**
     * エラーコードがE404001の場合、ローカルの現在のインストールを削除します
     * @param code エラーコード
     */
    static void handleErrorCode(String code) {
        // Only the exact code "E404001" clears local state, so a null code does nothing; the next
        // getCurrentInstallation then loads or creates a new one.
        if ("E404001".equals(code)) {
            clearCurrentInstallation();
            NCMB.logInfo("com.calralix.cloud.mb.NCMBInstallation", "currentInstallation is found. delete local data.");
        }
    }
    
    /**
     *
     * @return an NCMBQuery to search Installation data
     */
    public static NCMBQuery<NCMBInstallation> getQuery() {
        return NCMBQuery.forClass(NCMBInstallation.class);
    }

    /**
     * Uses super.put to bypass the protected-key check.
     */
    final void setDeviceToken(String token) {
        super.put("deviceToken", token);
    }

    /**
     * (ja)
     * ローカルに保存されている現在のインストールを削除します<br>
     * このクラスの参照もnullになります<br>
     *
     * (en)
     * Delete the current installation that is stored locally<br>
     * The reference held by this class also becomes null<br>
     */
    static void clearCurrentInstallation() {
        // Drops both the cached instance and its local file.
        currentInstallation = null;
        NCMBObject.clearFile(NCMB.context, "currentInstallation");
    }

    /**
     * タイムゾーンをいれます
     *
     * @action クラス内のみでの動作
     */
    private void setTimeZone() {
        // Stores only IDs with a '/' after the first character, such as "Asia/Tokyo", or exactly
        // "GMT"; "GMT+09:00" is skipped, and an unchanged value is not rewritten.
        final String id = TimeZone.getDefault().getID();
        if ((id.indexOf('/') > 0 || id.equals("GMT")) && !id.equals(getField("timeZone"))) {
            super.put("timeZone", id);
        }
    }

    /**
     * アプリケーション情報を登録します<br>
     * アプリのバージョンやアプリケーション名を保存します
     *
     *
     * @action クラス内のみでの動作
     */
    private void setAppInfo() {
        // Holds the same lock as put and checkModifiable while it reads and writes the fields.
        synchronized (lock) {
        try {
            final String packageName = NCMB.context.getPackageName();
            final PackageManager packageManager = NCMB.context.getPackageManager();
            String appVersion = packageManager.getPackageInfo(packageName, 0).versionName;
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            String appName = packageManager.getApplicationLabel(applicationInfo).toString();
            if (appName != null && !appName.equals(getField("applicationName"))) {
                super.put("applicationName", appName);
            }
            if (appVersion != null && !appVersion.equals(getField("appVersion"))) {
                super.put("appVersion", appVersion);
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            // Without package info the name and version are skipped, but sdkVersion below is still
            // set.
            NCMB.logInfo("com.calralix.cloud.mb.NCMBInstallation", "Cannot load package info; will not be saved to installation");
        }

        // Writes the literal "0.9" only when the stored value differs.
        if (!"0.9".equals(getField("sdkVersion"))) {
            super.put("sdkVersion", "0.9");
        }
        }
    }

    /**
     * 端末IDを取得します
     *
     * @return 端末ID
     */
    private synchronized static String getCurrentInstallationId() {
        // Loads the same way as getCurrentInstallation and returns that installation's object ID.
        if (currentInstallation != null) {
            return currentInstallation.getInstallationId();
        } else {
            final NCMBObject result = loadObject(NCMB.context, "currentInstallation");
            if (result == null) {
                currentInstallation = createObject(NCMBInstallation.class);
            } else {
                currentInstallation = (NCMBInstallation) result;
            }
            return currentInstallation.getInstallationId();
        }
    }

    /**
     * データを保存します
     *
     * @param callback コールバック関数
     */
    @Override
    public void save(final SaveCallback callback) {
        // Wraps the caller's callback so that an error on the current installation goes through
        // handleErrorCode before the caller sees it.
        super.save(new SaveCallback() {
            @Override
            public void done(NCMBException e) {
                if (e != null) {
                    if (isCurrentInstallation()) {
                        handleErrorCode(e.getCode());
                    }
                }
                if (callback != null) {
                    callback.complete(null, e);
                }
            }
        });
    }

    /**
     * Rejects a protected key whatever its value.
     */
    void checkModifiable(String key) {
        synchronized (lock) {
        if (protectedKeys.contains(key)) {
            throw new IllegalArgumentException("Cannot change " + key + " property of an installation object.");
        }
        }
    }

    /**
     * GCMにレジストIDを登録する<br>
     * 登録結果はNCMBGCMIntentService経由でコールバックに渡される<br>
     *
     * @param projectId project id
     * @param callback コールバック関数
     */
    public void register(String projectId, RegistrationCallback callback) {
        registrationCallback = callback;
        registCheckCallback = new RegistCheckCallback(this);
        NCMB.ensureInitialized();

        Context context = NCMB.context;
        // A null projectId saves an empty object, so getSenderIds will later throw.
        JSONObject json = new JSONObject();
        if (projectId != null) {
            try {
                json.put("senderId", projectId);
            } catch (JSONException e) {
                throw new RuntimeException("could not serialize object to JSON");
            }
        }
        // Written before registration starts so that getSenderIds can read it.
        saveFile(context, "senderId", json);

        // Registration starts only after the library's device and manifest checks.
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
        GCMRegistrar.register(context, projectId);
    }

    /**
     * プロパティの登録、値を格納する
     *
     * @param key キー
     * @param value キーの値
     */
    @Override
    public void put(String key, Object value) {
        synchronized (lock) {
        checkModifiable(key);
        super.put(key, value);
        }
    }

    /**
     * デバイスの種類を追加。　"android"を設定する
     *
     */
    @Override
    void setDefaultFields() {
        super.setDefaultFields();
        // deviceType is protected, so it is set through super.put.
        super.put("deviceType", "android");
    }

    /**
     * インストレーションをサーバーに保存する
     *
     */
    @Override
    public void saveToServer() throws NCMBException {
        // Same error handling as save, and the exception is rethrown.
        try {
            super.saveToServer();
        } catch (NCMBException e) {
            if (this.isCurrentInstallation()) {
                NCMBInstallation.handleErrorCode(e.getCode());
            }
            throw e;
        }
    }
    
    /**
     * 基底のURLを定義する
     * 
     * @return 基底URL
     */
    @Override
    String getBaseUrl() {
        // Same resource-based base URL as files, with the installations path.
        return NCMB.context.getString(com.valvirio.android_googleplay.dqportal_gp.R.string.push_server_url) + "/2013-09-01/installations";
    }

    /**
     * 端末IDを取得する
     *
     * @return 端末ID
     */
    public String getInstallationId() {
        return getObjectId();
    }

    /**
     * 保存前にタイムゾーン、アプリ情報、端末IDを設定する
     *
     */
    @Override
    protected void prepareForSave() {
        // Sets the fields in this order; every installation saved takes the cached current
        // installation's object ID.
        setTimeZone();
        setAppInfo();
        setObjectId(getCurrentInstallationId());
    }

    /**
     * ローカルに保存されている現在のインストールを削除します
     *
     */
    @Override
    protected void deleteLocal() {
        // Removes only the local file; the cached currentInstallation is left as it is.
        deleteFile(NCMB.context, "currentInstallation");
    }
    
    /**
     * 端末が、現在の端末かどうかを確認する
     *
     * @return true : 端末IDが現在のオブジェクトと同一
     */
    boolean isCurrentInstallation() {
        // False when the current installation has no ID; otherwise compares that ID with this
        // object's.
        return getCurrentInstallationId() != null && getCurrentInstallationId().equals(getObjectId());
    }
}
