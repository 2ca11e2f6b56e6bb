/*
 * Reads a User.Check result map. The user id, OAuth token, OAuth token secret and "st" security
 * token are taken from the top level of the map only when the superclass reports success. On
 * failure all four stay null.
 */
package com.galratix.android.api.mobile.user.check;

import com.galratix.android.api.mobile.DmmApiResponse;

import java.util.Map;

public class DmmUserCheckResponse extends DmmApiResponse {

    private String mUserId              = null;
    private String mOAuthToken          = null;
    private String mOAuthTokenSecret    = null;
    private String mSecurityToken       = null;

    public DmmUserCheckResponse(
              String pResultCode
            , Map<String, Object> pResultJson
            , Integer pErrorNo
            , String pErrorMessage
    ) {
        super(pResultCode, pResultJson, pErrorNo, pErrorMessage);

        // On success each of the four keys is read and converted with toString without a null
        // check, so the map must contain every one of them or the constructor throws
        // NullPointerException.
        if (super.isSuccess()) {
            mUserId             = pResultJson.get(JsonKey.USER_ID).toString();
            mOAuthToken         = pResultJson.get(JsonKey.OAuth.TOKEN).toString();
            mOAuthTokenSecret   = pResultJson.get(JsonKey.OAuth.TOKEN_SECRET).toString();
            mSecurityToken      = pResultJson.get(JsonKey.SECURITY_TOKEN).toString();
        }
    }

    public String getUserId(){
        return mUserId;
    }

    public String getOAuthToken() {
        return mOAuthToken;
    }

    public String getOAuthTokenSecret() {
        return mOAuthTokenSecret;
    }

    public String getSecurityToken() {
        return mSecurityToken;
    }

    /**
     * OAuth groups the two token keys; "st" is the same key that DmmUserStResponse reads.
     */
    private interface JsonKey{
        String USER_ID = "user_id";
        String SECURITY_TOKEN = "st";

        interface OAuth{
            String TOKEN        = "oauth_token";
            String TOKEN_SECRET = "oauth_token_secret";
        }
    }
}
