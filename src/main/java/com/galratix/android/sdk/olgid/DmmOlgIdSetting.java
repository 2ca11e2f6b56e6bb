/*
 * Turns a string configuration map into validated SDK settings. The constructor first reads the
 * development, emulator, environment and signature-key entries. loadKey then picks a Sandbox or
 * Production key set from mIsSandbox, and initialize uses that set's entry names to look up the
 * credentials before validate checks them. This order matters because initialize dereferences
 * mConfigurationKey. A missing required credential makes construction throw
 * DmmOlgIdInitializeException, so a constructed instance always holds an application ID, consumer
 * key and consumer secret, and the getters only return stored values.
 */
package com.galratix.android.sdk.olgid;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galratix.android.sdk.olgid.error.DmmOlgIdInitializeException;

import java.io.Serializable;
import java.util.Map;

public class DmmOlgIdSetting implements Serializable {
  private static final long serialVersionUID = -3012653047308248473L;

  @Nullable
  private transient Key mConfigurationKey = null;
  private String mApplicationID;
  private String mConsumerKey;
  private String mConsumerSecret;
  private String mAuthenticationClientID;
  private String mAuthenticationClientSecret;
  private boolean mIsSandbox = false;
  private boolean mIsAdult = false;
  private boolean mEmulator;

  @NonNull
  private String mEnvironment;

  @Nullable
  private String mOAuthSignaturePublicKey;

  public DmmOlgIdSetting(Map<String, String> configurationMap) throws DmmOlgIdInitializeException {
    final String developmentMode = configurationMap.get(Key.DevelopmentMode.Key);
    // Only a case-insensitive match of "sandbox" enables sandbox mode; a missing entry or any
    // other value means production keys, e.g. "Sandbox" gives true and "sb" gives false.
    mIsSandbox = Key.DevelopmentMode.Values.SANDBOX.equalsIgnoreCase(developmentMode);
    // Boolean.parseBoolean accepts only "true" in any case, so a missing entry leaves mEmulator
    // false.
    mEmulator = Boolean.parseBoolean(configurationMap.get(Key.EmulatorBuild.Key));

    final String environmentMode = configurationMap.get(Key.EnvironmentMode.Key);
    // The environment is kept as written when it matches "stg" or "dev" in any case, so "STG" is
    // stored as "STG" and the is* checks still match because they also ignore case; null or
    // anything else, such as "qa", falls back to "prod".
    if(Key.EnvironmentMode.Values.STAGING.equalsIgnoreCase(environmentMode)
        || Key.EnvironmentMode.Values.DEVELOPMENT.equalsIgnoreCase(environmentMode)) {
      mEnvironment = environmentMode;
    }else {
      mEnvironment = Key.EnvironmentMode.Values.PRODUCTION;
    }

    // May be null; nothing here checks it.
    mOAuthSignaturePublicKey = configurationMap.get(Key.OAuthSignaturePublicKey.Key);

    loadKey();
    initialize(configurationMap);
  }

  private void loadKey() {
    if (mIsSandbox) {
      mConfigurationKey = new Sandbox();
    } else {
      mConfigurationKey = new Production();
    }
  }

  /**
   * Looks up each credential under the chosen key set's entry names, e.g. a sandbox build reads
   * "appIdSandbox" while a production build reads "appId". The sandbox names for the
   * authentication client ID and secret are null, and validate does not require those values in
   * sandbox mode.
   */
  private void initialize(Map<String, String> configurationMap) throws DmmOlgIdInitializeException {
    mApplicationID = configurationMap.get(mConfigurationKey.getApplicationID());
    mConsumerKey = configurationMap.get(mConfigurationKey.getConsumerKey());
    mConsumerSecret = configurationMap.get(mConfigurationKey.getConsumerSecret());
    mAuthenticationClientID = configurationMap.get(mConfigurationKey.getAuthenticationClientId());
    mAuthenticationClientSecret = configurationMap.get(mConfigurationKey.getAuthenticationClientSecret());

    validate();
  }

  private void validate() throws DmmOlgIdInitializeException {

    if (mApplicationID == null) {
      throw new DmmOlgIdInitializeException("Application ID is not set, check your Configuration XML.");
    }
    if (mConsumerKey == null) {
      throw new DmmOlgIdInitializeException("Consumer Key is not set, check your Configuration XML.");
    }
    if (mConsumerSecret == null) {
      throw new DmmOlgIdInitializeException("Consumer Secret is not set, check your Configuration XML.");
    }
    // The authentication client ID and secret are required only for a build that is neither
    // sandbox nor emulator, so an emulator production build with no authenticationClientId passes.
    if (!mIsSandbox && !mEmulator && mAuthenticationClientID == null) {
      throw new DmmOlgIdInitializeException("Authentication Client ID is not set, check your Configuration XML.");
    }
    if (!mIsSandbox && !mEmulator && mAuthenticationClientSecret == null) {
      throw new DmmOlgIdInitializeException("Authentication Client Secret is not set, check your Configuration XML.");
    }

  }

