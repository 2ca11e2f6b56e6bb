/*
 * Implements the SDK entry point. Construction turns a configuration XML resource or explicit
 * values into a DmmOlgIdSetting, then builds the auth agent, an OAuth consumer and the
 * process-wide DmmOAuthRequestQueue. configure must succeed before getOlgId: it makes sure the
 * mobile API endpoints exist, fetching them through DmmGameStoreConfig and re-entering itself if
 * needed, then runs a config request that fills mDmmOlgIdEndpoint and mUserCheckRequestHelper.
 * getOlgId checks login, token expiry, DmmAuthData and the endpoint in that order, runs a user
 * check, and on success a MakeRequest validation whose result goes to the caller. The
 * access-token, login and registration methods delegate to the auth agent, and every asynchronous
 * outcome is posted to the caller through mHandler on the main thread.
 */
package com.galratix.android.sdk.olgid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.galratix.android.api.DmmApiSecurityToken;
import com.galratix.android.api.error.DmmApiRuntimeException;
import com.galratix.android.api.gamestore.DmmGameStoreConfig;
import com.galratix.android.api.mobile.DmmApiRequest;
import com.galratix.android.api.mobile.DmmApiResponse;
import com.galratix.android.api.mobile.DmmMobileApiEndpoint;
import com.galratix.android.api.mobile.config.DmmConfigGetRequestCreateHelper;
import com.galratix.android.api.mobile.config.DmmConfigGetResponse;
import com.galratix.android.api.mobile.user.check.DmmUserCheckRequestCreatedHelper;
import com.galratix.android.api.mobile.user.check.DmmUserCheckResponse;
import com.galratix.android.api.opensocial.DmmOpenSocialApi;
import com.galratix.android.api.opensocial.DmmOpenSocialCallback;
import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.api.opensocial.makerequest.DmmMakeRequestParameter;
import com.galratix.android.api.opensocial.makerequest.DmmMakeRequestResponse;
import com.galratix.android.api.opensocial.payment.DmmPaymentResponse;
import com.galratix.android.auth.DmmAuthData;
import com.galratix.android.net.sandbox.DmmSelfSignedCertificateTrustManager;
import com.galratix.android.net.volley.oauth.DmmOAuthRequestQueue;
import com.galratix.android.oauth.DmmApiAuthToken;
import com.galratix.android.sdk.olgid.app.auth.DmmOlgIdAuthFragmentActivity;
import com.galratix.android.sdk.olgid.app.payment.DmmPaymentActivity;
import com.galratix.android.sdk.olgid.app.profile.register.DmmOlgIdProfileRegisterWebViewActivity;
import com.galratix.android.sdk.olgid.auth.DmmOlgIdAuthAgent;
import com.galratix.android.sdk.olgid.error.DmmOlgIdInitializeException;
import com.galratix.android.sdk.olgid.error.DmmOlgIdRuntimeException;
import com.galratix.android.sdk.olgid.error.DmmOlgIdUninitializedException;
import com.galratix.android.sdk.olgid.net.DmmOlgIdEndpoint;
import com.galratix.android.sdk.olgid.net.volley.DmmOlgIdRetryPolicy;
import com.galratix.android.sdk.olgid.report.DmmPageView;
import com.galratix.android.signature.DmmSigningStrategy;
import com.galratix.android.util.Util;
import com.galratix.doa.async.ApiCallBack;
import com.galratix.doa.connect.ApiError;
import com.galratix.doa.connect.entity.ApiResult;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

import org.xmlpull.v1.XmlPullParserException;

/**
 * DmmOlgId implementation.
 */
class DmmOlgIdImpl extends DmmOlgId {

    /**
     * Built once in initialize from the configuration map and read by most getters; isEmulator
     * throws DmmOlgIdUninitializedException while it is still null.
     */
    private DmmOlgIdSetting mDmmOlgIdSetting = null;
    /**
     * Null until a configure call's config request succeeds. It is written under the instance lock
     * and read by copying it under the same lock, and getOlgId, registerProfile and
     * openPaymentConfirmView treat null as "not configured".
     */
    private volatile DmmOlgIdEndpoint mDmmOlgIdEndpoint = null;
    /**
     * Created in initialize; login state, token expiry, the unique and secure IDs, and every token
     * operation are delegated to it.
     */
    private DmmOlgIdAuthAgent mAuthAgent = null;
    /**
     * Bound to the main looper, so every callback to the caller runs on the UI thread whatever
     * thread the network reply arrived on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only through the synchronized getter and setter, so both share the instance
     * lock.
     */
    private DmmPaymentCallback mPaymentCallback;
    /**
     * Set only by the explicit-values constructor, before initialize runs; when it stays null,
     * initialize derives a redirect URL from the package name.
     */
    private String mRedirectURL = null;

    /**
     * Matches any single character outside a-z; it runs after the digit replacement to strip dots
     * and everything else that is not a lowercase letter.
     */
    private static final Pattern PATTERN_PACKAGE_NAME_TO_REDIRECT_URI
            = Pattern.compile("([^a-z])");
    /**
     * Matches one digit or underscore; each match is swapped for a letter through REPLACE_PATTERN
     * so it survives the later removal of non-letters.
     */
    private static final Pattern PATTERN_PACKAGE_REPLACE
            = Pattern.compile("([0-9_])");
    /**
     * Holds one entry for each character PATTERN_PACKAGE_REPLACE can match (ten digits plus
     * underscore), so a lookup from that matcher never returns null.
     */
    private static Map<String, String> REPLACE_PATTERN
            = new HashMap<String, String>();
    static {
        REPLACE_PATTERN.put("0", "a");
        REPLACE_PATTERN.put("1", "b");
        REPLACE_PATTERN.put("2", "c");
        REPLACE_PATTERN.put("3", "d");
        REPLACE_PATTERN.put("4", "e");
        REPLACE_PATTERN.put("5", "f");
        REPLACE_PATTERN.put("6", "g");
        REPLACE_PATTERN.put("7", "h");
        REPLACE_PATTERN.put("8", "i");
        REPLACE_PATTERN.put("9", "j");
        REPLACE_PATTERN.put("_", "k");
    }

