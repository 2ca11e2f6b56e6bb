/*
 * Bridges a Unity game to the OLG ID SDK and its OpenSocial API. Unity calls public methods on an
 * instance, and each outcome goes back as a JSON message sent to a named Unity game object through
 * UnityCallback. Login, registration and payment flows are handed to OlgIdProxyActivity, which
 * receives the serializable callback in its intent. Token, configure and OLG ID calls wrap SDK
 * callbacks that fill one result message each. Most SDK-facing methods first call
 * initializeIfNeeded, which initializes the SDK from the stored Config unless an earlier
 * initialization is still in effect. OpenSocial requests are tracked by caller tag, so they can be
 * cancelled until a callback removes them.
 */
package com.galratix.unity.olgid;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.galratix.android.api.opensocial.DmmOpenSocialApi;
import com.galratix.android.api.opensocial.DmmOpenSocialCallback;
import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.api.opensocial.error.DmmOpenSocialRuntimeException;
import com.galratix.android.api.opensocial.makerequest.DmmMakeRequestParameter;
import com.galratix.android.oauth.DmmApiAuthToken;
import com.galratix.android.sdk.olgid.DmmConfigureCallback;
import com.galratix.android.sdk.olgid.DmmGetOlgIdCallback;
import com.galratix.android.sdk.olgid.DmmGetOlgIdProgress;
import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.DmmOlgIdAccessTokenCallback;
import com.galratix.android.sdk.olgid.DmmOlgIdResult;
import com.galratix.android.sdk.olgid.error.DmmOlgIdUninitializedException;
import com.galratix.android.util.Util;
import com.galratix.doa.common.ApiErrorEnum;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidPlugin {

    /**
     * Static, so every plugin instance shares it. Once any instance has initialized the SDK, later
     * instances skip initialization while the SDK instance still exists. Their own Config reaches
     * the SDK only if it has to be initialized again.
     */
    private static boolean staticInitializedOnce = false;
    /**
     * Carries only the Unity game object name, so it can be put in Intent extras for the proxy
     * activity; every result goes to Unity through it.
     */
    private final UnityCallback unityCallback;
    private final Config config;
    /**
     * In-flight OpenSocial requests keyed by the caller's tag, so cancelOpenSocialRequest can find
     * them. pushRequestToMap and popRequestFromMap both synchronize on the map itself.
     */
    private final Map<String, DmmOpenSocialApi> mRequestMap = new HashMap<String, DmmOpenSocialApi>();

    /**
     * Convenience form with no OAuth signature public key and isEmulator false; it delegates to
     * the full constructor.
     */
    public AndroidPlugin(String unityGameObjectName, String appId, String consumerKey, String consumerSecret, String clientId, String clientSecret, String redirectUrl, String validationCallbackUrl, String environment, String developmentMode) {
        this(unityGameObjectName, appId, consumerKey, consumerSecret, clientId, clientSecret, null, redirectUrl, validationCallbackUrl, environment, developmentMode, false);
    }

    /**
     * Copies every argument into Config before initializing, because initializeIfNeeded reads the
     * SDK settings from there rather than from parameters.
     */
    public AndroidPlugin(String unityGameObjectName, String appId, String consumerKey, String consumerSecret, String clientId, String clientSecret, String oauthSignaturePublicKey, String redirectUrl, String validationCallbackUrl, String environment, String developmentMode, boolean isEmulator) {
        this.unityCallback = new UnityCallback(unityGameObjectName);
        this.config = new Config();
        this.config.appId = appId;
        this.config.consumerKey = consumerKey;
        this.config.consumerSecret = consumerSecret;
        this.config.clientId = clientId;
        this.config.clientSecret = clientSecret;
        this.config.oauthSignaturePublicKey = oauthSignaturePublicKey;
        this.config.redirectUrl = redirectUrl;
        this.config.validationCallbackUrl = validationCallbackUrl;
        this.config.environment = environment;
        this.config.developmentMode = developmentMode;
        this.config.isEmulator = isEmulator;

        initializeIfNeeded();
    }

    /**
     * Refuses a second login instead of opening the proxy. If the SDK already reports a session,
     * Unity gets an error tagged TAG_ALREADY_LOGGED_IN, with the same text as both code and
     * message. Otherwise OlgIdProxyActivity runs the Login flow and reports back itself.
     */
    public void login(String subjectId) {
        initializeIfNeeded();
        if (DmmOlgId.getInstance().isLoggedIn()) {
            ResultMessage message = new ResultMessage();
            message.subjectId = subjectId;
            message.resultKind = ResultMessage.KIND_ERROR;
            message.errorMessage = "has been already logged in";
            message.errorCode = "has been already logged in";
            message.internalErrorTag = ResultMessage.TAG_ALREADY_LOGGED_IN;
            unityCallback.onResult(message);
            return;
        }
        startActivity(subjectId, OlgIdProxyActivity.ProxyMethod.Login);
    }

    /**
     * Reports success as soon as the SDK logout returns. There is no callback, so no failure can
     * reach Unity from here.
     */
    public void logout(String subjectId) {
        initializeIfNeeded();

        DmmOlgId.getInstance().logout();
        ResultMessage message = new ResultMessage();
        message.subjectId = subjectId;
        message.resultKind = ResultMessage.KIND_SUCCEEDED;
        unityCallback.onResult(message);
    }

    /**
     * Only launches the proxy activity; the outcome comes back from that activity through
     * unityCallback.
     */
    public void registerUser(String subjectId) {
        initializeIfNeeded();
        startActivity(subjectId, OlgIdProxyActivity.ProxyMethod.RegisterUser);
    }

    /**
     * Same pattern as registerUser, with the RegisterProfile flow.
     */
    public void registerProfile(String subjectId) {
        initializeIfNeeded();
        startActivity(subjectId, OlgIdProxyActivity.ProxyMethod.RegisterProfile);
    }

    /**
     * Hands paymentId and transactionUrl to the proxy activity for the PaymentConfirm flow.
     */
    public void openPaymentDialog(String subjectId, String paymentId, String transactionUrl) {
        initializeIfNeeded();
        startPaymentConfirmActivity(subjectId, OlgIdProxyActivity.ProxyMethod.PaymentConfirm, paymentId, transactionUrl);
    }

    public void updateAccessToken(String subjectId) {
        initializeIfNeeded();
        // One message is created up front and filled by whichever callback fires, so the subjectId
        // set here is echoed back with every outcome.
        final ResultMessage message = new ResultMessage();
        message.subjectId = subjectId;

        DmmOlgId.getInstance().updateAccessToken(new DmmOlgIdAccessTokenCallback() {
            @Override
            public void onSuccess(DmmOlgId sender, Kind api) {
                message.resultKind = ResultMessage.KIND_SUCCEEDED;
                unityCallback.onResult(message);
            }

            @Override
            public void onFailure(DmmOlgId sender, Kind api, ErrorKind errorKind) {
                // Local failures carry only the ErrorKind name. For a kind named Foo, errorCode is
                // "Foo" and the message is "Foo, when: updateAccessToken".
                message.resultKind = ResultMessage.KIND_ERROR;
                message.errorCode = errorKind.name();
                message.errorMessage = errorKind.name() + ", when: updateAccessToken";
                unityCallback.onResult(message);
            }

            @Override
            public void onApiFailure(DmmOlgId sender, Kind api, String errorCode, String errorMessage) {
                // Server-side errors keep the API's own code. E210012 is also tagged
                // TAG_REFRESH_TOKEN_EXPIRED, so Unity can branch on the tag rather than on the
                // code string.
                message.resultKind = ResultMessage.KIND_ERROR;
                message.errorCode = errorCode;
                message.errorMessage = errorMessage + ", when: updateAccessToken";
                if (errorCode.equals(ApiErrorEnum.E210012.name())) {
                    message.internalErrorTag = ResultMessage.TAG_REFRESH_TOKEN_EXPIRED;
                }
                unityCallback.onResult(message);
            }
        });
    }

    public void configure(String subjectId) {
        initializeIfNeeded();
        final ResultMessage message = new ResultMessage();
        message.subjectId = subjectId;

        // Reports through the same OnResult channel as login and logout, with a cancelled outcome
        // as well as succeeded and error.
        DmmOlgId.getInstance().configure(new DmmConfigureCallback() {
            @Override
            public void onSuccess(DmmOlgId sender, DmmOlgIdResult result) {
                message.resultKind = ResultMessage.KIND_SUCCEEDED;
                unityCallback.onResult(message);
            }

            @Override
            public void onFailure(DmmOlgId sender, DmmGetOlgIdProgress progress, DmmOlgIdResult result) {
                message.resultKind = ResultMessage.KIND_ERROR;
                message.errorCode = result.getErrorKind().name();
                message.errorMessage = result.getErrorKind().name() + ", when: configure";
                // For Maintenance, the generic text is replaced with the cause's message and
                // TAG_MAINTENANCE marks the result.
                if (result.getErrorKind() == DmmOlgIdResult.ErrorKind.Maintenance) {
                    // NOTE : maintenance mode
                    message.internalErrorTag = ResultMessage.TAG_MAINTENANCE;
                    message.errorMessage = result.getCause().getMessage();
                }
                unityCallback.onResult(message);
            }

            @Override
            public void onCancel(DmmOlgId sender) {
                message.resultKind = ResultMessage.KIND_CANCELLED;
                unityCallback.onResult(message);
            }
        });
    }

    public void expandAccessTokenExpirationDate(String subjectId) {
        initializeIfNeeded();
        final ResultMessage message = new ResultMessage();
        message.subjectId = subjectId;

        // Same callback shape and E210012 tagging as updateAccessToken, but it drives the SDK's
        // extendAccessTokenExpiration and labels messages with this method's name.
        DmmOlgId.getInstance().extendAccessTokenExpiration(new DmmOlgIdAccessTokenCallback() {
            @Override
            public void onSuccess(DmmOlgId sender, Kind api) {
                message.resultKind = ResultMessage.KIND_SUCCEEDED;
                unityCallback.onResult(message);
            }

            @Override
            public void onFailure(DmmOlgId sender, Kind api, ErrorKind errorKind) {
                message.resultKind = ResultMessage.KIND_ERROR;
                message.errorCode = errorKind.name();
                message.errorMessage = errorKind.name() + ", when: expandAccessTokenExpirationDate";
                unityCallback.onResult(message);
            }

            @Override
            public void onApiFailure(DmmOlgId sender, Kind api, String errorCode, String errorMessage) {
                message.resultKind = ResultMessage.KIND_ERROR;
                message.errorCode = errorCode;
                message.errorMessage = errorMessage + ", when: expandAccessTokenExpirationDate";
                if (errorCode.equals(ApiErrorEnum.E210012.name())) {
                    message.internalErrorTag = ResultMessage.TAG_REFRESH_TOKEN_EXPIRED;
                }
                unityCallback.onResult(message);
            }
        });
    }

    /**
     * This and the next three queries answer synchronously from SDK state. They still initialize
     * first, because DmmOlgId.getInstance throws DmmOlgIdUninitializedException before
     * initialization.
     */
    public boolean isLoggedIn() {
        initializeIfNeeded();
        return DmmOlgId.getInstance().isLoggedIn();
    }

    public boolean isAccessTokenExpired() {
        initializeIfNeeded();
        return DmmOlgId.getInstance().isAccessTokenExpired();
    }

    public boolean isAccessTokenUpdatable() {
        initializeIfNeeded();
        return DmmOlgId.getInstance().isAbleUpdateAccessToken();
    }

    public String getAccessTokenExpirationDate() {
        initializeIfNeeded();
        Date date = DmmOlgId.getInstance().getAccessTokenExpirationDate();
        // Uses SimpleDateFormat's default pattern and the default locale, so the text layout can
        // differ between devices. Returns null when the SDK has no expiration date.
        return date != null ? new SimpleDateFormat().format(date) : null;
    }

    public void publishInternalSession(String subjectId) {
        initializeIfNeeded();
        final ResultMessage message = new ResultMessage();
        message.subjectId = subjectId;

        DmmOlgId.getInstance().publishInternalSession(new DmmOlgIdAccessTokenCallback() {
            @Override
            public void onSuccess(DmmOlgId sender, Kind api) {
                message.resultKind = ResultMessage.KIND_SUCCEEDED;
                unityCallback.onResult(message);
            }

            @Override
            public void onFailure(DmmOlgId sender, Kind api, ErrorKind errorKind) {
                message.resultKind = ResultMessage.KIND_ERROR;
                message.errorCode = errorKind.name();
                message.errorMessage = errorKind.name() + ", when: publishInternalSession";
                unityCallback.onResult(message);
            }

            @Override
            public void onApiFailure(DmmOlgId sender, Kind api, String errorCode, String errorMessage) {
                // Unlike the two token methods, API failures here get no internal tag; only the
                // code and the labelled message are forwarded.
                message.resultKind = ResultMessage.KIND_ERROR;
                message.errorCode = errorCode;
                message.errorMessage = errorMessage + ", when: publishInternalSession";
                unityCallback.onResult(message);
            }
        });
    }

    /**
     * subjectid is echoed back. jsonOfPostData is parsed as a string-to-string map, so {"a":"1"}
     * gives a one-entry map; null sends no post data.
     */
    public void getOlgId(String subjectid, String jsonOfPostData) {
        initializeIfNeeded();

        final GetOlgIdResultMessage message = new GetOlgIdResultMessage();
        message.subjectId = subjectid;

        Map<String,String> postData = null;

        if (jsonOfPostData != null) {
            Gson gson = new Gson();
            Type stringStringMap = new TypeToken<Map<String,String>>(){}.getType();
            postData = gson.fromJson(jsonOfPostData, stringStringMap);
        }

        // The check goes to config.validationCallbackUrl, the one Config field that is not handed
        // to initializeSDK.
        DmmOlgId.getInstance().getOlgId(new DmmGetOlgIdCallback() {
            @Override
            public void onSuccess(DmmOlgId sender, DmmOlgIdResult result) {
                message.resultKind = ResultMessage.KIND_SUCCEEDED;
                message.olgId = result.getOlgId();
                message.callbackStatusCode = result.getCallbackStatusCode();
                // The callback response body is converted to a string, so Unity receives it as
                // text inside the result JSON.
                message.callbackResponseBody = result.getCallbackResponseBody().toString();

                unityCallback.onGetOlgIdResult(message);
            }

            @Override
            public void onFailure(DmmOlgId sender, DmmGetOlgIdProgress progress, DmmOlgIdResult result) {
                message.resultKind = ResultMessage.KIND_ERROR;
                // Builds a multi-line diagnostic: the ErrorKind first, then the details for the
                // kinds handled below, then the cause's stack trace if there is one, and last the
                // "when" marker. The lines are joined with newlines.
                ArrayList<String> errorMessages = new ArrayList<String>();

                DmmOlgIdResult.ErrorKind errorKind = result.getErrorKind();
                errorMessages.add("Error Kind : " + errorKind.name());

                // Only HttpStatusError and CheckUserError set errorCode. OlgIdValidityError puts
                // the callback's status and body into the text only. CheckUserError is also tagged
                // TAG_PROFILE_NOT_REGISTERED.
                switch (errorKind) {
                    case HttpStatusError:
                        message.errorCode = String.valueOf(result.getErrorCode());
                        errorMessages.add("Http Status Code : " + message.errorCode);
                        break;
                    case OlgIdValidityError:
                        errorMessages.add("Callback Http Status Code : " + result.getCallbackStatusCode());
                        errorMessages.add("Callback Response Body : " + result.getCallbackResponseBody());
                        break;
                    case CheckUserError:
                        message.errorCode = String.valueOf(result.getErrorCode());
                        message.internalErrorTag = ResultMessage.TAG_PROFILE_NOT_REGISTERED;
                        errorMessages.add("Check User Error Code : " + message.errorCode);

                    default:
                        break;
                }

                Throwable cause = result.getCause();
                if (cause != null) {
                    errorMessages.add(Utils.ToStringFromStackTrace(cause));
                }

                errorMessages.add("when: getOlgId");
                message.errorMessage = Utils.join("\n", errorMessages);

                unityCallback.onGetOlgIdResult(message);
            }

            @Override
            public void onCancel(DmmOlgId sender) {
                message.resultKind = ResultMessage.KIND_CANCELLED;
                // A cancel still carries the "when" marker in errorMessage, but no error code.
                message.errorMessage = "when: getOlgId";

                unityCallback.onGetOlgIdResult(message);
            }
        }, this.config.validationCallbackUrl, postData);
    }

    /**
     * Returns the SDK's unique ID directly, without initializing first.
     */
    public String getExploitId() {
        return DmmOlgId.getInstance().getUniqueID();
    }

    /**
     * Packs the current OAuth token pair and the consumer key pair from the SDK settings into one
     * JSON object. It does not initialize first.
     */
    public String getOAuthConsumerAsJson() {
        final OAuthConsumerMessage message = new OAuthConsumerMessage();
        message.token = DmmApiAuthToken.getInstance().getOAuthToken();
        message.tokenSecret = DmmApiAuthToken.getInstance().getOAuthTokenSecret();
        message.consumerKey = DmmOlgId.getInstance().getSettings().getConsumerKey();
        message.consumerSecret = DmmOlgId.getInstance().getSettings().getConsumerSecret();

        return new Gson().toJson(message);
    }

    public void callMakeRequest(String subjectid, String tag, String callbackURL, String oauthSignaturePublicKey, String postDataJson) {
        final OpenSocialApiResultMessage message = new OpenSocialApiResultMessage();
        message.subjectId = subjectid;
        Map<String, Object> postData;

        // postDataJson is parsed before anything is registered, so a JSON error reports Failure
        // without touching the request map. Otherwise the request is stored under tag and sent
        // asynchronously. Each callback removes it from the map before Unity is told.
        try {
            try {
                JSONObject jsonObject = new JSONObject(postDataJson);
                postData = Util.convertJsonToMap(jsonObject);
            } catch (JSONException exception) {
                message.kind = OpenSocialApiResultMessage.Kind.Failure;
                unityCallback.onOpenSocialResult(message);
                return;
            }
            DmmOpenSocialApi dmmOpenSocialApi = DmmOpenSocialApi.Builder.build(DmmOpenSocialApi.SupportApi.MakeRequest);
            // Registered before connectAsync, so cancelOpenSocialRequest can reach it as soon as
            // it is in flight.
            pushRequestToMap(tag, dmmOpenSocialApi);

            dmmOpenSocialApi.addParameter(new DmmMakeRequestParameter()
                    .addPostData(postData)
                    .setCallbackUrl(callbackURL)
                    .setOAuthSignaturePublicKey(oauthSignaturePublicKey))
                    .setCallback(new DmmOpenSocialCallback() {
                        @Override
                        public void onSuccess(DmmOpenSocialApi sender, DmmOpenSocialResponse result) {
                            message.httpStatusCode = result.getHttpStatusCode();
                            message.kind = OpenSocialApiResultMessage.Kind.Success;
                            // An answer that is not JSON succeeds with no JSON.
                            message.resultJson = result.getJson() != null ? result.getJson().toString() : null;

                            popRequestFromMap(tag);
                            unityCallback.onOpenSocialResult(message);
                        }

                        @Override
                        public void onCancel(DmmOpenSocialApi sender) {
                            message.kind = OpenSocialApiResultMessage.Kind.Cancel;

                            popRequestFromMap(tag);
                            unityCallback.onOpenSocialResult(message);
                        }

                        @Override
                        public void onFailure(DmmOpenSocialApi sender, DmmOpenSocialResponse result) {
                            message.kind = OpenSocialApiResultMessage.Kind.Failure;
                            message.httpStatusCode = result.getHttpStatusCode();

                            popRequestFromMap(tag);
                            unityCallback.onOpenSocialResult(message);
                        }
                    })
                    .setTag(tag).connectAsync();
        } catch (DmmOpenSocialRuntimeException e) {
            e.printStackTrace();
            popRequestFromMap(tag);
            // Uninitialized and Interrupted become result kinds for Unity. Any other kind is
            // rethrown after the map entry is removed, so the caller gets the exception and no
            // result message is sent.
            switch (e.getKind()) {
                case Uninitialized:
                    message.kind = OpenSocialApiResultMessage.Kind.UnInitialize;
                    break;
                case Interrupted:
                    message.kind = OpenSocialApiResultMessage.Kind.Interrupt;
                    break;
                default:
                    throw e;
            }
            unityCallback.onOpenSocialResult(message);
        }
    }

    /**
     * Ignores a null tag or request, so untagged requests are never cancellable. An entry already
     * under the same tag is replaced. The containsValue check only stops the same request object
     * from being stored twice.
     */
    private void pushRequestToMap(String tag, DmmOpenSocialApi dmmOpenSocialApi) {
        if (tag == null || dmmOpenSocialApi == null) {
            return;
        }

        synchronized(mRequestMap) {
            if (!mRequestMap.containsValue(dmmOpenSocialApi)) {
                mRequestMap.put(tag, dmmOpenSocialApi);
            }
        }
    }

    /**
     * Removes and returns the request under tag, or null if there is none. Completion paths and
     * cancel both pop, so whichever runs first gets the request and a later pop finds nothing.
     */
    private DmmOpenSocialApi popRequestFromMap(String tag) {
        if (tag == null) {
            return null;
        }

        DmmOpenSocialApi dmmOpenSocialApi = null;
        synchronized(mRequestMap) {
            dmmOpenSocialApi = mRequestMap.get(tag);
            mRequestMap.remove(tag);
        }

        return dmmOpenSocialApi;
    }

    public void callPaymentApi(String subjectid, String tag, String method, String requestType, String guid, String selector, String id, String parameterJson) {
        final OpenSocialApiResultMessage message = new OpenSocialApiResultMessage();
        message.subjectId = subjectid;

        // Unlike callMakeRequest, the request is registered before any parsing, so each catch
        // below must pop it again.
        DmmOpenSocialApi dmmOpenSocialApi = DmmOpenSocialApi.Builder.build(DmmOpenSocialApi.SupportApi.Payment);
        pushRequestToMap(tag, dmmOpenSocialApi);

        try {
            // method and requestType are matched to the enums below case-insensitively; unknown or
            // null names fall back to Get and Batch.
            dmmOpenSocialApi.setMethod(Method.valueFromUnityName(method).getMethod())
                    .setRequestType(RequestType.valueFromUnityName(requestType).getRequestType())
                    .setGuid(guid)
                    .setSelector(selector)
                    .setId(id)
                    .setCallback(new DmmOpenSocialCallback() {
                        @Override
                        public void onSuccess(DmmOpenSocialApi sender, DmmOpenSocialResponse result) {
                            message.httpStatusCode = result.getHttpStatusCode();
                            message.kind = OpenSocialApiResultMessage.Kind.Success;
                            message.resultJson = result.getJson().toString();

                            popRequestFromMap(tag);
                            unityCallback.onOpenSocialResult(message);
                        }

                        @Override
                        public void onCancel(DmmOpenSocialApi sender) {
                            message.kind = OpenSocialApiResultMessage.Kind.Cancel;

                            popRequestFromMap(tag);
                            unityCallback.onOpenSocialResult(message);
                        }

                        @Override
                        public void onFailure(DmmOpenSocialApi sender, DmmOpenSocialResponse result) {
                            message.kind = OpenSocialApiResultMessage.Kind.Failure;
                            message.httpStatusCode = result.getHttpStatusCode();

                            // The cause's stack trace is printed. A VolleyError with no
                            // networkResponse means no HTTP answer arrived, so the kind becomes
                            // NetworkError. An answer with a body has that body decoded as UTF-8
                            // into errorResponseBody.
                            if (result.getCause() != null) {
                                result.getCause().printStackTrace();
                            }

                            Throwable cause = result.getCause();
                            if (cause != null && cause instanceof VolleyError) {
                                VolleyError volleyError = (VolleyError)cause;
                                if (volleyError.networkResponse == null) {
                                    message.kind = OpenSocialApiResultMessage.Kind.NetworkError;
                                } else if (volleyError.networkResponse.data != null) {
                                    try {
                                        // A decoding error is only printed; the failure is still
                                        // reported, without the body.
                                        message.errorResponseBody = new String(volleyError.networkResponse.data, "UTF-8");
                                    } catch (Throwable e) { e.printStackTrace(); }
                                }
                            }

                            popRequestFromMap(tag);
                            unityCallback.onOpenSocialResult(message);
                        }
                    })
                    .setTag(tag);
            // Null or empty parameterJson adds no parameters. A malformed one throws JSONException
            // before connectAsync, and the first catch reports it as Failure.
            if (parameterJson != null && !"".equals(parameterJson)) {
                JSONObject parameter = new JSONObject(parameterJson);
                dmmOpenSocialApi.addParameter(parameter);
            }

            dmmOpenSocialApi.connectAsync();
        } catch (JSONException e) {
            e.printStackTrace();
            message.kind = OpenSocialApiResultMessage.Kind.Failure;

            popRequestFromMap(tag);
            unityCallback.onOpenSocialResult(message);
        } catch (DmmOpenSocialRuntimeException e) {
            e.printStackTrace();

            popRequestFromMap(tag);
            // Same mapping as in callMakeRequest: the two known kinds are reported to Unity and
            // any other kind is rethrown.
            switch (e.getKind()) {
                case Uninitialized:
                    message.kind = OpenSocialApiResultMessage.Kind.UnInitialize;
                    break;
                case Interrupted:
                    message.kind = OpenSocialApiResultMessage.Kind.Interrupt;
                    break;
                default:
                    throw e;
            }

            unityCallback.onOpenSocialResult(message);
        }
    }

    /**
     * Removes the entry first, then cancels; a null or unknown tag does nothing. Because the entry
     * is already gone, the pop in the onCancel path finds nothing.
     */
    public void cancelOpenSocialRequest(String tag) {
        if (tag != null) {
            DmmOpenSocialApi dmmOpenSocialApi = popRequestFromMap(tag);
            if (dmmOpenSocialApi != null) {
                dmmOpenSocialApi.cancel();
            }
        }
    }

    /**
     * Launches from UnityPlayer.currentActivity and passes the callback, flow and subjectId under
     * the BUNDLE_KEY constants that OlgIdProxyActivity reads. The transition shows no animation.
     */
    private void startActivity(String subjectId, OlgIdProxyActivity.ProxyMethod method) {
        final Activity activity = UnityPlayer.currentActivity;
        final Intent intent = new Intent(activity, OlgIdProxyActivity.class);
        intent.putExtra(OlgIdProxyActivity.BUNDLE_KEY_CALLBACK, unityCallback);
        intent.putExtra(OlgIdProxyActivity.BUNDLE_KEY_METHOD, method);
        intent.putExtra(OlgIdProxyActivity.BUNDLE_KEY_SUBJECT_ID, subjectId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    /**
     * Same extras as startActivity plus the payment id and transaction URL. This launch keeps the
     * default animation.
     */
    private void startPaymentConfirmActivity(String subjectId, OlgIdProxyActivity.ProxyMethod method, String paymentId, String transactionUrl) {
        final Activity activity = UnityPlayer.currentActivity;
        final Intent intent = new Intent(activity, OlgIdProxyActivity.class);
        intent.putExtra(OlgIdProxyActivity.BUNDLE_KEY_CALLBACK, unityCallback);
        intent.putExtra(OlgIdProxyActivity.BUNDLE_KEY_METHOD, method);
        intent.putExtra(OlgIdProxyActivity.BUNDLE_KEY_SUBJECT_ID, subjectId);
        intent.putExtra(OlgIdProxyActivity.BUNDLE_KEY_PAYMENT_ID, paymentId);
        intent.putExtra(OlgIdProxyActivity.BUNDLE_KEY_PAYMENT_TRANSACTION_URL, transactionUrl);
        activity.startActivity(intent);

    }

    /**
     * Stores only the game object name, which keeps the callback serializable for intent extras.
     * Each method sends a Gson JSON string to a fixed Unity method name, so that object needs
     * OnResult, OnGetOlgIdResult, OnOpenSocialResult and OnOpenPaymentResult handlers.
     */
    static class UnityCallback implements Serializable {
        final String unityGameObjectName;

        UnityCallback(String name) {
            this.unityGameObjectName = name;
        }

        void onResult(ResultMessage message) {
            UnityPlayer.UnitySendMessage(unityGameObjectName, "OnResult", new Gson().toJson(message));
        }

        void onGetOlgIdResult(GetOlgIdResultMessage message) {
            UnityPlayer.UnitySendMessage(unityGameObjectName, "OnGetOlgIdResult", new Gson().toJson(message));
        }

        void onOpenSocialResult(OpenSocialApiResultMessage message) {
            UnityPlayer.UnitySendMessage(unityGameObjectName, "OnOpenSocialResult", new Gson().toJson(message));
        }

        void onPaymentCallback(PaymentCallbackResult message) {
            UnityPlayer.UnitySendMessage(unityGameObjectName, "OnOpenPaymentResult", new Gson().toJson(message));
        }
    }

    /**
     * Initializes the SDK with this instance's Config when isInitialized says no, then sets the
     * static flag. It uses the application context of UnityPlayer.currentActivity, so a current
     * activity must exist.
     */
    private void initializeIfNeeded() {
        if (isInitialized()) {
            // NOTE: Already initialized
        } else {
            DmmOlgId.initializeSDK(
                    UnityPlayer.currentActivity.getApplicationContext(),
                    config.appId,
                    config.consumerKey,
                    config.consumerSecret,
                    config.clientId,
                    config.clientSecret,
                    config.redirectUrl,
                    config.environment,
                    config.developmentMode,
                    config.oauthSignaturePublicKey,
                    config.isEmulator
            );
            staticInitializedOnce = true;
        }
    }

    /**
     * True only when this class has initialized at least once and DmmOlgId.getInstance still
     * succeeds. The flag alone is not enough because the SDK instance may be gone, and getInstance
     * is not consulted before the first initialization.
     */
    private static boolean isInitialized() {
        if (staticInitializedOnce) {
            try {
                DmmOlgId.getInstance();
                return true;
            } catch (DmmOlgIdUninitializedException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Plain holder of the constructor arguments. Every field except validationCallbackUrl is
     * passed to initializeSDK.
     */
    private static class Config {
        public String appId;
        public String consumerKey;
        public String consumerSecret;
        public String clientId;
        public String clientSecret;
        public String oauthSignaturePublicKey;
        public String redirectUrl;
        public String validationCallbackUrl;
        public String environment;
        public String developmentMode;
        public boolean isEmulator;
    }

    /**
     * Maps the method names Unity sends to the SDK's HTTP methods. valueFromUnityName compares
     * case-insensitively: "post" gives Post, and anything unmatched, including null, gives Get.
     */
    private enum Method {
        Get("Get", DmmOpenSocialApi.Method.Get),
        Put("Put", DmmOpenSocialApi.Method.Put),
        Post("Post", DmmOpenSocialApi.Method.Post),
        Delete("Delete", DmmOpenSocialApi.Method.Delete);

        private String mUnityName;
        private DmmOpenSocialApi.Method mMethod;

        private Method(String unityName, DmmOpenSocialApi.Method method) {
            mUnityName = unityName;
            mMethod = method;
        }

        static Method valueFromUnityName(String unityName) {
            for (Method method : Method.values()) {
                if (method.mUnityName.equalsIgnoreCase(unityName)) {
                    return method;
                }
            }
            return Method.Get;
        }

        public DmmOpenSocialApi.Method getMethod() {
            return mMethod;
        }
    }

    /**
     * Same lookup for request types, except the fallback is Batch: "request" gives Request and
     * "single" gives Batch.
     */
    private enum RequestType {
        Request("Request", DmmOpenSocialApi.RequestType.Request),
        Batch("Batch", DmmOpenSocialApi.RequestType.Batch);

        private String mUnityName;
        private DmmOpenSocialApi.RequestType mRequestType;

        private RequestType(String unityName, DmmOpenSocialApi.RequestType requestType) {
            mUnityName = unityName;
            mRequestType = requestType;
        }

        static RequestType valueFromUnityName(String unityName) {
            for (RequestType requestType : RequestType.values()) {
                if (requestType.mUnityName.equalsIgnoreCase(unityName)) {
                    return requestType;
                }
            }
            return RequestType.Batch;
        }

        public DmmOpenSocialApi.RequestType getRequestType() {
            return mRequestType;
        }
    }
}
