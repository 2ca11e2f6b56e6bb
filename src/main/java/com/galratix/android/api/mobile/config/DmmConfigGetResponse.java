/*
 * Holds the parsed result of the Config.Get command. The constructor gives the raw response map to
 * the parent and, only when the parent reports success, copies six sections out of it into fields.
 * The title, webview and portal sections are kept as key/value maps, each read through one lookup
 * method. The maintenance and OpenSocial sections are copied into small holder objects. The string
 * getters return null when a section or key is absent, is not a JSONObject or fails to convert,
 * except that a maintenance section with no flag reports "0".
 */
package com.galratix.android.api.mobile.config;

import com.galratix.android.api.mobile.DmmApiResponse;
import com.galratix.android.util.Util;

import java.util.Map;

import org.json.JSONObject;

/**
 * All fields are set only while the constructor runs, so an instance never changes after it is
 * built.
 */
public class DmmConfigGetResponse extends DmmApiResponse {
    /** メンテナンスon */
    public static final String MAINTENANCE_ON = "1";

    /** サイト */
    private String mSite;
    /** タイトル */
    private Map<String, Object> mTitle;
    /** URL */
    private Map<String, Object> mWebView;
    /** ポータルアプリのURL */
    private Map<String, Object> mPortalInfo;
    /** メンテナンス情報 */
    private MaintenanceInfo mMaintenanceInfo;
    /** OpenSocialAPI情報 */
    private OpenSocialInfo mOpenSocialInfo;


    /**
     * コンストラクタ。
     *
     * @param code         結果コード
     * @param response     レスポンス内容
     * @param errorNo      エラー番号
     * @param errorMessage エラーメッセージ
     */
    public DmmConfigGetResponse(String code, Map<String, Object> response, Integer errorNo, String errorMessage) {
        super(code, response, errorNo, errorMessage);

        // Sections are read only for a success result; for an error response every section stays
        // null and isMaintenance() returns false.
        if (super.isSuccess()) {
            //成功時のみ各Mapの内容をパースする。
            parse(response);
        }
    }

    public String getSite() {
        return mSite;
    }

    public String getTitle(String key) {
        // A null key, a missing section or a missing key all give null. A present value of any
        // type comes back as its toString() text, so a numeric title is returned as digits.
        return ((key != null) && (mTitle != null) && mTitle.containsKey(key)) ? mTitle.get(key).toString() : null;
    }

    public String getRegisterProfileTitle() {
        // Reads the title section; the same key strings exist in the webview section, but the two
        // maps are looked up separately.
        return getTitle(JsonKey.TitleKey.REGISTER_PROFILE);
    }

    public String getChargePointTitle() {
        return getTitle(JsonKey.TitleKey.CHARGE_POINT);
    }

    public String getMyGameTitle() {
        return getTitle(JsonKey.TitleKey.MY_GAME);
    }

    public String getInquiryTitle() {
        return getTitle(JsonKey.TitleKey.INQUIRY);
    }

    public String getSettingTitle() {
        return getTitle(JsonKey.TitleKey.SETTING);
    }

    public String getSupportTitle() {
        return getTitle(JsonKey.TitleKey.SUPPORT);
    }

    public String getInviteTitle() {
        return getTitle(JsonKey.TitleKey.INVITE_FRIEND);
    }

    public String getCommunityTitle() {
        return getTitle(JsonKey.TitleKey.COMMUNITY);
    }

    public String getNotificationTitle() {
        return getTitle(JsonKey.TitleKey.NOTIFICATION);
    }

    public String getTermTitle() {
        return getTitle(JsonKey.TitleKey.TERM);
    }

    public String getWebViewURL(String key) {
        // Same lookup rule as getTitle(String), applied to the webview section.
        return ((key != null) && (mWebView != null) && mWebView.containsKey(key)) ? mWebView.get(key).toString() : null;
    }

    public String getRegisterProfileURL() {
        return getWebViewURL(JsonKey.WebViewKey.REGISTER_PROFILE);
    }

    public String getChargePointURL() {
        return getWebViewURL(JsonKey.WebViewKey.CHARGE_POINT);
    }

    public String getSettingURL() {
        return getWebViewURL(JsonKey.WebViewKey.SETTING);
    }

    public String getInquiryURL() {
        return getWebViewURL(JsonKey.WebViewKey.INQUIRY);
    }

    public String getSupportURL() {
        return getWebViewURL(JsonKey.WebViewKey.SUPPORT);
    }

    public String getInviteFriendURL() {
        return getWebViewURL(JsonKey.WebViewKey.INVITE_FRIEND);
    }

