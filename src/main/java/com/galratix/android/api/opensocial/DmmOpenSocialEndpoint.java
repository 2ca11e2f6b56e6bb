/*
 * Holds one process-wide scheme, host and path for OpenSocial calls. createInstance stores them
 * only on its first call; later calls return that first instance and ignore their arguments.
 * getInstance returns null until createInstance has run.
 */
package com.galratix.android.api.opensocial;

import android.support.annotation.Nullable;

import java.util.Locale;

public class DmmOpenSocialEndpoint {

    private static final String MAKE_REQUEST_API_PATH = "/gadgets/makeRequest";

    private static DmmOpenSocialEndpoint sInstance;
    private String mScheme;
    private String mHost;
    private String mPath;

    /**
     * synchronized on the class, so two threads calling this at the same time cannot both create
     * an instance.
     */
    public static synchronized DmmOpenSocialEndpoint createInstance(
            String pScheme, String pHost, String pPath
    ) {
        if (sInstance == null) {
            sInstance = new DmmOpenSocialEndpoint();
            sInstance.mScheme = pScheme;
            sInstance.mHost = pHost;
            sInstance.mPath = pPath;
        }

        return sInstance;
    }

    public static synchronized DmmOpenSocialEndpoint getInstance() {
        return sInstance;
    }

    @Nullable
    public String getEndpoint() {
        return (mScheme != null && mHost != null && mPath != null)
                ? String.format(Locale.ENGLISH, "%s://%s%s", mScheme, mHost, mPath)
                : null;
    }

    @Nullable
    public String getMakeRequestEndpoint() {
        // Ignores mPath and always appends the fixed "/gadgets/makeRequest" path to the scheme and
        // host.
        return (mScheme != null && mHost != null)
                ? String.format(
                Locale.ENGLISH, "%s://%s%s", mScheme, mHost, MAKE_REQUEST_API_PATH
        )
                : null;
    }
}
