/*
 * Builds cookie strings of the form "name=value; domain=.x" and writes them through the WebView
 * CookieManager to two domain constants. The three-argument setCookie also adds three flag
 * cookies, including a debug level read from the PREF_NAME preferences, on COOKIE_ADULT_URL.
 * resetCookie saves the current cookie strings, wipes everything, then restores the guest ID,
 * internal session and secure ID and re-adds the flags. resetCookieForLogout just wipes
 * everything. removeExpiredCookie and startSync are empty protected hooks called before most
 * writes, so a subclass can fill them in.
 */
package com.galratix.android.sdk.olgid.net.cookie;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DmmOlgIdCookieUtil {
    protected static final String COOKIE_DMM_APP_KEY = "dmm_app";
    protected static final String GUEST_ID = "guest_id";
    public static final String INT_SESSION_NAME = "INT_SESID";
    public static final String SECURE_ID_NAME = "secid";
    public static final String LICENSE_UID_NAME = "licenseUID";
    public static final String HTTPS_URL_CO_JP = "https://www.dmm.co.jp/";
    public static final String HTTPS_URL_COM = "https://www.galratix.com/";
    //DEBUGモード関連
    protected static final String COOKIE_DEBUG_LEVEL_KEY = "debug-level";
    protected static final String COOKIE_SP_DECLARED_AGE_CHECK_KEY = "ap_declared_age_check";
    public static final String DEBUG_KEY = "DEBUG_MODE_KEY";
    protected static final String DEBUG_MODE_ENABLE = "1";
    protected static final String DEBUG_MODE_DISABLE = "0";

    protected static final String COOKIE_URL = "galratix.com";
    protected static final String COOKIE_ADULT_URL = "dmm.co.jp";
    private static final String FORMAT_COOKIE_URL_VALUE = "%s=%s; domain=.%s";
    private static final String FORMAT_SECURE_COOKIE_URL_VALUE = "%s=%s; domain=.%s; secure";
    /**
     * Group 1 is a key containing no '=', ';' or whitespace, and group 2 is the value up to the
     * next ';'.
     */
    private static final Pattern PATTERN_GET_COOKIE_VALUE = Pattern.compile("([^=;\\s]*)=([^;]*)");

    protected static final String PREF_NAME = "sdk_pref_cookie_util";

    protected String getAdultURLCookieValue(String name, String value) {
        return getCookieValue(name, value, COOKIE_ADULT_URL);
    }

    protected String getGeneralURLCookieValue(String name, String value) {
        return getCookieValue(name, value, COOKIE_URL);
    }

    protected String getCookieValue(String name, String value, String url) {
        return getCookieValue(name, value, url, false);
    }

    protected String getAdultURLSecureCookieValue(String name, String value) {
        return getSecureCookieValue(name, value, COOKIE_ADULT_URL);

    }

    protected String getGeneralURLSecureCookieValue(String name, String value) {
        return getSecureCookieValue(name, value, COOKIE_URL);
    }

    protected String getSecureCookieValue(String name, String value, String url) {
        return getCookieValue(name, value, url, true);
    }

    /**
     * Example: name "n", value "v", url "u" with isSecure true gives "n=v; domain=.u; secure".
     */
    protected String getCookieValue(String name, String value, String url, boolean isSecure) {
        String format = FORMAT_COOKIE_URL_VALUE;

        if (isSecure) {
            format = FORMAT_SECURE_COOKIE_URL_VALUE;
        }

        return String.format(format, name, value, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void removeAllCookie() {
        // Needs API 21. Passing null means no completion callback is requested.
        CookieManager.getInstance().removeAllCookies(null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void sync() {
        CookieManager.getInstance().flush();
    }

    protected void removeExpiredCookie() {
    }

    protected void startSync(Context context) {
    }

    /**
     * dmm.com / dmm.co.jp の両ドメインにCookieを設定する.
     * dmm.co.jp には dmm_app, debug-level, ap_declared_age_check も合わせて設定する.
     *
     * @param name 設定するCookieの名前
     * @param value 設定するCookieの値
     */
    public void setCookie(Context context, String name, String value) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing key reads as false, which sends debug-level "0".
        Boolean debugMode = pref.getBoolean(DEBUG_KEY, false);
        String debug = DEBUG_MODE_DISABLE;
        if(debugMode){
            debug = DEBUG_MODE_ENABLE;
        }
        startSync(context);
        CookieManager cookieManager = CookieManager.getInstance();
        // The three flag cookies go only to COOKIE_ADULT_URL. The caller's name and value are
        // written to both domains further down.
        CookieManager.getInstance().setCookie("dmm.co.jp", getAdultURLCookieValue(COOKIE_DMM_APP_KEY,"1"));
        CookieManager.getInstance().setCookie("dmm.co.jp", getAdultURLCookieValue(COOKIE_DEBUG_LEVEL_KEY,debug));
        CookieManager.getInstance().setCookie("dmm.co.jp", getAdultURLCookieValue(COOKIE_SP_DECLARED_AGE_CHECK_KEY,"1"));
        removeExpiredCookie();
        cookieManager.setAcceptCookie(true);
        CookieManager.getInstance().setCookie("galratix.com", getGeneralURLCookieValue(name, value));
        CookieManager.getInstance().setCookie("dmm.co.jp", getAdultURLCookieValue(name, value));
        sync();
    }

    public void setCookie(Context context, String name, String value, boolean isAdult) {
        // A null, empty or "null" value writes nothing, so a cookie missing before a reset is not
        // recreated.
        if (isEmpty(value)) {
            return;
        }
        startSync(context);
        CookieManager cookieManager = CookieManager.getInstance();
        removeExpiredCookie();
        cookieManager.setAcceptCookie(true);
        String domain = COOKIE_URL;
        if (isAdult) {
            domain = COOKIE_ADULT_URL;
        }
        // The same domain string serves both as the CookieManager URL and as the cookie's domain
        // attribute.
        CookieManager.getInstance().setCookie(domain, getCookieValue(name, value, domain));
        sync();
    }

    public void setCookieSecure(Context context, String name, String value) {
        startSync(context);
        CookieManager cookieManager = CookieManager.getInstance();
        removeExpiredCookie();
        cookieManager.setAcceptCookie(true);
        // Both domains receive the value with the secure attribute added.
        CookieManager.getInstance().setCookie("galratix.com", getGeneralURLSecureCookieValue(name, value));
        CookieManager.getInstance().setCookie("dmm.co.jp", getAdultURLSecureCookieValue(name, value));
        sync();
    }

    public String getCookie(Context context, String cookie) {
        startSync(context);
        CookieManager cookieManager = CookieManager.getInstance();
        removeExpiredCookie();
        cookieManager.setAcceptCookie(true);
        // Returns a header-style string such as "a=1; b=2" for that URL, or null if it has none.
        return cookieManager.getCookie(cookie);
    }

    public void resetCookie(Context context) {
        startSync(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Both strings are captured before removeAllCookie wipes the store, because they are the
        // only source for what gets restored.
        String tmpGenGuestId = cookieManager.getCookie(HTTPS_URL_COM);
        String tmpAdultGuestId = cookieManager.getCookie(HTTPS_URL_CO_JP);
        removeAllCookie();
        sync();
        String values[] = new String[6];
        // Worked example: if tmpGenGuestId is "guest_id=g1; INT_SESID=s1", then values[0] becomes
        // "g1" and values[3] becomes "s1".
        values[0] = getCookieValue(tmpGenGuestId, GUEST_ID);
        values[1] = getCookieValue(tmpAdultGuestId, GUEST_ID);
        values[2] = getCookieValue(tmpAdultGuestId, INT_SESSION_NAME);
        values[3] = getCookieValue(tmpGenGuestId, INT_SESSION_NAME);
        values[4] = getCookieValue(tmpAdultGuestId, SECURE_ID_NAME);
        setCookie(context, GUEST_ID, values[0], false);
        setCookie(context, GUEST_ID, values[1], true);
        setCookie(context, INT_SESSION_NAME, values[2], true);
        setCookie(context, INT_SESSION_NAME, values[3], false);
        // The secure ID is restored with the secure flag on both domains, only when it was there.
        if (!isEmpty(values[4])) {
            setCookieSecure(context, SECURE_ID_NAME, values[4]);
        }
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Boolean debugMode = pref.getBoolean(DEBUG_KEY, false);
        String debug = DEBUG_MODE_DISABLE;
        if(debugMode){
            debug = DEBUG_MODE_ENABLE;
        }
        // Each of these calls goes through the three-argument setCookie, so each flag also ends up
        // on COOKIE_URL as well as COOKIE_ADULT_URL.
        setCookie(context, COOKIE_DMM_APP_KEY, "1");
        setCookie(context, COOKIE_DEBUG_LEVEL_KEY, debug);
        setCookie(context, COOKIE_SP_DECLARED_AGE_CHECK_KEY, "1");
        sync();
    }

    public void resetCookieForLogout(Context context) {
        startSync(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        removeAllCookie();
        sync();
    }

    public String getCookieValue(String cookie, String name) {
        String result = null;
        // Returns null for an empty, null or "null" cookie string, for a null name, or when no key
        // matches.
        if (isEmpty(cookie) || (name == null)) {
            return result;
        }
        Matcher m = PATTERN_GET_COOKIE_VALUE.matcher(cookie);
        // The first matching key wins, and the comparison is case-sensitive. Because the key class
        // excludes whitespace, the space after each ';' is skipped.
        while (m.find()) {
            String key = m.group(1);
            if (name.equals(key)) {
                result = m.group(2);
                break;
            }
        }
        return result;
    }

    /**
     * 文字列が空、nullもしくは"null"か否かを判定する
     *
     * @param arg チェック対象の文字列
     * @return 空、nullもしくは"null"の場合true
     */
    protected static boolean isEmpty(String arg) {
        return ((arg == null) || ("".equals(arg) || "null".equals(arg)));
    }
}
