/*
 * Implements the authentication agent used when neither sandbox nor emulator is selected, handing
 * tokens, session ids and the user id to one DOAAgent built from the client credentials and
 * environment, and keeping only the user hash in app-private shared preferences. A process-wide
 * instance is created on the first getInstance call, and later calls return it unchanged. Login
 * and registration open the same auth fragment activity with different fragment types. Logout
 * resets the DOA agent, cached auth data, cookies, the API token and the stored hash, in that
 * order.
 */
package com.galratix.android.sdk.olgid.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galratix.android.auth.DmmAuthData;
import com.galratix.android.oauth.DmmApiAuthToken;
import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.app.auth.DmmOlgIdAuthFragmentActivity;
import com.galratix.android.sdk.olgid.net.cookie.DmmOlgIdCookieUtilHelper;
import com.galratix.android.util.Util;
import com.galratix.doa.DOAAgent;
import com.galratix.doa.async.ApiCallBack;
import com.galratix.doa.util.StringUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * 【 概要 】
 * SDKの認証を管理するクラス
 * ログイン状態や認証に関する情報の取得を行う
 */
class DmmOlgIdReleaseAuthAgent implements DmmOlgIdAuthAgent {

    /**
     * The file name comes from the interface's class name, not this class, so the stored hash
     * lives under the DmmOlgIdAuthAgent name.
     */
    private static final String AUTHENTICATION_PREFERENCE_NAME
            = DmmOlgIdAuthAgent.class.getName() + ".Preferences";
    private static final String PREFERENCE_KEY_NAME_USER_HASH = "user_hash";

    /**
     * Keeps the Context and DOAAgent from the first creation for the life of the process.
     */
    private static DmmOlgIdReleaseAuthAgent sInstance;

    private DOAAgent mDoaAgent;
    private Context mContext;

    /**
     * インスタンスを返します.
     */
    static synchronized DmmOlgIdReleaseAuthAgent getInstance(
            Context context, String scheme, String clientId, String clientSecret, String environment) {
        // Only the first call's context, scheme, credentials and environment take effect; later
        // calls with other values get the existing instance.
        if (sInstance == null) {
            sInstance = new DmmOlgIdReleaseAuthAgent(context, scheme, clientId, clientSecret, environment);
        }
        return sInstance;
    }


    /**
     * コンストラクタ
     */
    private DmmOlgIdReleaseAuthAgent(Context context, String scheme,
                                     String clientId, String clientSecret, String environment) {
        mContext = context;
        // The factory passes its redirect URL in as scheme.
        mDoaAgent = DOAAgent.getInstance(mContext, scheme, clientId, clientSecret, environment);
    }

    /**
     * 認証フラグメントSDKアクティビティを起動します.
     *
     * @param parent       呼び出し元のAct
     * @param fragmentType 表示するfragmentタイプ
     */
    private void startAuthFragmentActivity(Activity parent, int fragmentType) {
        Intent intent = new Intent(parent, DmmOlgIdAuthFragmentActivity.class);
        intent.putExtra(DmmOlgIdAuthFragmentActivity.FRAGMENT_TYPE, fragmentType);
        // Login and registration share one request code, so the caller's onActivityResult cannot
        // tell them apart by request code alone.
        parent.startActivityForResult(intent, DmmOlgId.REQUEST_LOGIN_OR_REGISTER_USER_ACTIVITY);
    }

    @Override
    public void startLoginActivity(Activity parent) {
        startAuthFragmentActivity(parent, DmmOlgIdAuthFragmentActivity.FRAGMENT_TYPE_LOGIN);
    }

    @Override
    public void startRegisterActivity(Activity parent) {
        startAuthFragmentActivity(parent, DmmOlgIdAuthFragmentActivity.FRAGMENT_TYPE_REGISTER);
    }

    @Override
    public boolean isLoggedIn() {
        // getAccessToken turns an empty token into null, so logged in means the DOA agent holds a
        // non-empty token.
        return !StringUtils.isEmpty(getAccessToken());
    }

    @Override
    public void logout() {
        mDoaAgent.logout();
        DmmAuthData.clearInstance();
        DmmOlgIdCookieUtilHelper.resetCookieForLogout(mContext);
        DmmApiAuthToken.clearInstance();
        clearUserHash();
    }

    @Override
    public boolean isPublishedIntSession() {
        // Counts as published only when both the unique id and the secure id are non-empty.
        return !StringUtils.isEmpty(getUniqueId()) && !StringUtils.isEmpty(getSecureId());
    }

    @Override
    public void publishIntSession(ApiCallBack callBack) {
        // The current user id from the DOA agent is sent with the request.
        mDoaAgent.publishDmmSessionId(callBack, getUserId());
    }