    /**
     * Returned by validateCallback for a null caller callback, so posted results can be delivered
     * without null checks and are silently dropped.
     */
    private static final DmmGetOlgIdCallback EMPTY_OLGID_CALLBACK
            = new DmmGetOlgIdCallback() {
        @Override
        public void onSuccess(DmmOlgId sender, DmmOlgIdResult result) {
        }

        @Override
        public void onFailure(DmmOlgId sender, DmmGetOlgIdProgress progress, DmmOlgIdResult result) {
        }

        @Override
        public void onCancel(DmmOlgId sender) {
        }
    };

    /**
     * Plays the same role for publishInternalSession, updateAccessToken and
     * extendAccessTokenExpiration when they receive a null callback.
     */
    private static final DmmOlgIdAccessTokenCallback EMPTY_ACCESS_TOKEN_CALLBACK
            = new DmmOlgIdAccessTokenCallback() {
        @Override
        public void onSuccess(DmmOlgId sender, Kind kind) {
        }

        @Override
        public void onApiFailure(DmmOlgId sender, Kind kind, String errorID, String errorMessage) {
        }

        @Override
        public void onFailure(DmmOlgId sender, Kind kind, ErrorKind errorKind) {
        }
    };

    /**
     * create instance.
     *
     * @param context context.
     */
    DmmOlgIdImpl(Context context, int configXmlId) {
        // The XML constructor parses the resource, always closes the parser in the finally block,
        // and calls initialize only after the map is fully built.
        XmlResourceParser parse = context.getResources().getXml(configXmlId);
        Map<String, String> config;
        try {
            config = parseConfigurationXml(parse);
        } catch (Exception exception) {
            // Any parse failure, whether from the XML parser or an I/O error, becomes a
            // DmmOlgIdInitializeException, so construction fails instead of leaving a
            // half-configured instance.
            throw new DmmOlgIdInitializeException(
                    "Failed to parse Configuration XML.", exception);
        } finally {
            parse.close();
        }
        initialize(context, config);
    }

    /**
     * create instance.
     *
     * @param context                context.
     * @param applicationID          appilcationID.
     * @param consumerKey            consumerKey.
     * @param consumerSecret         consumerSecret.
     * @param clientID               clientID.
     * @param clientSecret           clientSecret.
     * @param redirectURL            redirectURL.
     * @param environment            environment.
     * @param developmentMode        developmentMode.
     * @param oauthSignaturePublicKey oauthSignaturePublicKey.
     * @param isEmulator             isEmulator.
     */
    DmmOlgIdImpl(Context context, String applicationID,
                 String consumerKey, String consumerSecret,
                 String clientID, String clientSecret,
                 String redirectURL, String environment,
                 String developmentMode, String oauthSignaturePublicKey,
                 Boolean isEmulator) {
        // Builds the same kind of key/value map the XML path produces, using the key names of the
        // chosen key set so DmmOlgIdSetting reads both paths the same way.
        Map<String, String> config = new HashMap<String, String>();
        DmmOlgIdSetting.Key key = new DmmOlgIdSetting.Production();
        // Only "sandbox", in any letter case, selects the sandbox key names; any other value,
        // including null, keeps the production names.
        if ("sandbox".equalsIgnoreCase(developmentMode)) {
            key = new DmmOlgIdSetting.Sandbox();
        }
        config.put(key.getApplicationID(), applicationID);
        config.put(key.getConsumerKey(), consumerKey);
        config.put(key.getConsumerSecret(), consumerSecret);
        // The client ID and secret are stored only when the key set defines a key name for them;
        // with a null key name the passed value is dropped.
        if (key.getAuthenticationClientId() != null) {
            config.put(key.getAuthenticationClientId(), clientID);
        }
        if (key.getAuthenticationClientSecret() != null) {
            config.put(key.getAuthenticationClientSecret(), clientSecret);
        }
        config.put("developmentMode", developmentMode);
        config.put("environment", environment);
        config.put("oauthSignaturePublicKey", oauthSignaturePublicKey);
        // A null isEmulator is stored as the string "false".
        config.put("isEmulator",
                Boolean.valueOf(isEmulator != null ? isEmulator.booleanValue() : false).toString());
        // Must be assigned before initialize, which reads it to decide whether to generate a
        // redirect URL.
        mRedirectURL = redirectURL;
        initialize(context, config);
    }

    /**
     * Narrows the base-class singleton and throws DmmOlgIdRuntimeException when some other
     * DmmOlgId subclass is installed, so internal callers can rely on impl-only accessors such as
     * getAuthAgent and getEndpoint.
     */
    public static DmmOlgIdImpl getInstance() {
        DmmOlgId instance = DmmOlgId.getInstance();
        if (!(instance instanceof DmmOlgIdImpl)) {
            throw new DmmOlgIdRuntimeException(
                    "instance is not "
                            + DmmOlgIdImpl.class.getSimpleName()
                            + " implemented!");
        }
        return (DmmOlgIdImpl) instance;
    }

