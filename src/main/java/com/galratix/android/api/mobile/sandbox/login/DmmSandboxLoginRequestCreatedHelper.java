/*
 * Builds the sandbox login request by storing the login id, password and application id, and by
 * giving the superclass a fixed endpoint. getPostParameter packs the credentials and a set of
 * fixed default fields into one JSON string under "params", next to the command as "message" and
 * the application id as "appid". The reply is parsed as DmmSandboxLoginResponse through
 * getSandboxResponseClass. getResponseClass and getParameter return null, so only the sandbox
 * response class and the post parameters carry content here. getMethod reports 1, the POST code.
 */
package com.galratix.android.api.mobile.sandbox.login;

import com.galratix.android.api.mobile.DmmApiRequestCreatedHelper;
import com.galratix.android.api.mobile.DmmApiResponse;
import com.galratix.android.api.mobile.sandbox.connection.DmmSandboxApiResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DmmSandboxLoginRequestCreatedHelper extends DmmApiRequestCreatedHelper {

    /**
     * SANDBOX APIのエンドポイント。
     */
    private static final String ENDPOINT_URL = "https://sandbox-api.example/sp/api/android/";

    /**
     * Also sent as the "message" form field, because getPostParameter reads it back through
     * getCommand.
     */
    public static final String SANDBOX_LOGIN_COMMAND = "Auth.LoginSmartPhone";

    private String mLoginId;
    private String mPassword;
    private String mApplicationId;

    /**
     * pUserId becomes the "loginId" JSON value; nothing here checks for null or empty input.
     */
    public DmmSandboxLoginRequestCreatedHelper(String pUserId, String pPassword, String pApplicationId) {
        super(ENDPOINT_URL);
        mLoginId        = pUserId;
        mPassword       = pPassword;
        mApplicationId  = pApplicationId;
    }

    @Override
    public String getCommand() {
        return SANDBOX_LOGIN_COMMAND;
    }

    @Override
    public Class<? extends DmmSandboxApiResponse> getSandboxResponseClass() {
        return DmmSandboxLoginResponse.class;
    }

    @Override
    public Class<? extends DmmApiResponse> getResponseClass() {
        /*No Used*/
        return null;
    }

    @Override
    public int getMethod() {
        // POST
        return 1;
    }

    @Override
    public Map<String, String> getParameter() {
        /* No Used */
        return null;
    }

    /**
     * Builds a new map on each call from the current fields.
     */
    @Override
    public Map<String, String> getPostParameter() {
        // The outer map holds three flat form fields, and the login details are nested inside
        // "params" as JSON text.
        Map<String, String> params  = new HashMap<>();
        JSONObject          jObj    = new JSONObject();

        // If a put throws, the stack trace is printed and the partly filled object is still
        // serialized and sent.
        try {
            jObj.put(ApiKey.LOGIN_ID                , mLoginId);
            jObj.put(ApiKey.PASSWORD                , mPassword);
            jObj.put(ApiKey.JP_STATUS               , ApiKey.DefaultValue.JP_STATUS);
            jObj.put(ApiKey.IS_ADULT                , ApiKey.DefaultValue.IS_ADULT);
            jObj.put(ApiKey.REMOTE_ADDRESS          , ApiKey.DefaultValue.REMOTE_ADDRESS);
            jObj.put(ApiKey.KIND                    , ApiKey.DefaultValue.KIND);
            jObj.put(ApiKey.HTTP_ACCEPT_LANGUAGE    , ApiKey.DefaultValue.HTTP_ACCEPT_LANGUAGE);
        } catch ( JSONException jsonException ) {
            jsonException.printStackTrace();
        }

        params.put("message"    , this.getCommand());
        params.put("appid"      , this.mApplicationId);
        // toString turns the object into compact JSON text, so the server receives one string, for
        // example {"loginId":"...","password":"...",...}.
        params.put("params"     , jObj.toString());

        return params;
    }

    /**
     * Key names must match the server's JSON field names exactly; DefaultValue supplies the fixed
     * values sent with every login.
     */
    private interface ApiKey {
        String LOGIN_ID = "loginId";
        String PASSWORD = "password";

        String JP_STATUS                = "jpStatus";
        String IS_ADULT                 = "isAdult";
        String UUID                     = "appTerminalId";
        String REMOTE_ADDRESS           = "remoteAddress";
        String KIND                     = "loginKind";
        String HTTP_ACCEPT_LANGUAGE     = "httpAcceptLanguage";
        String USER_AGENT               = "userAgent";

        interface DefaultValue{
            String JP_STATUS                = "1";
            String IS_ADULT                 = "1";
            String REMOTE_ADDRESS           = "";
            String KIND                     = "dmmportal";
            String HTTP_ACCEPT_LANGUAGE     = "ja";
        }

    }

}