    @Override
    public void updateAccessToken(ApiCallBack callBack) {
        mDoaAgent.updateAccessToken(callBack, null);
    }

    @Override
    public void extendAccessToken(ApiCallBack callBack) {
        // When no token is held, nothing is sent and the callback is never called.
        if (isLoggedIn()) {
            mDoaAgent.extendAccessTokenExpiration(callBack);
        }
    }

    @Override
    public boolean isAccessTokenExpired() {
        // With no token the result stays true, so a logged-out agent reports an expired token.
        boolean isExpired = true;
        if (!StringUtils.isEmpty(mDoaAgent.getAccessToken())) {
            long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            // The expiration is a string of epoch seconds, so now is converted to seconds first; a
            // non-numeric value makes Long.valueOf throw NumberFormatException. With now 1000 and
            // expiration 1000 the token still counts as valid, since only now > expiration expires
            // it.
            long expiration = Long.valueOf(mDoaAgent.getAccessTokenExpiration());
            if (now > expiration) {
                isExpired = true;
            } else {
                isExpired = false;
            }
        }

        return isExpired;
    }

    /**
     * アクセストークンをリフレッシュしてよいかのチェックをします。（期限切れの１時間前）
     *
     * @return true:有効期限まで１時間を切っている場合
     */
    @Override
    public boolean isAbleUpdateAccessToken() {
        boolean isAbleUpdate = false;
        if (!StringUtils.isEmpty(mDoaAgent.getAccessToken())) {
            // Converts the stored epoch seconds to milliseconds for Date.
            long expireTimeMillis = Long.parseLong(mDoaAgent.getAccessTokenExpiration()) * 1000;
            //  現在時刻の１時間後よりも expire 時刻のほうが過去の場合更新可能
            Date currentDate = new Date(System.currentTimeMillis() + (60 * 60 * 1000));
            Date expireDate = new Date(expireTimeMillis);

            // With expiry at 12:30 and now 11:45, now plus one hour is 12:45, which is later, so
            // refresh is allowed; expiry exactly one hour away gives 0 and returns false.
            if (currentDate.compareTo(expireDate) > 0) {
                isAbleUpdate = true;
            } else {
                isAbleUpdate = false;
            }
        }
        return isAbleUpdate;
    }

    @Override
    public Date getAccessTokenExpirationDate() {
        // Stays null when not logged in.
        Date expiration = null;
        if (isLoggedIn()) {
            long expirationSeconds = Long.valueOf(mDoaAgent.getAccessTokenExpiration());
            expiration = new Date(TimeUnit.SECONDS.toMillis(expirationSeconds));
        }

        return expiration;
    }

    @Override
    public String getAccessToken() {
        String accessToken = null;
        // An empty token is normalised to null.
        if (!StringUtils.isEmpty(mDoaAgent.getAccessToken())) {
            accessToken = mDoaAgent.getAccessToken();
        }

        return accessToken;
    }

    @Override
    public String getUniqueId() {
        return mDoaAgent.getUniqueId();
    }

    @Override
    public String getSecureId() {
        return mDoaAgent.getSecureId();
    }

    @Override
    public void refreshUserHash() {
        final String userId = mDoaAgent.getUserId();
        // An empty user id stores an empty string rather than removing the key, so getUserHash
        // returns "" in both cases.
        if (StringUtils.isEmpty(userId)) {
            // ハッシュ値にするユーザーIDがない場合はリセットし、処理を終了する
            saveUserHash("");
        } else {
            // ハッシュ値作成
            String userHash = Util.createUserHash(userId);
            saveUserHash(userHash);
        }
    }

    @Override
    public void clearUserHash() {
        saveUserHash("");
    }

    @SuppressLint("CommitPrefEdits")
    private void saveUserHash(String userHash) {
        SharedPreferences preferences = mContext.getApplicationContext()
                .getSharedPreferences(AUTHENTICATION_PREFERENCE_NAME,
                        Context.MODE_PRIVATE);
        // commit writes synchronously, so a getUserHash right after this sees the new value.
        preferences.edit().putString(PREFERENCE_KEY_NAME_USER_HASH, userHash).commit();
    }

    @Override
    public String
    getUserId() {
        return mDoaAgent.getUserId();
    }

    @Override
    public String getUserHash() {
        // Returns "" when no hash has ever been saved.
        return mContext.getApplicationContext().getSharedPreferences(
                AUTHENTICATION_PREFERENCE_NAME, Context.MODE_PRIVATE)
                .getString(PREFERENCE_KEY_NAME_USER_HASH, "");
    }
}
