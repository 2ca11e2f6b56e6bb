/*
 * Static front for a single DmmOlgIdCookieUtil, created at class load and shared by every caller;
 * each method only forwards to it.
 */
package com.galratix.android.sdk.olgid.net.cookie;

import android.content.Context;

/**
 * Static access to one {@link DmmOlgIdCookieUtil}.
 */
public final class DmmOlgIdCookieUtilHelper {

    private static final DmmOlgIdCookieUtil sCookieUtil = new DmmOlgIdCookieUtil();

    /**
     * Private so the class is never instantiated.
     */
    private DmmOlgIdCookieUtilHelper() {
    }

    public static void setCookie(Context context, String name, String value) {
        sCookieUtil.setCookie(context, name, value);
    }

    public static void setCookieSecure(Context context, String name, String value) {
        sCookieUtil.setCookieSecure(context, name, value);
    }

    public static void resetCookieForLogout(Context context) {
        sCookieUtil.resetCookieForLogout(context);
    }
}
