package com.galratix.android.sdk.olgid.auth;

import android.app.Activity;
import android.content.Context;

import com.galratix.android.sdk.olgid.auth.emulator.DmmOlgIdEmulatorAuthAgent;
import com.galratix.android.sdk.olgid.auth.sandbox.DmmOlgIdSandboxAuthAgent;
import com.galratix.doa.async.ApiCallBack;

import java.util.Date;

/**
 * 【 概要 】
 * SDKの認証を管理するインターフェース
 */
public interface DmmOlgIdAuthAgent {

    /**
     * Environment codes are passed as strings unchanged to the release agent; the sandbox and
     * emulator agents ignore them.
     */
    String ENVIRONMENT_PRODUCTION = "0";
    String ENVIRONMENT_DEVELOPMENT = "2";
    String ENVIRONMENT_STAGING = "3";

    /**
     * AuthAgentを生成するFactoryです.
     * 実際に使用するAgentが管理します.
     */
    class Creator {

        /**
         * インスタンスを生成します.
         *
         * @param context       コンテキスト
         * @param redirectURL   リダイレクトURL
         * @param clientId      クライアントID
         * @param clientSecret  クライアントシークレット
         * @param environment   環境情報
         * @param isSandbox     サンドボックスであるか否か（サンドボックスの実装を使用するならtrue）
         * @param isEmulator    エミュレータであるか否か（エミュレータの実装を使用するならtrue）
         */
        public static DmmOlgIdAuthAgent createInstance(Context context, String redirectURL,
                                                       String clientId, String clientSecret,
                                                       String environment, boolean isSandbox,
                                                       boolean isEmulator) {

            // Sandbox wins over emulator when both flags are true; only the release branch uses
            // redirectURL, clientId, clientSecret and environment.
            DmmOlgIdAuthAgent ret;
            // Each branch returns a process-wide singleton, so the arguments only take effect on
            // the first call for that implementation; later calls return the existing agent
            // unchanged.
            if (isSandbox) {
                // sandbox
                ret = DmmOlgIdSandboxAuthAgent.getInstance(context);

            } else if (isEmulator) {
                // Emulator
                ret = DmmOlgIdEmulatorAuthAgent.createInstance(context);

            } else {
                // release
                ret = DmmOlgIdReleaseAuthAgent.getInstance(context, redirectURL, clientId, clientSecret, environment);
            }

            // The emulator agent holds the first context it was given, so later contexts passed
            // here are ignored.
            return ret;
        }
    }


    ///////////////////////////////////////////
    // authentication  メンバメソット
    ///////////////////////////////////////////
    /**
     * 【概要】
     * ネイティブログイン用のActivityを開きます
     *
     * @param parent ログインが完了した際に呼び出されるonActivityResultメソットを持つActivityです。
     */
    void startLoginActivity(Activity parent);

    /**
     * 【概要】
     * DMM会員登録用のActivityを開きます。
     *
     * @param parent 登録Activityで完了した際に呼び出されるonActivityResultメソットを持つActivityです。
     *               コールバックは、authトークンの取得に成功した場合のみ呼び出されます。
     */
    void startRegisterActivity(Activity parent);

    /**
     * 【概要】
     * ログイン状態を返します。
     *
     * @return ログイン中の場合true
     */
    boolean isLoggedIn();

    /**
     * 【概要】
     * ログアウトします。
     */
    void logout();

    /**
     * 【概要】
     * セッションが公開済みかを返します。
     *
     * @return セッションが公開済みの場合true
     */
    boolean isPublishedIntSession();

    /**
     * 【概要】
     * 内部セッションを公開します。
     *
     * @param callBack コールバック
     */
    void publishIntSession(ApiCallBack callBack);


    ///////////////////////////////////////////
    // access token  メンバメソット
    ///////////////////////////////////////////

    /**
     * 【概要】
     * OAuth2.0専用のアクセストークンを非同期で更新します。メインスレッドでの使用は推奨されません。
     *
     * @param callBack コールバック
     */
    void updateAccessToken(ApiCallBack callBack);

    /**
     * OAuth2.0専用のアクセストークンの有効期限を非同期で延長します。メインスレッドでの使用は推奨されません。
     *
     * @param callBack コールバック
     */
    void extendAccessToken(ApiCallBack callBack);

    /**
     * 【概要】
     * アクセストークンの有効期限チェックをします。
     *
     * @return 期限切れ=true、有効期限=false
     */
    boolean isAccessTokenExpired();

    /**
     * 【概要】
     * アクセストークンをリフレッシュしてよいかのチェックをします。（期限切れの１時間前）
     *
     * @return true:有効期限まで１時間を切っている場合
     */
    boolean isAbleUpdateAccessToken();

    /**
     * 【概要】
     * アクセストークンの期限を取得します。
     *
     * @return アクセストークンの期限
     */
    Date getAccessTokenExpirationDate();

    /**
     * 【概要】
     * アクセストークンの文字列を取得します。
     *
     * @return アクセストークンの文字列
     */
    String getAccessToken();


    ///////////////////////////////////////////
    // unique / secure id メンバメソット
    ///////////////////////////////////////////

    /**
     * 【概要】
     * DMM セッションIDを取得します。
     *
     * @return DMM セッションID
     */
    String getUniqueId();

    /**
     * 【概要】
     * DMM公開セッションIDを取得します。
     *
     * @return DMM 公開セッションID
     */
    String getSecureId();


    ///////////////////////////////////////////
    // userId・userHash メンバメソット
    ///////////////////////////////////////////

    /**
     * 【概要】
     * 有効なアクセストークンに基づいてDMM ユーザーIDを返します。
     *
     * @return 有効なアクセストークンに基づいてDMM ユーザーID。
     */
    String getUserId();

    /**
     * 【概要】
     * 有効なアクセストークンに基づいてDMM ユーザーID　とハッシュ値を加工したものを返します。
     *
     * @return 有効なアクセストークンに基づいて加工したDMM ユーザーID
     * .
     */
    String getUserHash();

    /**
     * 【概要】
     * user_hashを更新します。
     */
    void refreshUserHash();

    /**
     * 【概要】
     * user_hashを保存しているプリファレンスをクリアします。
     */
    void clearUserHash();

}