    /**
     * initialize method.
     *
     * @param context context.
     */
    private void initialize(Context context, Map<String, String> config) {

        String redirectURL = mRedirectURL;
        if (redirectURL == null) {
            redirectURL = generateRedirectURLFromPackageName(context);
        }

        // Every later step reads this setting, so it must be built before the emulator,
        // environment and sandbox checks below.
        mDmmOlgIdSetting = new DmmOlgIdSetting(config);

        // Outside emulator mode the manifest check can throw DmmOlgIdInitializeException, which
        // aborts construction after the payment entry has been altered.
        if (!mDmmOlgIdSetting.isEmulator()) {
            // if not emulator, disable the payment API and validate the redirect URI.
            disablePaymentApi();
            validateOpenAPIRedirectURI(context, redirectURL);
        }

        // Environment code passed to the auth agent: staging is tested before develop, so a
        // setting reporting both gives "3", develop alone gives "2", and neither gives "0".
        String authenticationEnviroment = "0";
        if (mDmmOlgIdSetting.isStaging()) {
            authenticationEnviroment = "3";
        } else if (mDmmOlgIdSetting.isDevelop()) {
            authenticationEnviroment = "2";
        }
        mAuthAgent = DmmOlgIdAuthAgent.Creator.createInstance(context,
                redirectURL,
                mDmmOlgIdSetting.getAuthenticationClientID(),
                mDmmOlgIdSetting.getAuthenticationClientSecret(),
                authenticationEnviroment,
                isSandbox(),
                mDmmOlgIdSetting.isEmulator());

        // The consumer signs the requests placed on the shared queue with the consumer key and
        // secret, using DmmSigningStrategy.
        OAuthConsumer consumer = new DefaultOAuthConsumer(
                mDmmOlgIdSetting.getConsumerKey(),
                mDmmOlgIdSetting.getConsumerSecret());
        consumer.setSigningStrategy(new DmmSigningStrategy());

        // Self-signed certificates are allowed in every case except a production setting whose API
        // is not sandbox.
        boolean isAllowSelfSignedCertification;
        // not sandbox api and production mode
        if (mDmmOlgIdSetting.isProduction() && !isSandbox()) {
            isAllowSelfSignedCertification = false;
        } else {
            isAllowSelfSignedCertification = true;
        }

        // The platform default factory is kept whenever self-signed certificates are not allowed,
        // or when building the custom context fails; that failure is only printed.
        SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        if (isAllowSelfSignedCertification) {
            try {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                X509TrustManager[] trustManagers = new X509TrustManager[]{
                        new DmmSelfSignedCertificateTrustManager()
                };
                // Null key managers and a null SecureRandom leave the platform defaults in place;
                // only the trust managers are replaced.
                sslContext.init(null, trustManagers, null);
                sslSocketFactory = sslContext.getSocketFactory();
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
        }

        // Sets up the process-wide queue that configure, getOlgId and the MakeRequest path all
        // submit to; the last argument is the inverse of the self-signed allowance.
        DmmOAuthRequestQueue.initializeInstance(
                consumer,
                sslSocketFactory,
                !isAllowSelfSignedCertification);
    }

    /**
     * create instance.
     *
     * @param context                context.
     * @param applicationID          appilcationID.
     * @param consumerKey            consumerKey.
     * @param consumerSecret         consumerSecret.
     * @param clientID               clientID.
     * @param clientSecret           clientSecret.
     * @param redirectURL            redirectURL.
     * @param environment            environment.
     * @param developmentMode        developmentMode.
     * @param oauthSignaturePublicKey oauthSignaturePublicKey.
     */
    DmmOlgIdImpl(Context context, String applicationID,
                 String consumerKey, String consumerSecret,
                 String clientID, String clientSecret,
                 String redirectURL, String environment,
                 String developmentMode,
                 String oauthSignaturePublicKey) {
        // Delegates with isEmulator set to false, so this path always runs the payment-entry
        // change and the manifest check.
        this(context, applicationID,
                consumerKey, consumerSecret,
                clientID, clientSecret,
                redirectURL, environment,
                developmentMode, oauthSignaturePublicKey,
                false);
    }

    /**
     * check at init time, is DmmOlgIdAuthFragmentActivity is defined in
     * AndroidManifest(activity tag) and using correct redirect-uri(at intent-filter tag).
     *
     * @throws DmmOlgIdInitializeException fatal error.
     */
    private static void validateOpenAPIRedirectURI(Context context, String redirectURL)
            throws DmmOlgIdInitializeException {
        // Builds the VIEW intent the login redirect would fire; the check passes only when the
        // manifest routes it to DmmOlgIdAuthFragmentActivity.
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(redirectURL));

        if (!Util.isDefinedSpecifiedActivityInManifest(
                context,
                intent,
                DmmOlgIdAuthFragmentActivity.class)) {
            throw new DmmOlgIdInitializeException(
                    DmmOlgIdAuthFragmentActivity.class.getName()
                            + " is not defined correctly in AndroidManifest.xml,"
                            + " check <activity> or <intent-filter> tag.");
        }
    }

    /**
     * make redirect URI from package name.
     *
     * @param context context.
     * @return redirect URI.
     */
    @NonNull
    private static String generateRedirectURLFromPackageName(Context context) {
        // Worked example: package "com.example.App2_x" is lowercased to "com.example.app2_x"
        // before the digit and underscore pass.
        StringBuffer sb = new StringBuffer(context.getPackageName().toLowerCase());
        Matcher matcher = PATTERN_PACKAGE_REPLACE.matcher(sb.toString());
        // The buffer is emptied so appendReplacement rebuilds the text from scratch; the matcher
        // already holds its own copy of the original string.
        sb.setLength(0);
        while (matcher.find()) {
            String tmp = matcher.group(1);
            // The replacement letters hold no '$' or '\\', so appendReplacement inserts them
            // literally; in the example, "2" becomes "c" and "_" becomes "k", giving
            // "com.example.appckx".
            matcher.appendReplacement(sb, REPLACE_PATTERN.get(tmp));
        }
        matcher.appendTail(sb);
        String packageName = PATTERN_PACKAGE_NAME_TO_REDIRECT_URI
                .matcher(sb).replaceAll("");
        return packageName + "://" + "auth";
    }

    /**
     * get DmmOlgIdSetting.
     *
     * @return DmmOlgIdSetting, do not modify this object!
     */
    public DmmOlgIdSetting getSetting() {
        // Returns the live setting object rather than a copy, so callers must not change it.
        return mDmmOlgIdSetting;
    }

    /**
     * Synchronized to match the locked write in configure, so a reader never sees a partly
     * published endpoint.
     */
    public synchronized DmmOlgIdEndpoint getEndpoint() {
        return mDmmOlgIdEndpoint;
    }

    @Override
    public String getSecureID() {
        // The secure ID is withheld as null while logged out or once the access token has expired;
        // getUniqueID applies the same rule.
        if (!isLoggedIn() || isAccessTokenExpired()) {
            return null;
        }
        return mAuthAgent.getSecureId();
    }

    @Override
    public String getUniqueID() {
        if (!isLoggedIn() || isAccessTokenExpired()) {
            return null;
        }
        return mAuthAgent.getUniqueId();
    }

    @Override
    public String getApplicationID() {
        return mDmmOlgIdSetting.getApplicationID();
    }

    public DmmOlgIdAuthAgent getAuthAgent() {
        return mAuthAgent;
    }

    @Override
    public boolean isAdult() {
        return mDmmOlgIdSetting.isAdult();
    }

    @Override
    public boolean isSandbox() {
        // Sandbox is a property of the setting, fixed at construction.
        return mDmmOlgIdSetting.isSandbox();
    }

    @Override
    public boolean isLoggedIn() {
        return mAuthAgent.isLoggedIn();
    }

    @Override
    public void logout() {
        mAuthAgent.logout();
    }

