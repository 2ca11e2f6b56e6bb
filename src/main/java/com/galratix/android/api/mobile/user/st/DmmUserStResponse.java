/*
 * Reads the "st" security token from a successful User.St result map and leaves it null on
 * failure.
 */
package com.galratix.android.api.mobile.user.st;

import com.galratix.android.api.mobile.DmmApiResponse;

import java.util.Map;

public class DmmUserStResponse extends DmmApiResponse {

    private String mSecurityToken = null;

    public DmmUserStResponse(
              String pResultCode
            , Map<String, Object> pResultJson
            , Integer pErrorNo
            , String pErrorMessage
    ) {
        super(pResultCode, pResultJson, pErrorNo, pErrorMessage);

        if(super.isSuccess()){
            // On success the "st" key must be present, since its value is converted with toString
            // without a null check.
            mSecurityToken = pResultJson.get(JsonKey.SECURITY_TOKEN).toString();
        }
    }

    public String getSecurityToken(){
        return mSecurityToken;
    }

    private interface JsonKey{
        String SECURITY_TOKEN = "st";
    }
}