  public String getApplicationID() {
    return mApplicationID;
  }

  public String getConsumerKey() {
    return mConsumerKey;
  }

  public String getConsumerSecret() {
    return mConsumerSecret;
  }

  public String getAuthenticationClientID() {
    return mAuthenticationClientID;
  }

  public String getAuthenticationClientSecret() {
    return mAuthenticationClientSecret;
  }

  @Nullable
  public String getOAuthSignaturePublicKey() {
    return mOAuthSignaturePublicKey;
  }

  public boolean isSandbox() {
    return mIsSandbox;
  }

  public boolean isAdult() {
    return mIsAdult;
  }

  /**
   * 動作環境（prod/stg/dev）を取得します
   * @return 動作環境文字列
   */
  @NonNull
  public String getEnvironment() {
    return mEnvironment;
  }

  /**
   * stgモードかを判定します
   * @return stg動作時はtrue, stgでなければfalse
   */
  public boolean isStaging() {
    return Key.EnvironmentMode.Values.STAGING.equalsIgnoreCase(mEnvironment);
  }

  /**
   * devモードかを判定します
   * @return dev動作モード時はtrue, dev以外はfalse
   */
  public boolean isDevelop() {
    return Key.EnvironmentMode.Values.DEVELOPMENT.equalsIgnoreCase(mEnvironment);
  }

  /**
   * prodモードかを判定します
   * @return prod動作時trueを返します
   */
  public boolean isProduction() {
    return Key.EnvironmentMode.Values.PRODUCTION.equalsIgnoreCase(mEnvironment);
  }

  /**
   * 実機のエミュレーション動作か
   * @return エミュレーション動作時true
   */
  public boolean isEmulator(){
    return mEmulator;
  }

  /**
   * エミュレータビルドかチェックします
   *
   * @return sandbox==false && emulator==true の場合のみtrueを返します
   */
  public boolean isEmulatorProductionBuild(){
    return !isSandbox() && mEmulator;
  }

  /**
   * Contract for a key set, plus the constant entry names and values the constructor reads;
   * Sandbox and Production supply the credential entry names for their mode.
   */
  interface Key {

    String getApplicationID();

    String getConsumerKey();

    String getConsumerSecret();

    String getAuthenticationClientId();

    String getAuthenticationClientSecret();

    interface DevelopmentMode {
      String Key = "developmentMode";

      interface Values {
        String SANDBOX = "sandbox";
      }
    }

    interface EnvironmentMode {
      String Key = "environment";

      interface Values {
        String STAGING = "stg";
        String DEVELOPMENT = "dev";
        String PRODUCTION = "prod";
      }
    }

    interface EmulatorBuild {
      String Key = "isEmulator";

      interface Values {
        String ENABLE = "true";
        String DISABLE = "false";
      }
    }

    interface OAuthSignaturePublicKey {
      String Key = "oauthSignaturePublicKey";
    }
  }

  /**
   * Entry names carry a "Sandbox" suffix; there are no authentication client entries, so both of
   * those getters return null.
   */
  static final class Sandbox implements Key {
    public static final String APP_ID = "appIdSandbox";
    public static final String CONSUMER_KEY = "consumerKeySandbox";
    public static final String CONSUMER_SECRET = "consumerSecretSandbox";

    @Override
    public String getApplicationID() {
      return APP_ID;
    }

    @Override
    public String getConsumerKey() {
      return CONSUMER_KEY;
    }

    @Override
    public String getConsumerSecret() {
      return CONSUMER_SECRET;
    }

    @Override
    public String getAuthenticationClientId() {
      return null;
    }

    @Override
    public String getAuthenticationClientSecret() {
      return null;
    }
  }

  /**
   * Unsuffixed entry names, used whenever sandbox mode is off, including emulator builds.
   */
  static final class Production implements Key {

    public static final String APP_ID = "appId";
    public static final String CONSUMER_KEY = "consumerKey";
    public static final String CONSUMER_SECRET = "consumerSecret";
    public static final String AUTHENTICATION_CLIENT_ID = "authenticationClientId";
    public static final String AUTHENTICATION_CLIENT_SECRET = "authenticationClientSecret";

    @Override
    public String getApplicationID() {
      return APP_ID;
    }

    @Override
    public String getConsumerKey() {
      return CONSUMER_KEY;
    }

    @Override
    public String getConsumerSecret() {
      return CONSUMER_SECRET;
    }

    @Override
    public String getAuthenticationClientId() {
      return AUTHENTICATION_CLIENT_ID;
    }

    @Override
    public String getAuthenticationClientSecret() {
      return AUTHENTICATION_CLIENT_SECRET;
    }
  }
}
