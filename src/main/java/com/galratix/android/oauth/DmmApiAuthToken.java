/*
 * Holds the OAuth token, token secret and requestor id for the whole process. createInstance
 * stores them only when no instance exists, so a second call is ignored until clearInstance resets
 * the holder. getInstance returns null before creation and after clearing.
 */
package com.galratix.android.oauth;

public class DmmApiAuthToken {

    private static DmmApiAuthToken sInstance;
    
    private String mOAuthToken;
    private String mOAuthRequesterId;
    private String mOAuthTokenSecret;

    public synchronized static void createInstance(String oauthToken, String oauthTokenSecret,
            String oauthRequesterId) {
        if (sInstance == null) {
            sInstance = new DmmApiAuthToken();
            sInstance.mOAuthToken = oauthToken;
            sInstance.mOAuthTokenSecret = oauthTokenSecret;
            sInstance.mOAuthRequesterId = oauthRequesterId;
        }
    }

    public synchronized static void clearInstance() {
        // Clearing does not change a consumer that was already loaded with these values.
        sInstance = null;
    }

    public synchronized static DmmApiAuthToken getInstance() {
        return sInstance;
    }

    public String getOAuthToken() {
        return mOAuthToken;
    }

    /**
     * OAuthのリクエスタIDを取得します
     * 
     * @return リクエスタID
     */
    public String getOAuthRequesterId() {
        return mOAuthRequesterId;
    }

    /**
     * OAuthトークンシークレットを取得します。
     * 
     * @return トークンシークレット
     */
    public String getOAuthTokenSecret() {
        return mOAuthTokenSecret;
    }

}
