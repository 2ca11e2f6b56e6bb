/*
 * Provides an authentication agent for emulator runs that makes no network calls: login state is
 * just whether a secure id is saved in its own shared preferences, and the public save methods let
 * other code set the unique and secure ids directly. Session and token operations report success
 * at once with an empty ApiResult, expiry checks return false, and the access token, user id and
 * hash are fixed values. The instance is created lazily, and getInstance returns null until
 * createInstance has run. Logout empties both stored ids and resets the same shared auth data,
 * cookies and API token as the release agent.
 */
package com.galratix.android.sdk.olgid.auth.emulator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.galratix.android.auth.DmmAuthData;
import com.galratix.android.oauth.DmmApiAuthToken;
import com.galratix.android.sdk.olgid.auth.DmmOlgIdAuthAgent;
import com.galratix.android.sdk.olgid.net.cookie.DmmOlgIdCookieUtilHelper;
import com.galratix.doa.async.ApiCallBack;
import com.galratix.doa.connect.entity.ApiResult;
import com.galratix.doa.util.StringUtils;

import java.util.Date;

/**
 * 【概要】
 * エミュレータ用のAuthAgent
 */
public class DmmOlgIdEmulatorAuthAgent implements DmmOlgIdAuthAgent {

    /**
     * 【概要】
     * 　Emulator AuthAgentのPreference
     */
    private interface Preference {
        /**
         * This file is separate from the one the release agent uses for its user hash.
         */
        String NAME = DmmOlgIdEmulatorAuthAgent.class.getName() + ".pref";

        interface Key {
            String UNIQUE_ID = "emulator_unique_id";
            String SECURE_ID = "emulator_secure_id";
        }
    }


    /**
     * インスタンス
     */
    protected static DmmOlgIdEmulatorAuthAgent sInstance;

    /**
     * Only the Context from the first call is kept.
     */
    public synchronized static DmmOlgIdEmulatorAuthAgent createInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DmmOlgIdEmulatorAuthAgent(context);
        }

        return getInstance();
    }


    /**
     * Returns null if createInstance has not been called yet.
     */
    public synchronized static DmmOlgIdEmulatorAuthAgent getInstance() {
        return sInstance;
    }


    /**
     * コンテキスト
     */
    private Context mContext;

    /**
     * constructor
     *
     * @param context コンテキスト
     */
    private DmmOlgIdEmulatorAuthAgent(Context context) {
        mContext = context;
    }


    ///////////////////////////////////////////
    //
    // implements DmmOlgIdAuthAgent
    //
    ///////////////////////////////////////////
    @Override
    public void startLoginActivity(Activity parent) {

    }


    /**
     * Does nothing, so the parent's onActivityResult gets no result from the login or register
     * request.
     */
    @Override
    public void startRegisterActivity(Activity parent) {

    }


    @Override
    public boolean isLoggedIn() {

        // Only the secure id decides login state; the unique id is not checked.
        return !StringUtils.isEmpty(getSecureId());
    }


    @Override
    public void logout() {

        // clear unique and secure id
        synchronized (this) {
            // Both ids become empty strings inside a block locked on this instance, which makes
            // isLoggedIn false before the shared caches are reset.
            saveSecureId("");
            saveUniqueId("");
        }

        // clear auth data
        DmmAuthData.clearInstance();

        // reset olgid cookie
        DmmOlgIdCookieUtilHelper.resetCookieForLogout(mContext);

        // remove api oauth token
        DmmApiAuthToken.clearInstance();
    }


    @Override
    public boolean isPublishedIntSession() {
        // Reports a published session even when logged out.
        return true;
    }


    @Override
    public void publishIntSession(ApiCallBack callBack) {
        // empty success
        sendEmptySuccess(callBack);
    }


    @Override
    public void updateAccessToken(ApiCallBack callBack) {
        // empty success
        sendEmptySuccess(callBack);
    }
    @Override
    public void extendAccessToken(ApiCallBack callBack) {
        // empty success
        sendEmptySuccess(callBack);
    }

    @Override
    public boolean isAccessTokenExpired() {

        // The token never expires here, and isAbleUpdateAccessToken below never allows a refresh.
        return false;
    }


    @Override
    public boolean isAbleUpdateAccessToken() {

        return false;
    }

    @Override
    public Date getAccessTokenExpirationDate() {

        // The expiry is always 31 days after the call, so it moves forward on each call; 1000L
        // keeps the product in long, since 31 days is 2,678,400,000 ms, above the int maximum of
        // 2,147,483,647.
        return isLoggedIn()
                ? new Date(System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 31)) // 31 day
                : null;
    }


    @Override
    public String getAccessToken() {

        // Stays null even when logged in, so code that judges login by the token sees no token
        // here.
        return null;
    }


    @Override
    public String getUniqueId() {

        // Null if never saved, and "" after logout.
        return getSharedPreference().getString(Preference.Key.UNIQUE_ID, null);
    }


    @Override
    public String getSecureId() {

        return getSharedPreference().getString(Preference.Key.SECURE_ID, null);
    }


    @Override
    public void refreshUserHash() {
    }


    @Override
    public void clearUserHash() {
    }


    @Override
    public String getUserId() {

        return "";
    }


    @Override
    public String getUserHash() {

        return "";
    }


    ///////////////////////////////////////////
    //
    // helper methods
    //
    ///////////////////////////////////////////
    private void sendEmptySuccess(ApiCallBack callBack) {
        // A null callback is allowed; otherwise onSuccess runs synchronously on the calling
        // thread.
        if (callBack != null) {
            callBack.onSuccess(new ApiResult());
        }
    }


    /**
     * save unique id
     */
    @SuppressLint("CommitPrefEdits")
    public void saveUniqueId(String uniqueId) {

        SharedPreferences pref = getSharedPreference();
        // commit writes synchronously, so getUniqueId sees the new value at once.
        pref.edit().putString(Preference.Key.UNIQUE_ID, uniqueId).commit();
    }


    /**
     * save secure id
     */
    @SuppressLint("CommitPrefEdits")
    public void saveSecureId(String secureId) {

        SharedPreferences pref = getSharedPreference();
        pref.edit().putString(Preference.Key.SECURE_ID, secureId).commit();
    }


    private SharedPreferences getSharedPreference() {

        // Uses the Context as given, while the release agent goes through getApplicationContext.
        return mContext.getSharedPreferences(Preference.NAME, Context.MODE_PRIVATE);
    }

}
