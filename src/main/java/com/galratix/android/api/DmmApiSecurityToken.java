/*
 * Process-wide holder for one security token and the time it was last set, so callers can tell
 * when more than 30 minutes have passed and a refresh is due.
 */
package com.galratix.android.api;

public class DmmApiSecurityToken {
    private static DmmApiSecurityToken ourInstance = new DmmApiSecurityToken();

    private static final long UPDATE_THRESHOLD = 1000 * 60 * 30; // 30 min
    private String mSecurityToken;
    private long mUpdatedTime = 0;

    private DmmApiSecurityToken() {
    }

    public static DmmApiSecurityToken getInstance() {
        return ourInstance;
    }

    public String getSecurityToken() {
        return mSecurityToken;
    }

    public void updateSecurityToken(String securityToken) {
        // A null token resets the time to 0, so isNeedSecurityTokenUpdate reports true at once.
        mUpdatedTime = securityToken == null
                ? 0 : System.currentTimeMillis();
        mSecurityToken = securityToken;
    }

    public boolean isNeedSecurityTokenUpdate() {
        return (System.currentTimeMillis() - mUpdatedTime) > UPDATE_THRESHOLD;
    }
}