    public String getPortalInfo(String key) {
        // Same lookup rule as getTitle(String), applied to the portalapp section.
        return ((key != null) && (mPortalInfo != null) && mPortalInfo.containsKey(key)) ? mPortalInfo.get(key).toString() : null;
    }

    public String getCommunityURL() {
        // The community and rule links come from the portal section, not the webview section,
        // while their titles come from the title section.
        return getPortalInfo(JsonKey.PortalInfoKey.COMMUNITY);
    }

    public String getTermURL() {
        return getPortalInfo(JsonKey.PortalInfoKey.TERM);
    }

    /**
     * メンテナンスフラグ取得。
     * <p>
     * メンテナンスフラグを{@link MaintenanceInfo#flag}のまま返す。<br/>
     * 真偽値で判定するならば、{@link #isMaintenance()}を推奨。
     * </p>
     *
     * @return メンテナンスフラグ。（内容が存在すれば）
     * @see #isMaintenance()
     */
    public String getMaintenanceFlag() {
        // Null when the maintenance section was absent or not a JSONObject, or when converting it
        // failed before the holder was created.
        return (mMaintenanceInfo != null) ? mMaintenanceInfo.flag : null;
    }

    /**
     * メンテナンスか否かの判定。
     *
     * @return メンテナンス中ならばtrue
     * @see #getMaintenanceFlag()
     */
    public boolean isMaintenance() {
        // equalsIgnoreCase with a null argument is false, so a missing section means no
        // maintenance. Flag text "1" gives true, while "0" or any other text gives false.
        return MAINTENANCE_ON.equalsIgnoreCase(getMaintenanceFlag());
    }

    /**
     * メンテナンスメッセージ取得。
     *
     * @return メンテナンスメッセージ情報。（内容が存在すれば）
     */
    public String getMaintenanceMessage() {
        return (mMaintenanceInfo != null) ? mMaintenanceInfo.message : null;
    }

    public String getOpenSocialScheme() {
        // The three OpenSocial getters share one holder: all are null when social_api was missing,
        // and each is null alone when its own key was missing.
        return (mOpenSocialInfo != null) ? mOpenSocialInfo.scheme : null;
    }

    public String getOpenSocialHost() {
        return (mOpenSocialInfo != null) ? mOpenSocialInfo.host : null;
    }

    public String getOpenSocialPath() {
        return (mOpenSocialInfo != null) ? mOpenSocialInfo.path : null;
    }

    /**
     * A null map is skipped. Each section parser reads its own key and sets only its own field, so
     * the call order does not change the result.
     */
    private void parse(Map<String, Object> response) {
        if (response != null) {
            parseSite(response);
            parseTitle(response);
            parseWebViewURL(response);
            parsePortalURL(response);
            parseMaintenanceInfo(response);
            parseOpenSocialInfo(response);
        }
    }

    private void parseOpenSocialInfo(Map<String, Object> response) {
        // The section must arrive as an org.json JSONObject; a plain Map or any other value is
        // ignored and leaves the holder null.
        Object node = response.get(JsonKey.OPEN_SOCIAL_API);

        if (node instanceof JSONObject) {
            try {
                Map<String, Object> info = Util.convertJsonToMap((JSONObject) node);

                // The holder is created before the keys are read, so an exception while reading
                // them leaves it in place with only the fields set so far.
                mOpenSocialInfo = new OpenSocialInfo();
                mOpenSocialInfo.scheme = info.containsKey(JsonKey.OpenSocialApiKey.SCHEME) ? info.get(JsonKey.OpenSocialApiKey.SCHEME).toString() : null;
                mOpenSocialInfo.host = info.containsKey(JsonKey.OpenSocialApiKey.HOST) ? info.get(JsonKey.OpenSocialApiKey.HOST).toString() : null;
                // The path field is filled from the endpoint key.
                mOpenSocialInfo.path = info.containsKey(JsonKey.OpenSocialApiKey.ENDPOINT) ? info.get(JsonKey.OpenSocialApiKey.ENDPOINT).toString() : null;
            } catch (Exception e) {
                //握りつぶし
            }
        }
    }

    private void parseMaintenanceInfo(Map<String, Object> response) {
        Object node = response.get(JsonKey.MAINTENANCE_INFO);

        if (!(node instanceof JSONObject)) {
            return;
        }

        try {
            Map<String, Object> info = Util.convertJsonToMap((JSONObject) node);

            // Same order as the OpenSocial holder: if reading the keys throws, a holder with
            // partial fields remains.
            mMaintenanceInfo = new MaintenanceInfo();

            //flagの設定 ※Mapに存在しない場合は0を設定。
            mMaintenanceInfo.flag = info.containsKey(JsonKey.MaintenanceInfoKey.FLAG) ? info.get(JsonKey.MaintenanceInfoKey.FLAG).toString() : "0";
            //messageの設定
            mMaintenanceInfo.message = info.containsKey(JsonKey.MaintenanceInfoKey.MESSAGE) ? info.get(JsonKey.MaintenanceInfoKey.MESSAGE).toString() : null;
        } catch (Exception e) {
            //握りつぶし
        }
    }

