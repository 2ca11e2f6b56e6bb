/*
 * Fakes login for a sandbox by keeping three strings (unique ID, secure ID, user ID) in a private
 * SharedPreferences file, with no server involved. isLoggedIn and the getters read that file, the
 * public save methods write it, and logout blanks all three before clearing the auth and token
 * singletons and every WebView cookie. Token and session calls make no network request. They
 * either return fixed values or report an empty ApiResult as success through the callback. One
 * instance serves the whole process.
 */
package com.galratix.android.sdk.olgid.auth.sandbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galratix.android.auth.DmmAuthData;
import com.galratix.android.oauth.DmmApiAuthToken;
import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.app.auth.sandbox.DmmOlgIdSandboxLoginActivity;
import com.galratix.android.sdk.olgid.auth.DmmOlgIdAuthAgent;
import com.galratix.android.sdk.olgid.net.cookie.DmmOlgIdCookieUtilHelper;
import com.galratix.doa.async.ApiCallBack;
import com.galratix.doa.connect.entity.ApiResult;
import com.galratix.doa.util.StringUtils;

import java.util.Date;

/**
 * 認証を擬似的に行うサンドボックス実装クラス.
 * ログイン情報はSharedPreferencesに保存する.
 */
public class DmmOlgIdSandboxAuthAgent implements DmmOlgIdAuthAgent {

    /**
     * Used for every preferences read and write and for the cookie reset in logout. It is kept for
     * the life of the singleton.
     */
    private Context mContext;

    private static DmmOlgIdSandboxAuthAgent sInstance;

    /**
     * Only the first caller's context is stored. Contexts passed on later calls are ignored.
     */
    public static synchronized DmmOlgIdSandboxAuthAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DmmOlgIdSandboxAuthAgent(context);
        }
        return sInstance;
    }

    private DmmOlgIdSandboxAuthAgent(Context context) {
        mContext = context;
    }

    @Override
    public void startLoginActivity(Activity parent) {
        Intent nextActivity = new Intent(parent, DmmOlgIdSandboxLoginActivity.class);
        // The login screen reports back through the parent's onActivityResult under this request
        // code.
        parent.startActivityForResult(nextActivity, DmmOlgId.REQUEST_LOGIN_OR_REGISTER_USER_ACTIVITY);
    }

    @Override
    public void startRegisterActivity(Activity parent) {

    }

    @Override
    public boolean isLoggedIn() {
        // セキュアIDが存在すればログイン済み
        return !StringUtils.isEmpty(getSecureId());
    }

    @Override
    public void logout() {
        // 保存済みのログイン情報を削除
        synchronized (this) {
            // The values are overwritten with "" rather than removed, so afterwards the getters
            // return "" instead of null. Each save commits synchronously.
            saveSecureId("");
            saveUniqueId("");
            saveUserId("");
        }
        // Auth, OAuthのインスタンスクリア
        DmmAuthData.clearInstance();
        DmmOlgIdCookieUtilHelper.resetCookieForLogout(mContext);
        DmmApiAuthToken.clearInstance();
    }

    @Override
    public boolean isPublishedIntSession() {
        // Returns true unconditionally, which matches publishIntSession doing nothing except
        // reporting success.
        return true;
    }

    @Override
    public void publishIntSession(ApiCallBack callback) {
        sendEmptySuccess(callback);
    }

    @Override
    public void updateAccessToken(ApiCallBack callBack) {
        sendEmptySuccess(callBack);
    }

    @Override
    public void extendAccessToken(ApiCallBack callBack) {
        sendEmptySuccess(callBack);
    }

    @Override
    public boolean isAccessTokenExpired() {
        // In the sandbox a token never expires and can never be updated.
        return false;
    }

    @Override
    public boolean isAbleUpdateAccessToken() {
        return false;
    }

    @Override
    public Date getAccessTokenExpirationDate() {
        // The date is recomputed on every call, so it keeps moving forward with the clock. It is
        // null when no secure ID is stored.
        if (isLoggedIn()) {
            // 現在時刻から31日後を有効期限とする
            return new Date(System.currentTimeMillis() + 2678400000L);
        }
        return null;
    }

    @Override
    public String getAccessToken() {
        return null;
    }

    @Override
    public String getUniqueId() {
        SharedPreferences preferences = getSharedPreference();
        // Returns null if the value was never saved, and "" after logout.
        return preferences.getString(Preference.Key.UNIQUE_ID, null);
    }

    @Override
    public String getSecureId() {
        SharedPreferences preferences = getSharedPreference();
        return preferences.getString(Preference.Key.SECURE_ID, null);
    }

    @Override
    public void refreshUserHash() {

    }

    @Override
    public void clearUserHash() {

    }

    @Override
    public String getUserId() {
        SharedPreferences preferences = getSharedPreference();
        return preferences.getString(Preference.Key.USER_ID, null);
    }

    @Override
    public String getUserHash() {
        // Returns an empty string rather than null, unlike getAccessToken.
        return "";
    }

    /**
     * The callback runs synchronously on the calling thread, before the requesting method returns.
     * A null callback is skipped.
     */
    private void sendEmptySuccess(ApiCallBack callBack) {
        if (callBack != null) {
            callBack.onSuccess(new ApiResult());
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void saveUniqueId(String uniqueId) {
        SharedPreferences preferences = getSharedPreference();
        // commit writes synchronously, so a read that follows immediately sees the new value.
        preferences.edit().putString(Preference.Key.UNIQUE_ID, uniqueId).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void saveSecureId(String secureId) {
        SharedPreferences preferences = getSharedPreference();
        preferences.edit().putString(Preference.Key.SECURE_ID, secureId).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void saveUserId(String userId) {
        SharedPreferences preferences = getSharedPreference();
        preferences.edit().putString(Preference.Key.USER_ID, userId).commit();
    }

    private SharedPreferences getSharedPreference() {
        return mContext.getSharedPreferences(Preference.NAME, Context.MODE_PRIVATE);
    }

    private static interface Preference {
        /**
         * The file name comes from the class name, so renaming or moving the class points to a new
         * file and loses the stored login.
         */
        public static final String NAME = DmmOlgIdSandboxAuthAgent.class.getName() + ".pref";

        public static interface Key {
            public static final String UNIQUE_ID = "sandbox_unique_id";
            public static final String SECURE_ID = "sandbox_secure_id";
            public static final String USER_ID = "sandbox_user_id";
        }
    }
}
