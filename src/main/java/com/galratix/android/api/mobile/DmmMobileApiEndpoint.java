/*
 * Process-wide store for three endpoint URLs, set once through createInstance and read through
 * getInstance.
 */
package com.galratix.android.api.mobile;

public class DmmMobileApiEndpoint {
    private static DmmMobileApiEndpoint sInstance = null;

    public static synchronized void createInstance(String configGetEndpoint,
                                      String userCheckEndpoint,
                                      String userStEndpoint) {
        // Once an instance exists, later calls are ignored, so the first set of URLs stays for the
        // life of the process; getInstance returns null until the first call.
        if(sInstance == null) {
            sInstance = new DmmMobileApiEndpoint();
            sInstance.mConfigGetEndpoint = configGetEndpoint;
            sInstance.mUserCheckEndpoint = userCheckEndpoint;
            sInstance.mUserStEndpoint = userStEndpoint;
        }
    }

    public static synchronized DmmMobileApiEndpoint getInstance() {
        return sInstance;
    }

    private String mConfigGetEndpoint;
    private String mUserCheckEndpoint;
    private String mUserStEndpoint;

    public String getConfigGetEndpoint() {
        return mConfigGetEndpoint;
    }

    public String getUserCheckEndpoint() {
        return mUserCheckEndpoint;
    }

    public String getUserStEndpoint() {
        return mUserStEndpoint;
    }
}