    private void parsePortalURL(Map<String, Object> response) {
        Object node = response.get(JsonKey.PORTAL_INFO);

        if (node instanceof JSONObject) {
            try {
                // On a conversion failure the field is reset to null. When the node is not a
                // JSONObject the field is left as it was, which is null because parsing runs once.
                mPortalInfo = Util.convertJsonToMap((JSONObject) node);
            } catch (Exception e) {
                //ポータルURLの取得失敗
                mPortalInfo = null;
            }
        }
    }

    private void parseWebViewURL(Map<String, Object> response) {
        Object node = response.get(JsonKey.WEBVIEW);

        if (node instanceof JSONObject) {
            try {
                // Same handling as the portal section: a conversion failure resets the field to
                // null.
                mWebView = Util.convertJsonToMap((JSONObject) node);
            } catch (Exception e) {
                //URLの取得失敗
                mWebView = null;
            }
        }

    }

    private void parseTitle(Map<String, Object> response) {
        Object node = response.get(JsonKey.TITLE);

        if (node instanceof JSONObject) {
            try {
                // Same handling as the portal section: a conversion failure resets the field to
                // null.
                mTitle = Util.convertJsonToMap((JSONObject) node);
            } catch (Exception e) {
                //タイトルの取得失敗
                mTitle = null;
            }
        }
    }

    private void parseSite(Map<String, Object> response) {
        Object node = response.get(JsonKey.SITE);
        // Any non-null value is kept as its text, so the site need not be a JSON string.
        mSite = (node != null) ? node.toString() : null;
    }

    /**
     * Jsonのキー情報をまとめたインターフェース。
     */
    public interface JsonKey {
        /** サイト */
        String SITE = "site";
        /** タイトル情報 */
        String TITLE = "title";
        /** ウェブビュー */
        String WEBVIEW = "webview";
        /** ポータルアプリ情報 */
        String PORTAL_INFO = "portalapp";
        /** メンテナンス情報 */
        String MAINTENANCE_INFO = "mente";
        /** OpenSocialAPI */
        String OPEN_SOCIAL_API = "social_api";

        /** タイトルに含まれるキー情報 */
        interface TitleKey {
            /** プロフィール登録 */
            String REGISTER_PROFILE = "profile";
            /** DMMポイントチャージ */
            String CHARGE_POINT = "point";
            /** マイゲーム */
            String MY_GAME = "mygame";
            /** お問合せ */
            String INQUIRY = "inquiry";
            /** 設定 */
            String SETTING = "setting";
            /** サポート */
            String SUPPORT = "support";
            /** 友達招待 */
            String INVITE_FRIEND = "invite";
            /** 掲示板 */
            String COMMUNITY = "community";
            /** お知らせ */
            String NOTIFICATION = "notification";
            /** 利用規約 */
            String TERM = "rule";
        }

        /** ウェブビューに含まれるキー情報 */
        interface WebViewKey {
            /** プロフィール登録 */
            String REGISTER_PROFILE = "profile";
            /** DMMポイントチャージ */
            String CHARGE_POINT = "point";
            /** 設定 */
            String SETTING = "setting";
            /** お問合せ */
            String INQUIRY = "inquiry";
            /** サポート */
            String SUPPORT = "support";
            /** 友達招待 */
            String INVITE_FRIEND = "invite";
        }

        /** ポータルアプリ情報に含まれるキー情報 */
        interface PortalInfoKey {
            /** 掲示板 */
            String COMMUNITY = "community";
            /** 利用規約 */
            String TERM = "rule";
        }

        /** メンテナンス情報に含まれるキー情報 */
        interface MaintenanceInfoKey {
            /** フラグ */
            String FLAG = "flag";
            /** メッセージ */
            String MESSAGE = "message";
        }

        /** OpenSocialAPIのキー情報 */
        interface OpenSocialApiKey {
            /** スキーム */
            String SCHEME = "scheme";
            /** ホスト */
            String HOST = "host";
            /** パス */
            String ENDPOINT = "endpoint";
        }
    }

    /**
     * メンテナンス情報クラス。
     */
    private static class MaintenanceInfo {
        /** フラグ 1:ON 0:OFF */
        private String flag;
        /** メッセージ */
        private String message;
    }

    /**
     * Holder for the social_api section; path stores the value of the endpoint key.
     */
    private static class OpenSocialInfo {
        private String scheme;
        private String host;
        private String path;
    }
}
