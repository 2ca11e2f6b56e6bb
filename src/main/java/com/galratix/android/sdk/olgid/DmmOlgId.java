package com.galratix.android.sdk.olgid;

import android.app.Activity;
import android.content.Context;

import com.galratix.android.api.opensocial.payment.DmmPaymentResponse;
import com.galratix.android.sdk.olgid.error.DmmOlgIdUninitializedException;

import java.util.Date;
import java.util.Map;

/**
 * Process-wide SDK entry point, built once by initializeSDK.
 */
public abstract class DmmOlgId {

	/**
	 * Requestcode to start RegisterProfileActivity
	 */
	public static final int REQUEST_REGISTER_PROFILE_ACTIVITY = 374016;

	/**
	 * Response code is NG when login or register user failed
	 */
	public static final int RESULT_CODE_LOGIN_REGISTER_NG = 238499;

	/**
	 * Response code is NG when register profile failed
	 */
	public static final int RESULT_CODE_REGISTER_PROFILE_NG = 570534;

	/**
	 * Result intent key is reasons of profile not registered
	 */
	public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_ALREADY_REGISTERED = "already_register";
	public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_USER_CHECK = "user_check";
	public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_NETWORK = "network";
	public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_HTTP_STATUS = "http_status";
	public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_FATAL_ERROR = "fatal_error";
	public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_UNKNOWN_ERROR = "unknown";

	/**
	 * Requestcode to start Login or Regist user
	 */
	public static final int REQUEST_LOGIN_OR_REGISTER_USER_ACTIVITY = 975914;

	/**
	 * Package-private, so only classes in this package can subclass it.
	 */
	DmmOlgId() {
	}

	private static DmmOlgId sInstance = null;

	/**
	 * Not synchronized. Throws DmmOlgIdUninitializedException until one of the initializeSDK
	 * overloads has run.
	 */
	public static DmmOlgId getInstance() {
		if (sInstance == null) {
			throw new DmmOlgIdUninitializedException(DmmOlgId.class.getSimpleName() + " is not initialized.");
		}
		return sInstance;
	}

	/**
	 * Every initializeSDK overload keeps the first instance. A later call with other settings is
	 * ignored, not applied.
	 */
	public static synchronized void initializeSDK(Context context, int configXmlId) {
		if (sInstance == null) {
			sInstance = new DmmOlgIdImpl(context, configXmlId);
		}
	}

	public static synchronized void initializeSDK(Context context, String applicationID, String consumerKey,
			String consumerSecret, String clientID, String clientSecret, String redirectURL, String environment,
			String developmentMode) {
		// Same as the next overload, with oauthSignaturePublicKey null.
		initializeSDK(context, applicationID, consumerKey, consumerSecret, clientID, clientSecret, redirectURL,
				environment, developmentMode, null);
	}

	public static synchronized void initializeSDK(Context context, String applicationID, String consumerKey,
			String consumerSecret, String clientID, String clientSecret, String redirectURL, String environment,
			String developmentMode, String oauthSignaturePublicKey) {
		if (sInstance == null) {
			sInstance = new DmmOlgIdImpl(context, applicationID, consumerKey, consumerSecret, clientID, clientSecret,
					redirectURL, environment, developmentMode, oauthSignaturePublicKey);
		}
	}

	/**
	 * Only this overload passes an isEmulator flag to DmmOlgIdImpl.
	 */
	public static synchronized void initializeSDK(Context context, String applicationID, String consumerKey,
			String consumerSecret, String clientID, String clientSecret, String redirectURL, String environment,
			String developmentMode, String oauthSignaturePublicKey, boolean isEmulator) {
		if (sInstance == null) {
			sInstance = new DmmOlgIdImpl(context, applicationID, consumerKey, consumerSecret, clientID, clientSecret,
					redirectURL, environment, developmentMode, oauthSignaturePublicKey, isEmulator);
		}
	}

	/**
	 * indicates SDK is sandbox mode.
	 * @return if sandbox mode is true otherwise false
	 */
	public abstract boolean isSandbox();
	
	/**
	 * indicates SDK is use emulator mode.
	 * @return if emulator mode is true otherwise false
	 */
	public abstract boolean isEmulator();

	/**
	 * set callback of payment
	 * @param callback payment callback instance
	 */
	public abstract void setPaymentCallback(DmmPaymentCallback callback);

	/**
	 * get callback of payment
	 * @return callback
	 */
	public abstract DmmPaymentCallback getPaymentCallback();

	/**
	 * start payment confirm dialog.
	 * @param activity calling activity.
	 * @param response response of call makePayment api.
	 * @return if failed start dialog, won't call payment callback and return false.<br/>
	 *  so you must call payment callback or handle error by yourself.<br/>
	 *  when success for start dialog, return true.
	 */
	public abstract boolean openPaymentConfirmView(Context activity, DmmPaymentResponse response);

	/**
	 * start payment confirm dialog.
	 * @param activity calling activity.
	 * @param key "response_key" extra on response of call makePayment api.
	 * @param payToken "pay_token" extra on response of call makePayment api.
	 * @return will call payment callback when success and failed for start dialog.<br/>
	 *  so you don't need call payment result callback.<br/>
	 *  when success for start dialog, return true.
	 */
	public abstract boolean openPaymentConfirmView(Context activity, String key, String payToken);

	/**
	 * return DmmOlgIdSetting
	 * @return DmmOlgIdSettings
	 */
	public abstract DmmOlgIdSetting getSettings();

	/**
	 * get securekey
	 * @return securekey
	 */
	public abstract String getSecureID();

	/**
	 * get uniquekey
	 * @return uniquekey
	 */
	public abstract String getUniqueID();

	/**
	 * update access token
	 * @param callback
	 */
	public abstract void updateAccessToken(DmmOlgIdAccessTokenCallback callback);

	public abstract void publishInternalSession(DmmOlgIdAccessTokenCallback callback);

	public abstract void configure(DmmConfigureCallback callback);

	public abstract void extendAccessTokenExpiration(DmmOlgIdAccessTokenCallback callback);

	/**
	 * return whether user logged in
	 * @return return true if user is logged in otherwise false
	 */
	public abstract boolean isLoggedIn();

	public abstract void getOlgId(DmmGetOlgIdCallback callback, String uri);

	public abstract void getOlgId(DmmGetOlgIdCallback callback, String uri, Map<String, String> params);

	public abstract void logout();

	public abstract String getApplicationID();

	public abstract String getDmmGamesID();

	public abstract boolean isAbleUpdateAccessToken();

	public abstract boolean isAccessTokenExpired();

	public abstract boolean isAdult();

	public abstract boolean registerUser(Activity activity);

	// アクセストークン管理
	public abstract Date getAccessTokenExpirationDate();

	public abstract boolean registerProfile(Activity activity);

	public abstract boolean login(Activity activity);
}
