/*
 * Holds process-wide endpoint settings: the sandbox flag, the application ID and an optional
 * config response. The first createInstance call fixes these values and also initialises
 * DmmOpenSocialEndpoint from the config's scheme, host and path. getInstance returns null until
 * createInstance has run.
 */
package com.galratix.android.sdk.olgid.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galratix.android.api.mobile.config.DmmConfigGetResponse;
import com.galratix.android.api.opensocial.DmmOpenSocialEndpoint;

public class DmmOlgIdEndpoint {

    private boolean mSandbox;
    private String mApplicationID;
    private DmmConfigGetResponse mConfig;

    private static DmmOlgIdEndpoint sInstance;

    private DmmOlgIdEndpoint(boolean isSandbox, @Nullable String applicationID, @Nullable DmmConfigGetResponse config) {
        mSandbox = isSandbox;
        mApplicationID = applicationID;
        mConfig = config;
    }

    @NonNull
    public synchronized static DmmOlgIdEndpoint createInstance(boolean isSandbox, @Nullable String applicationID, @Nullable DmmConfigGetResponse config) {
        // Later calls ignore their arguments and return the first instance, so the OpenSocial
        // endpoint is also set up only once.
        if (sInstance == null) {
            sInstance = new DmmOlgIdEndpoint(isSandbox, applicationID, config);

            // With a null config, all three values passed on are null.
            String scheme = config != null ? config.getOpenSocialScheme() : null;
            String host = config != null ? config.getOpenSocialHost() : null;
            String basePath = config != null ? config.getOpenSocialPath() : null;
            DmmOpenSocialEndpoint.createInstance(scheme, host, basePath);
        }
        return sInstance;
    }

    public synchronized static DmmOlgIdEndpoint getInstance() {
        return sInstance;
    }

    public boolean isSandbox() {
        return mSandbox;
    }

    public String getApplicationID() { return mApplicationID; }


    public String getRegisterProfileURL() {
        // Null when no config was supplied.
        return mConfig != null ? mConfig.getRegisterProfileURL() : null;
    }
}
