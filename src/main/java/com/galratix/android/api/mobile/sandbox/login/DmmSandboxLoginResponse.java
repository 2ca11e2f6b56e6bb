/*
 * Reads a sandbox login result map. The whole map goes to the superclass first, and only when that
 * reports success does the constructor look for a nested "data" map and copy nine fields out of it
 * as strings. A field stays null when the call failed, when "data" is missing or not a Map, or
 * when its key is absent. Otherwise the field keeps the toString of whatever value the map holds,
 * so a numeric value such as 123 becomes the text "123". The getters return these fields without
 * further checks.
 */
package com.galratix.android.api.mobile.sandbox.login;

import com.galratix.android.api.mobile.sandbox.connection.DmmSandboxApiResponse;

import java.util.Map;

/**
 * {@link DmmSandboxLoginRequestCreatedHelper}のレスポンスクラス。
 */
public class DmmSandboxLoginResponse extends DmmSandboxApiResponse {

    private String mMemberId;
    private String mUniqueId;
    private String mSecureId;
    private String mAutoLoginToken;
    private String mSendMailFlag;
    private String mLoginDevice;
    private String mAppAutoLoginToken;
    private String mErrorUrl;
    private String mGrade;

    /**
     * super must run first, because isSuccess depends on the state the superclass derives from the
     * map.
     */
    public DmmSandboxLoginResponse(Map<String, Object> pResultJson) {
        super(pResultJson);

        if(super.isSuccess()){
            Object iObj = pResultJson.get("data");

            // The instanceof check skips parsing when "data" is null or has another type. The cast
            // to Map<String, Object> is unchecked, so the key types are not verified.
            if(iObj instanceof Map){
                parseData((Map<String, Object>) iObj);
            }
        }

    }

    /**
     * Each lookup is null-checked on its own, so a partial "data" object fills only the keys it
     * contains.
     */
    private void parseData(Map<String, Object> pData){
        Object iObj;

        iObj = pData.get(JsonKey.MEMBER_ID);
        if(iObj != null){
            mMemberId = iObj.toString();
        }

        iObj = pData.get(JsonKey.UNIQUE_ID);
        if(iObj != null){
            mUniqueId = iObj.toString();
        }

        iObj = pData.get(JsonKey.SECURE_ID);
        if(iObj != null){
            mSecureId = iObj.toString();
        }

        iObj = pData.get(JsonKey.AUTO_LOGIN_TOKEN);
        if(iObj != null){
            mAutoLoginToken = iObj.toString();
        }

        iObj = pData.get(JsonKey.SEND_MAIL_FLAG);
        if(iObj != null){
            mSendMailFlag = iObj.toString();
        }

        iObj = pData.get(JsonKey.LOGIN_DEVICE);
        if(iObj != null){
            mLoginDevice = iObj.toString();
        }

        iObj = pData.get(JsonKey.APP_TOKEN);
        if(iObj != null){
            mAppAutoLoginToken = iObj.toString();
        }

        iObj = pData.get(JsonKey.URL);
        if(iObj != null){
            mErrorUrl = iObj.toString();
        }

        iObj = pData.get(JsonKey.GRADE);
        if(iObj != null){
            mGrade = iObj.toString();
        }

    }

    public String getMemberId(){
        return this.mMemberId;
    }

    public String getUniqueId(){
        return this.mUniqueId;
    }

    public String getSecureId(){
        return this.mSecureId;
    }

    public String getAutoLoginToken(){
        return this.mAutoLoginToken;
    }

    public String getSendMailFlag(){
        return this.mSendMailFlag;
    }

    public String getLoginDevice(){
        return this.mLoginDevice;
    }

    public String getAppAutoLoginToken(){
        return this.mAppAutoLoginToken;
    }

    public String getErrorUrl(){
        return this.mErrorUrl;
    }

    public String getGrade(){
        return this.mGrade;
    }

    /**
     * These strings are the JSON keys inside "data" and must match the server's spelling exactly,
     * including "sendMailFlg".
     */
    private interface JsonKey{
        String MEMBER_ID        = "memberId";
        String UNIQUE_ID        = "uniqueId";
        String SECURE_ID        = "secureId";
        String AUTO_LOGIN_TOKEN = "autoLoginToken";
        String SEND_MAIL_FLAG   = "sendMailFlg";
        String LOGIN_DEVICE     = "loginDevice";
        String APP_TOKEN        = "appToken";
        String URL              = "url";
        String GRADE            = "grade";
    }

}
