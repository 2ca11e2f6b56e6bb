/*
 * Stand-in for the sign-in library's agent (com.galratix.doa.DOAAgent). The sign-in service is not
 * rebuilt: this plain agent keeps its state in SharedPreferences and signs in whoever the redirect
 * names. Signing in opens the sign-in page in the browser; the browser (played by the host example)
 * comes back to the app's redirect URL with
 *   code=USER_ID&state=STATE [&expires_in=SECONDS] [&refresh_expires_in=SECONDS]
 * or with error=CODE&error_description=TEXT. The access token expires after expires_in seconds
 * (a day by default), the refresh token after refresh_expires_in seconds (90 days by default).
 * The session ids (unique id, secure id) come from the platform: publishDmmSessionId sends the
 * signed-in user and its access token to the platform's session endpoint (the platform stand-in,
 * reached through stubs/hosts) on a thread of its own and calls back on the main thread.
 */
package com.galratix.doa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.galratix.doa.async.ApiCallBack;
import com.galratix.doa.common.ApiErrorEnum;
import com.galratix.doa.connect.ApiError;
import com.galratix.doa.connect.entity.ApiResult;
import com.galratix.doa.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DOAAgent {

    /** The stand-in's sign-in page; the browser that shows it is outside the app. */
    public static final String SIGN_IN_PAGE = "https://accounts.example/oauth/authorize";
    /** The platform's endpoint that publishes a session of a signed-in user. */
    public static final String SESSION_ENDPOINT = "https://accounts.example/session/publish";

    private static final long DEFAULT_LIFETIME_SECONDS = 24 * 60 * 60;
    private static final long DEFAULT_REFRESH_LIFETIME_SECONDS = 90L * 24 * 60 * 60;

    private interface Key {
        String ACCESS_TOKEN = "access_token";
        String EXPIRATION = "access_token_expiration";
        String LIFETIME = "access_token_lifetime";
        String REFRESH_TOKEN = "refresh_token";
        String REFRESH_EXPIRATION = "refresh_token_expiration";
        String USER_ID = "user_id";
        String UNIQUE_ID = "unique_id";
        String SECURE_ID = "secure_id";
        String STATE = "state";
    }

    private static DOAAgent sInstance;

    private final SharedPreferences mPreferences;
    private final String mRedirectUrl;
    private final String mClientId;
    private final Handler mNetwork;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    /**
     * Only the first call's arguments are kept; later calls return the same agent.
     */
    public static synchronized DOAAgent getInstance(Context context, String redirectUrl, String clientId,
                                                    String clientSecret, String environment) {
        if (sInstance == null) {
            sInstance = new DOAAgent(context, redirectUrl, clientId);
        }
        return sInstance;
    }

    private DOAAgent(Context context, String redirectUrl, String clientId) {
        mPreferences = context.getApplicationContext()
                .getSharedPreferences(DOAAgent.class.getName(), Context.MODE_PRIVATE);
        mRedirectUrl = redirectUrl;
        mClientId = clientId;
        HandlerThread network = new HandlerThread(DOAAgent.class.getName());
        network.start();
        mNetwork = new Handler(network.getLooper());
    }

    /** Opens the sign-in page (register: the member registration page) in the browser. */
    public void startSignIn(Activity activity, boolean register) {
        String state = UUID.randomUUID().toString();
        mPreferences.edit().putString(Key.STATE, state).commit();
        Uri uri = Uri.parse(SIGN_IN_PAGE).buildUpon()
                .appendQueryParameter("client_id", mClientId)
                .appendQueryParameter("redirect_uri", mRedirectUrl)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("state", state)
                .appendQueryParameter("mode", register ? "register" : "login")
                .build();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /** Completes the sign-in from the redirect the browser came back with. */
    public void handleRedirect(Uri uri, ApiCallBack callBack) {
        String expectedState = mPreferences.getString(Key.STATE, null);
        mPreferences.edit().remove(Key.STATE).commit();
        String error = uri.getQueryParameter("error");
        if (error != null) {
            failed(callBack, error, uri.getQueryParameter("error_description"));
            return;
        }
        String code = uri.getQueryParameter("code");
        if (expectedState == null || !expectedState.equals(uri.getQueryParameter("state"))) {
            failed(callBack, "invalid_state", "ログイン要求と一致しない応答です。");
            return;
        }
        if (StringUtils.isEmpty(code)) {
            failed(callBack, "invalid_request", "認可コードがありません。");
            return;
        }
        long lifetime = seconds(uri.getQueryParameter("expires_in"), DEFAULT_LIFETIME_SECONDS);
        long refreshLifetime = seconds(uri.getQueryParameter("refresh_expires_in"), DEFAULT_REFRESH_LIFETIME_SECONDS);
        long now = now();
        mPreferences.edit()
                .putString(Key.USER_ID, code)
                .putString(Key.ACCESS_TOKEN, newToken())
                .putString(Key.EXPIRATION, String.valueOf(now + lifetime))
                .putLong(Key.LIFETIME, lifetime)
                .putString(Key.REFRESH_TOKEN, newToken())
                .putLong(Key.REFRESH_EXPIRATION, now + refreshLifetime)
                .remove(Key.UNIQUE_ID)
                .remove(Key.SECURE_ID)
                .commit();
        callBack.onSuccess(new ApiResult());
    }

    public void logout() {
        mPreferences.edit().clear().commit();
    }

    public void publishDmmSessionId(final ApiCallBack callBack, final String userId) {
        final String accessToken = getAccessToken();
        if (StringUtils.isEmpty(accessToken) || userId == null || !userId.equals(getUserId())) {
            failed(callBack, "invalid_token", "ログインしていません。");
            return;
        }
        mNetwork.post(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = publish(userId, accessToken);
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!answer.has("unique_id")) {
                            failed(callBack, answer.optString("error"), answer.optString("error_description"));
                            return;
                        }
                        mPreferences.edit()
                                .putString(Key.UNIQUE_ID, answer.optString("unique_id"))
                                .putString(Key.SECURE_ID, answer.optString("secure_id"))
                                .commit();
                        callBack.onSuccess(new ApiResult());
                    }
                });
            }
        });
    }

    /** Asks the platform for a session of the user; its answer, or the error that kept it away. */
    private static JSONObject publish(String userId, String accessToken) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SESSION_ENDPOINT).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(("user_id=" + URLEncoder.encode(userId, "UTF-8")
                    + "&access_token=" + URLEncoder.encode(accessToken, "UTF-8")).getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                body.write(chunk, 0, n);
            }
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Map<String, String> error = new HashMap<String, String>();
            error.put("error", "network_error");
            error.put("error_description", String.valueOf(e));
            return new JSONObject(error);
        }
    }

    /** Renews the access token with the refresh token (the stored one when refreshToken is null). */
    public void updateAccessToken(ApiCallBack callBack, String refreshToken) {
        String token = refreshToken != null ? refreshToken : mPreferences.getString(Key.REFRESH_TOKEN, null);
        if (StringUtils.isEmpty(token) || !token.equals(mPreferences.getString(Key.REFRESH_TOKEN, null))
                || now() > mPreferences.getLong(Key.REFRESH_EXPIRATION, 0)) {
            mPreferences.edit().remove(Key.REFRESH_TOKEN).commit();
            failed(callBack, ApiErrorEnum.E210012.name(), ApiErrorEnum.E210012.getMessage());
            return;
        }
        mPreferences.edit()
                .putString(Key.ACCESS_TOKEN, newToken())
                .putString(Key.EXPIRATION, String.valueOf(now() + lifetime()))
                .commit();
        callBack.onSuccess(new ApiResult());
    }

    /** Moves the access token's expiry one lifetime further. */
    public void extendAccessTokenExpiration(ApiCallBack callBack) {
        if (StringUtils.isEmpty(getAccessToken())) {
            failed(callBack, "invalid_token", "ログインしていません。");
            return;
        }
        long expiration = Math.max(now(), Long.parseLong(getAccessTokenExpiration()));
        mPreferences.edit().putString(Key.EXPIRATION, String.valueOf(expiration + lifetime())).commit();
        callBack.onSuccess(new ApiResult());
    }

    public String getAccessToken() {
        return mPreferences.getString(Key.ACCESS_TOKEN, null);
    }

    /** Epoch seconds, as text. */
    public String getAccessTokenExpiration() {
        return mPreferences.getString(Key.EXPIRATION, null);
    }

    public String getUniqueId() {
        return mPreferences.getString(Key.UNIQUE_ID, null);
    }

    public String getSecureId() {
        return mPreferences.getString(Key.SECURE_ID, null);
    }

    public String getUserId() {
        return mPreferences.getString(Key.USER_ID, null);
    }

    private long lifetime() {
        return mPreferences.getLong(Key.LIFETIME, DEFAULT_LIFETIME_SECONDS);
    }

    private static void failed(ApiCallBack callBack, String code, String message) {
        callBack.onFailed(new ApiResult(new ApiError(code, message)));
    }

    private static long seconds(String value, long defaultValue) {
        try {
            return value != null ? Long.parseLong(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