    /**
     * Second step of getOlgId. It returns the user check's success flag at once and, only when
     * that flag is true, starts an asynchronous OpenSocial MakeRequest that posts the user ID and
     * any extra parameters to callbackUrl. The caller reports CheckUserError itself when false is
     * returned; otherwise the outcome arrives later through the callback.
     */
    private boolean requestValidateOlgId(
            final DmmUserCheckResponse response,
            final String callbackUrl,
            final DmmGetOlgIdCallback callback,
            final Map<String, String> appendixPostParam) {

        boolean isSuccess = response.isSuccess();
        if (isSuccess) {
            // Every failure raised from this step is tagged CheckingValidity, which separates it
            // from the CheckingProfileRegistered failures raised in getOlgId.
            final DmmGetOlgIdProgress progress
                    = DmmGetOlgIdProgress.CheckingValidity;

            DmmOpenSocialApi request = DmmOpenSocialApi.Builder
                    .build(DmmOpenSocialApi.SupportApi.MakeRequest);
            // The extra parameters are copied into a fresh map before being added, so the caller's
            // map is not handed to the request; "user_id" comes from the user-check response.
            request.addParameter(new DmmMakeRequestParameter()
                    .addPostData(appendixPostParam != null ? new HashMap<String, Object>(appendixPostParam) : null)
                    .addPostData("user_id", response.getUserId())
                    .setCallbackUrl(callbackUrl)
                    .setOAuthSignaturePublicKey(mDmmOlgIdSetting.getOAuthSignaturePublicKey())
            ).setCallback(new DmmOpenSocialCallback() {
                @Override
                public void onSuccess(DmmOpenSocialApi sender,
                                      DmmOpenSocialResponse res) {
                    // Runs when the MakeRequest itself succeeded; whether validation passed is
                    // decided from the callback response inside it.
                    DmmMakeRequestResponse.CallbackResponse callbackResponse =
                            DmmMakeRequestResponse.getCallbackResponseData(res);
                    // 404 is the code reported when no callback response can be extracted; in that
                    // case the body stays null.
                    int callbackCode = 404;
                    Object callbackBody = null;
                    if (callbackResponse != null) {
                        callbackCode = callbackResponse.getCode();
                        callbackBody = callbackResponse.getBody();
                    }

                    // Success needs both a callback response and its own success flag; after
                    // either branch the page view is sent, which does not happen on cancel or
                    // failure.
                    if (callbackResponse != null
                            && callbackResponse.isSuccess()) {
                        final DmmOlgIdResultImpl olgResult
                                = new DmmOlgIdResultImpl(
                                    response.getUserId(), callbackCode, callbackBody);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(DmmOlgIdImpl.this, olgResult);
                            }
                        });
                    } else {
                        // A failed validation clears the OAuth token and the security token stored
                        // by the user check, so later requests do not reuse them.
                        DmmApiAuthToken.clearInstance();
                        DmmApiSecurityToken.getInstance().updateSecurityToken(null);

                        final DmmOlgIdResultImpl olgResult
                                = new DmmOlgIdResultImpl(
                                DmmOlgIdResult.ErrorKind.OlgIdValidityError,
                                0,
                                callbackCode,
                                callbackBody);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(DmmOlgIdImpl.this, progress, olgResult);
                            }
                        });
                    }
                    // PageView送信

                    DmmPageView.send(getApplicationID(),
                            response.getUserId(),
                            isEmulator(),
                            DmmOAuthRequestQueue.getInstance(),
                            isSandbox());
                }

                @Override
                public void onCancel(DmmOpenSocialApi sender) {
                    // Cancelling clears the same tokens before posting onCancel.
                    DmmApiAuthToken.clearInstance();
                    DmmApiSecurityToken.getInstance().updateSecurityToken(null);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCancel(DmmOlgIdImpl.this);
                        }
                    });
                }

                @Override
                public void onFailure(DmmOpenSocialApi sender,
                                      DmmOpenSocialResponse response) {
                    DmmApiAuthToken.clearInstance();
                    DmmApiSecurityToken.getInstance().updateSecurityToken(null);

                    // Only a VolleyError cause can carry a network response; any other cause
                    // leaves error null and yields a NetworkError result with a null error.
                    Throwable throwable = response.getCause();
                    VolleyError error = null;
                    if (throwable instanceof VolleyError) {
                        error = (VolleyError) throwable;
                    }

                    NetworkResponse networkResponse = null;
                    if (error != null) {
                        networkResponse = error.networkResponse;
                    }
                    final DmmOlgIdResultImpl result;
                    // A response with a status code means the server answered, so HttpStatusError
                    // is reported with that code; no response at all is treated as a network
                    // failure.
                    if (networkResponse != null) {
                        result = new DmmOlgIdResultImpl(
                                DmmOlgIdResult.ErrorKind.HttpStatusError,
                                networkResponse.statusCode,
                                error,
                                progress);
                    } else {
                        result = new DmmOlgIdResultImpl(
                                DmmOlgIdResult.ErrorKind.NetworkError,
                                error,
                                progress);
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(DmmOlgIdImpl.this, progress, result);
                        }
                    });
                }
            }).connectAsync();
        }
        // Returned synchronously, long before the MakeRequest completes.
        return isSuccess;
    }

    @Override
    public void configure(final DmmConfigureCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Parameter callback is null");
        }
        if (DmmMobileApiEndpoint.getInstance() == null) {
            DmmGameStoreConfig gameStoreConfig =
                    new DmmGameStoreConfig(isSandbox(), isEmulator());
            gameStoreConfig.setCallback(
                    new DmmGameStoreConfig.Callback() {
                        @Override
                        public void onCancel(DmmGameStoreConfig sender) {
                            // A cancelled game store fetch is reported as a Cancel failure with no
                            // cause.
                            final DmmOlgIdResultImpl result
                                    = new DmmOlgIdResultImpl(
                                DmmOlgIdResult.ErrorKind.Cancel,
                                null,
                                DmmGetOlgIdProgress.Configuration);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(
                                            DmmOlgIdImpl.this,
                                            DmmGetOlgIdProgress.Configuration,
                                            result);
                                }
                            });
                        }

                        @Override
                        public void onSuccess(DmmGameStoreConfig sender,
                                              DmmGameStoreConfig.Response response) {
                            // A missing response or a missing config-get endpoint makes the next
                            // config request impossible, so it is reported as an Unknown failure.
                            if (response == null
                                    || response.getConfigGetEndpoint() == null) {
                                final DmmOlgIdResultImpl result =
                                        new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.Unknown,
                                                null, DmmGetOlgIdProgress.Configuration);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure(
                                                DmmOlgIdImpl.this,
                                                DmmGetOlgIdProgress.Configuration,
                                                result);
                                    }
                                });

                            } else {
                                // After this the recursive call finds DmmMobileApiEndpoint
                                // non-null and goes on to the config request with the same
                                // callback.
                                DmmMobileApiEndpoint.createInstance(response.getConfigGetEndpoint(),
                                        response.getUserCheckEndpoint(), response.getUserStEndpoint());
                                configure(callback);
                            }
                        }

                        @Override
                        public void onFailure(DmmGameStoreConfig sender, VolleyError error) {
                            // Game store network failures are all reported as Unknown, with no
                            // separation between HTTP-status and network errors here.
                            final DmmOlgIdResultImpl result =
                                    new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.Unknown,
                                            error, DmmGetOlgIdProgress.Configuration);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(
                                            DmmOlgIdImpl.this,
                                            DmmGetOlgIdProgress.Configuration,
                                            result);
                                }
                            });
                        }
                    });
            gameStoreConfig.connectAsync();
        } else {
            DmmApiRequest.Callback requestCallback = new DmmApiRequest.Callback() {
                @Override
                public void onSuccess(DmmApiResponse data) {
                    // Any response of another type falls through to an Unknown failure with error
                    // number 0.
                    if (data instanceof DmmConfigGetResponse) {
                        DmmConfigGetResponse response = (DmmConfigGetResponse) data;
                        if (response.isSuccess()) {
                            // Maintenance is a failure even though the request succeeded; the
                            // maintenance message is carried as the cause.
                            if (response.isMaintenance()) {
                                //Maintenance
                                final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(
                                        DmmOlgIdResult.ErrorKind.Maintenance,
                                        new DmmApiRuntimeException(response.getMaintenanceMessage()),
                                        DmmGetOlgIdProgress.Configuration);

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure(DmmOlgIdImpl.this,
                                                DmmGetOlgIdProgress.Configuration,
                                                result);
                                    }
                                });
                            } else {
                                // The endpoint is published under the instance lock, matching the
                                // locked reads in getEndpoint, getOlgId, registerProfile and
                                // openPaymentConfirmView.
                                synchronized (DmmOlgIdImpl.this) {
                                    mDmmOlgIdEndpoint = DmmOlgIdEndpoint.createInstance(
                                            mDmmOlgIdSetting.isSandbox(),
                                            mDmmOlgIdSetting.getApplicationID(),
                                            response
                                    );
                                }
                                // The user-check helper is created only here, right after the
                                // endpoint, so a non-null endpoint in getOlgId means this helper
                                // exists too.
                                mUserCheckRequestHelper
                                        = new DmmUserCheckRequestCreatedHelper(
                                        DmmMobileApiEndpoint
                                                .getInstance().getUserCheckEndpoint(),
                                        mDmmOlgIdSetting.isEmulator());
                                final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(
                                        DmmOlgIdResult.ErrorKind.Success,
                                        0,
                                        DmmGetOlgIdProgress.Configuration);

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess(DmmOlgIdImpl.this, result);
                                    }
                                });
                            }
                        } else {
                            // An unsuccessful config response passes the server's error number on
                            // in the result.
                            final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(
                                    DmmOlgIdResult.ErrorKind.Unknown,
                                    response.getErrorNo(), DmmGetOlgIdProgress.Configuration);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(DmmOlgIdImpl.this,
                                            DmmGetOlgIdProgress.Configuration, result);
                                }
                            });
                        }
                    } else {
                        final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(
                                DmmOlgIdResult.ErrorKind.Unknown,
                                0, DmmGetOlgIdProgress.Configuration);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(DmmOlgIdImpl.this,
                                        DmmGetOlgIdProgress.Configuration, result);
                            }
                        });
                    }
                }

                @Override
                public void onVolleyError(VolleyError error) {

                    final DmmOlgIdResultImpl result;
                    if (error != null) {
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {

                            result = new DmmOlgIdResultImpl(
                                    DmmOlgIdResult.ErrorKind.HttpStatusError,
                                    networkResponse.statusCode,
                                    error,
                                    DmmGetOlgIdProgress.Configuration);
                        } else {
                            result = new DmmOlgIdResultImpl(
                                    DmmOlgIdResult.ErrorKind.NetworkError,
                                    error,
                                    DmmGetOlgIdProgress.Configuration);

                        }
                    } else {
                        // A null VolleyError produces a null result, and onFailure is still called
                        // with it.
                        result = null;
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(
                                    DmmOlgIdImpl.this,
                                    DmmGetOlgIdProgress.Configuration,
                                    result);
                        }
                    });
                }

                @Override
                public void onParserError(Throwable throwable) {
                    // Parser errors are reported as Unknown with the throwable as cause.
                    final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(
                            DmmOlgIdResult.ErrorKind.Unknown,
                            throwable, DmmGetOlgIdProgress.Configuration);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(
                                    DmmOlgIdImpl.this,
                                    DmmGetOlgIdProgress.Configuration,
                                    result);
                        }
                    });
                }
            };

            DmmConfigGetRequestCreateHelper helper =
                    new DmmConfigGetRequestCreateHelper(
                            DmmMobileApiEndpoint.getInstance().getConfigGetEndpoint(),
                            mDmmOlgIdSetting.isEmulator());
            // Same order as getOlgId: the queue's OAuth token is cleared, then the request is
            // built with DmmOlgIdRetryPolicy and queued.
            DmmOAuthRequestQueue.clearOAuthToken();

            DmmApiRequest request = new DmmApiRequest(helper, requestCallback)
                    .setRetryPolicy(new DmmOlgIdRetryPolicy());
            DmmOAuthRequestQueue.getInstance().add(request.getRequest());
        }
    }

    @Override
    public void getOlgId(DmmGetOlgIdCallback dmmGetOlgIdCallback,
                         String callbackUrl) {
        // Delegates with no extra POST parameters.
        getOlgId(dmmGetOlgIdCallback, callbackUrl, null);
    }

    @Override
    public void getOlgId(DmmGetOlgIdCallback dmmGetOlgIdCallback,
                         final String callbackUrl,
                         final Map<String, String> appendixPostParam) {

        // Preconditions are checked in order: login, token expiry, auth data and endpoint. The
        // first that fails posts one failure tagged CheckingProfileRegistered and returns without
        // any network call.
        final DmmGetOlgIdCallback callback = validateCallback(dmmGetOlgIdCallback);
        final DmmGetOlgIdProgress progress
                = DmmGetOlgIdProgress.CheckingProfileRegistered;

        if (!isLoggedIn()) {
            final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(
                    DmmOlgIdResult.ErrorKind.RequireLogin,
                    0, progress);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(
                            DmmOlgIdImpl.this,
                            progress,
                            result);
                }
            });
            return;
        }

        if (mAuthAgent.isAccessTokenExpired()) {
            final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(
                    DmmOlgIdResult.ErrorKind.AccessTokenExpired,
                    0, progress);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(
                            DmmOlgIdImpl.this,
                            progress,
                            result);
                }
            });
            return;
        }

        // In emulator mode the auth data is rebuilt from the agent's current IDs on every call,
        // under the class lock so the clear-then-create pair is not interleaved with another
        // thread.
        if (mDmmOlgIdSetting.isEmulator()) {
            synchronized (DmmAuthData.class) {
                DmmAuthData.clearInstance();
                DmmAuthData.createInstance(mAuthAgent.getUniqueId(), mAuthAgent.getSecureId());
            }
        }
        // Outside emulator mode the auth data must already exist from publishInternalSession; when
        // it is missing the error is NotPublishedIntSession, while in emulator mode it is
        // RequireLogin.
        if (DmmAuthData.getInstance() == null || !DmmAuthData.getInstance().isAvailable()) {
            final DmmOlgIdResult.ErrorKind errorKind;
            if (mDmmOlgIdSetting.isEmulator()) {
                errorKind = DmmOlgIdResult.ErrorKind.RequireLogin;
            } else {
                errorKind = DmmOlgIdResult.ErrorKind.NotPublishedIntSession;
            }
            final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(
                    errorKind,
                    0, progress);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(
                            DmmOlgIdImpl.this,
                            progress,
                            result);
                }
            });
            return;
        }

        // The endpoint is copied under the lock once, so the null check and later use see the same
        // value.
        DmmOlgIdEndpoint endpoint;
        synchronized (this) {
            endpoint = mDmmOlgIdEndpoint;
        }
        if (endpoint == null) {
            final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(
                    DmmOlgIdResult.ErrorKind.NotConfigure,
                    0, progress);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(
                            DmmOlgIdImpl.this,
                            progress,
                            result);
                }
            });
            return;
        }

        DmmApiRequest.Callback requestCallback = new DmmApiRequest.Callback() {
            @Override
            public void onSuccess(DmmApiResponse data) {
                if (data instanceof DmmUserCheckResponse) {

                    DmmUserCheckResponse response = (DmmUserCheckResponse) data;

                    // The security token and OAuth token are stored only on success; the
                    // MakeRequest started by requestValidateOlgId runs after this.
                    if (response.isSuccess()) {

                        DmmApiSecurityToken.getInstance().updateSecurityToken(
                                response.getSecurityToken());
                        DmmApiAuthToken.createInstance(
                                response.getOAuthToken(),
                                response.getOAuthTokenSecret(),
                                response.getUserId());
                    }

                    // A false return means the user check failed and no MakeRequest was started,
                    // so CheckUserError is reported here with the server's error number.
                    if (!requestValidateOlgId(
                            response,
                            callbackUrl,
                            callback,
                            appendixPostParam)) {
                        final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(
                                DmmOlgIdResult.ErrorKind.CheckUserError,
                                response.getErrorNo(),
                                progress);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(
                                        DmmOlgIdImpl.this,
                                        progress,
                                        result);
                            }
                        });
                    }

                } else {
                    // A response of any other type is reported as Unknown with error number 0.
                    final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(
                            DmmOlgIdResult.ErrorKind.Unknown,
                            0,
                            progress);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(
                                    DmmOlgIdImpl.this,
                                    progress,
                                    result);
                        }
                    });
                }
            }

            @Override
            public void onVolleyError(VolleyError error) {

                final DmmOlgIdResultImpl result;
                if (error != null) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        result = new DmmOlgIdResultImpl(
                                DmmOlgIdResult.ErrorKind.HttpStatusError,
                                networkResponse.statusCode,
                                error,
                                progress);
                    } else {
                        result = new DmmOlgIdResultImpl(
                                DmmOlgIdResult.ErrorKind.NetworkError,
                                error,
                                progress);
                    }
                } else {
                    // As in configure, a null VolleyError produces a null result passed to
                    // onFailure.
                    result = null;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(
                                DmmOlgIdImpl.this,
                                progress,
                                result);
                    }
                });
            }

            @Override
            public void onParserError(Throwable throwable) {
                final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(
                        DmmOlgIdResult.ErrorKind.Unknown,
                        throwable,
                        progress);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(
                                DmmOlgIdImpl.this,
                                progress,
                                result);
                    }
                });
            }
        };

        // The unique ID comes from DmmAuthData, which the earlier check found present; the helper
        // is shared, so this overwrites the ID set by any earlier call.
        mUserCheckRequestHelper.setUniqueID(DmmAuthData.getInstance().getUniqueId());
        DmmOAuthRequestQueue.clearOAuthToken();

        DmmApiRequest request = new DmmApiRequest(mUserCheckRequestHelper,
                requestCallback).setRetryPolicy(new DmmOlgIdRetryPolicy());
        DmmOAuthRequestQueue.getInstance().add(request.getRequest());
    }


    /**
     * Set only in configure's success branch and used only by getOlgId; it is null before the
     * first successful configure.
     */
    private DmmUserCheckRequestCreatedHelper mUserCheckRequestHelper;

    /**
     * Needs login and an unexpired token; on success the agent's unique and secure IDs are stored
     * in DmmAuthData, which getOlgId (outside emulator mode) and openPaymentConfirmView require.
     */
    @Override
    public void publishInternalSession(DmmOlgIdAccessTokenCallback dmmOlgIdAccessTokenCallback) {

        final DmmOlgIdAccessTokenCallback callback = validateCallback(dmmOlgIdAccessTokenCallback);
        final DmmOlgIdAccessTokenCallback.Kind kind
                = DmmOlgIdAccessTokenCallback.Kind.PUBLISH_INT_SESSION;

        if (!isLoggedIn()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(DmmOlgIdImpl.this, kind,
                            DmmOlgIdAccessTokenCallback.ErrorKind.REQUIRE_LOGIN);
                }
            });
            return;
        }

        if (isAccessTokenExpired()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(DmmOlgIdImpl.this, kind,
                            DmmOlgIdAccessTokenCallback.ErrorKind.ACCESS_TOKEN_EXPIRED);
                }
            });
            return;
        }

        ApiCallBack authCallback = new ApiCallBack() {

            @Override
            public void onSuccess(ApiResult info) {
                // DmmAuthData is created on the calling thread before the success callback is
                // posted, so it already exists when the caller's onSuccess runs.
                DmmAuthData.createInstance(mAuthAgent.getUniqueId(),
                        mAuthAgent.getSecureId());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(
                                DmmOlgIdImpl.this,
                                kind);
                    }
                });
            }

            @Override
            public void onFailed(ApiResult info) {
                // The error code and message are read on the callback thread but passed to the
                // caller on the main thread through onApiFailure.
                final ApiError error = info.getError();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onApiFailure(
                                DmmOlgIdImpl.this,
                                kind,
                                error.getErrorCode(),
                                error.getErrorMessage());
                    }
                });
            }
        };

        mAuthAgent.publishIntSession(authCallback);
    }

    /**
     * Unlike publishInternalSession, no expiry check is made; the agent decides whether a refresh
     * is possible, and NO_NEED_UPDATE is reported when it is not.
     */
    @Override
    public void updateAccessToken(DmmOlgIdAccessTokenCallback dmmOlgIdAccessTokenCallback) {

        final DmmOlgIdAccessTokenCallback callback = validateCallback(dmmOlgIdAccessTokenCallback);
        final DmmOlgIdAccessTokenCallback.Kind kind
                = DmmOlgIdAccessTokenCallback.Kind.UPDATE_ACCESS_TOKEN;

        if (!isLoggedIn()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(DmmOlgIdImpl.this, kind,
                            DmmOlgIdAccessTokenCallback.ErrorKind.REQUIRE_LOGIN);
                }
            });
            return;
        }

        if (!isAbleUpdateAccessToken()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(DmmOlgIdImpl.this, kind,
                            DmmOlgIdAccessTokenCallback.ErrorKind.NO_NEED_UPDATE);
                }
            });
            return;
        }

        // Success and API failure are relayed unchanged to the caller on the main thread; no local
        // state is touched.
        ApiCallBack authCallback = new ApiCallBack() {

            @Override
            public void onSuccess(ApiResult info) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(
                                DmmOlgIdImpl.this,
                                kind);
                    }
                });
            }

            @Override
            public void onFailed(ApiResult info) {
                final ApiError error = info.getError();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onApiFailure(
                                DmmOlgIdImpl.this,
                                kind,
                                error.getErrorCode(),
                                error.getErrorMessage());
                    }
                });
            }
        };

        mAuthAgent.updateAccessToken(authCallback);
    }

    /**
     * Only login is checked before the agent's extend call; the outcome is relayed the same way as
     * for updateAccessToken.
     */
    @Override
    public void extendAccessTokenExpiration(DmmOlgIdAccessTokenCallback dmmOlgIdAccessTokenCallback) {
        final DmmOlgIdAccessTokenCallback callback = validateCallback(dmmOlgIdAccessTokenCallback);
        final DmmOlgIdAccessTokenCallback.Kind kind
                = DmmOlgIdAccessTokenCallback.Kind.EXTEND_ACCESS_TOKEN;

        if (!isLoggedIn()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(DmmOlgIdImpl.this, kind,
                            DmmOlgIdAccessTokenCallback.ErrorKind.REQUIRE_LOGIN);
                }
            });
            return;
        }

        ApiCallBack authCallback = new ApiCallBack() {

            @Override
            public void onSuccess(ApiResult info) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(
                                DmmOlgIdImpl.this,
                                kind);
                    }
                });
            }

            @Override
            public void onFailed(ApiResult info) {
                final ApiError error = info.getError();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onApiFailure(
                                DmmOlgIdImpl.this,
                                kind,
                                error.getErrorCode(),
                                error.getErrorMessage());
                    }
                });
            }
        };

        mAuthAgent.extendAccessToken(authCallback);
    }

    @Override
    public boolean isAccessTokenExpired() {
        // Delegates to the agent; getSecureID, getUniqueID and publishInternalSession all depend
        // on this value.
        return mAuthAgent.isAccessTokenExpired();
    }

    @Override
    public boolean isAbleUpdateAccessToken() {
        return mAuthAgent.isAbleUpdateAccessToken();
    }

    @Override
    public Date getAccessTokenExpirationDate() {
        return mAuthAgent.getAccessTokenExpirationDate();
    }

    /**
     * Returns true only when it started the login activity; when already logged in nothing is
     * launched and false is returned.
     */
    @Override
    public boolean login(Activity parent) {
        boolean isLaunchActivity = false;
        if (!isLoggedIn()) {
            mAuthAgent.startLoginActivity(parent);

            isLaunchActivity = true;
        }
        return isLaunchActivity;
    }

    /**
     * The register activity is started whenever the user is logged out, but in sandbox false is
     * returned even though it was launched.
     */
    @Override
    public boolean registerUser(Activity parent) {
        boolean isLaunchActivity = false;
        if (!isLoggedIn()) {
            mAuthAgent.startRegisterActivity(parent);

            if (!isSandbox()) {
                isLaunchActivity = true;
            } else {
                isLaunchActivity = false;
            }
        }
        return isLaunchActivity;
    }

    /**
     * Needs login, a published internal session and a configured endpoint; the activity is started
     * for result with REQUEST_REGISTER_PROFILE_ACTIVITY, and as with registerUser, sandbox returns
     * false even after launching.
     */
    @Override
    public boolean registerProfile(Activity parent) {
        boolean isLaunchActivity = false;
        DmmOlgIdEndpoint endpoint;
        synchronized (this) {
            endpoint = mDmmOlgIdEndpoint;
        }

        if (!isLoggedIn() || !mAuthAgent.isPublishedIntSession() || endpoint == null) {
            return isLaunchActivity;
        }

        Intent intent = new Intent(parent, DmmOlgIdProfileRegisterWebViewActivity.class);
        parent.startActivityForResult(intent, REQUEST_REGISTER_PROFILE_ACTIVITY);

        if (!isSandbox()) {
            isLaunchActivity = true;
        } else {
            isLaunchActivity = false;
        }

        return isLaunchActivity;
    }

    /**
     * A null payment returns false without launching anything; otherwise its ID and transaction
     * URL go to the string overload.
     */
    @Override
    public boolean openPaymentConfirmView(Context context, DmmPaymentResponse payment) {
        if (payment == null) {
            return false;
        }
        return openPaymentConfirmView(context, payment.getPaymentId(), payment.getTransactionUrl());
    }

    /**
     * Returns false without launching when any argument is null, when no DmmAuthData exists, or
     * when configure has not produced an endpoint; otherwise it starts DmmPaymentActivity with
     * both values as extras and returns true.
     */
    @Override
    public boolean openPaymentConfirmView(Context context, String paymentId, String transactionUrl) {

        DmmOlgIdEndpoint endpoint;
        synchronized (this) {
            endpoint = mDmmOlgIdEndpoint;
        }

        if (context == null || paymentId == null
                || transactionUrl == null
                || DmmAuthData.getInstance() == null
                || endpoint == null) {
            return false;
        }
        Intent intent = new Intent(context, DmmPaymentActivity.class);
        intent.putExtra(DmmPaymentActivity.BundleKey.Payment, paymentId);
        intent.putExtra(DmmPaymentActivity.BundleKey.Transaction, transactionUrl);
        context.startActivity(intent);
        return true;
    }

    @Override
    public synchronized void setPaymentCallback(DmmPaymentCallback callback) {
        mPaymentCallback = callback;
    }

    @Override
    public synchronized DmmPaymentCallback getPaymentCallback() {
        return mPaymentCallback;
    }

    @Override
    public String getDmmGamesID() {
        // Null until a successful user check has created the auth token, and null again after a
        // failed validation, a cancel or a failure clears it.
        return DmmApiAuthToken.getInstance() != null ? DmmApiAuthToken.getInstance().getOAuthRequesterId() : null;
    }

    /**
     * parse configuration XML.
     *
     * @param xmlResourceParse xmlResourceParse.
     * @return setting map, do not modify this object!
     * @throws XmlPullParserException Invalid XML
     * @throws IOException           I/O Error
     */
    private static Map<String, String> parseConfigurationXml(
            XmlResourceParser xmlResourceParse)
            throws XmlPullParserException, IOException {
        // Flattens a two-level XML document into a map: START_DOCUMENT sets depth 0, the root
        // element is depth 1, and each depth-2 tag name becomes the current key. Every TEXT event
        // is stored under the most recent depth-2 name, so deeper text overwrites it and text
        // before any such tag goes under "". For example, a root with child applicationId holding
        // abc yields the entry applicationId to abc.
        Map<String, String> map = new HashMap<String, String>();
        int eventType = xmlResourceParse.getEventType();
        int parseNest = -1;
        String parseKey = "";
        while (eventType != XmlResourceParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlResourceParser.START_DOCUMENT:
                    parseNest = 0;
                    break;
                // The loop condition stops before an END_DOCUMENT event can reach this case.
                case XmlResourceParser.END_DOCUMENT:
                    break;
                case XmlResourceParser.START_TAG:
                    parseNest++;
                    if (parseNest == 2) {
                        parseKey = xmlResourceParse.getName();
                    }
                    break;
                case XmlResourceParser.END_TAG:
                    parseNest--;
                    break;
                case XmlResourceParser.TEXT:
                    map.put(parseKey, xmlResourceParse.getText());
                    break;
                default:
            }
            // Advancing at the bottom of the loop means START_DOCUMENT, already current when
            // parsing begins, is handled before the first next call.
            eventType = xmlResourceParse.next();
        }
        return map;
    }

    /**
     * Replaces a null callback with the no-op instance, so getOlgId can post results without
     * checking for null.
     */
    private static DmmGetOlgIdCallback validateCallback(DmmGetOlgIdCallback callback) {
        if (callback == null) {
            return EMPTY_OLGID_CALLBACK;
        }
        return callback;
    }

    /**
     * Same substitution for the access-token operations.
     */
    private static DmmOlgIdAccessTokenCallback validateCallback(
            DmmOlgIdAccessTokenCallback callback) {
        if (callback == null) {
            return EMPTY_ACCESS_TOKEN_CALLBACK;
        }
        return callback;
    }

    @Override
    public boolean isEmulator() {
        // Guards the case where the setting was never built, throwing a dedicated uninitialized
        // exception.
        if (mDmmOlgIdSetting == null) {
            throw new DmmOlgIdUninitializedException("SDK is not initialized.");
        }

        return mDmmOlgIdSetting.isEmulator();
    }

    /**
     * clears the class field of the Payment entry in SupportApi by reflection.
     */
    private void disablePaymentApi() {
        // Scans the declared fields of SupportApi for the first one whose generic type has a
        // wildcard type argument with DmmOpenSocialApi as an upper bound, for example Class<?
        // extends DmmOpenSocialApi>. That field is made accessible and set to null on the Payment
        // constant. Called only outside emulator mode, and every error is printed and swallowed so
        // initialization goes on.
        try {
            Field[] fieldArray = DmmOpenSocialApi.SupportApi.class.getDeclaredFields();
            Field field = null;
            if (fieldArray != null) {
                main_loop:
                for (Field f : fieldArray) {
                    if (f != null) {
                        Type tp = f.getGenericType();
                        if (tp instanceof ParameterizedType) {
                            Type[] tp_args = ((ParameterizedType) tp)
                                    .getActualTypeArguments();
                            for (Type t : tp_args) {
                                if (t instanceof WildcardType) {
                                    Type[] upper_bounds = ((WildcardType) t)
                                            .getUpperBounds();
                                    for (Type tt : upper_bounds) {
                                        if (tt != null) {
                                            if (DmmOpenSocialApi.class.equals(tt)) {
                                                field = f;
                                                // The labeled break leaves all three nested loops at
                                                // the first match, so only one field is ever
                                                // changed.
                                                break main_loop;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (field != null) {
                    field.setAccessible(true);
                    try {
                        // The Payment constant is the instance passed, so only its own value of
                        // the matched field is set to null.
                        field.set(DmmOpenSocialApi.SupportApi.Payment, null);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * get settings.
     *
     * @return DmmOlgIdSetting instance.
     */
    @Override
    public DmmOlgIdSetting getSettings() {
        // Another name for getSetting, returning the same live object.
        return getSetting();
    }
}
