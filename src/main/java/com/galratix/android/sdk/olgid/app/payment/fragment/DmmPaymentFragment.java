/*
 * Web view screen that loads a transaction URL and turns the page's close and error commands into
 * calls on the payment callback held by DmmOlgId. onCreateView reads the URL and payment ID from
 * the arguments before the base class builds the view, and getUrl hands that URL to the base
 * class. Both command handlers take and clear the callback under the singleton lock, report to it
 * and finish the hosting activity. A not-logged-in error instead gets one session re-issue and
 * reload before being reported.
 */
package com.galratix.android.sdk.olgid.app.payment.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.DmmOlgIdAccessTokenCallback;
import com.galratix.android.sdk.olgid.DmmPaymentCallback;
import com.galratix.android.sdk.olgid.R;
import com.galratix.android.sdk.olgid.app.fragment.DmmOlgIdBaseWebViewFragment;
import com.galratix.android.sdk.olgid.app.payment.DmmPaymentActivity;

import java.util.Map;

/**
 * 支払い画面.<br/>
 */
public class DmmPaymentFragment extends DmmOlgIdBaseWebViewFragment {
    /**
     * Returned by getUrl; null when the Transaction extra was absent.
     */
    private String mTransactionUrl;
    private String mPaymentId;

    /** エラーコードのキー. */
    private static final String ERROR_CODE_KEY = "error_code";

    /**
     * With a maximum of 1, the first NOT_LOGIN error moves the count from 0 to 1 and retries, and
     * a second NOT_LOGIN is reported to the callback.
     */
    private static final int LOGIN_RETRY_MAX = 1;
    private int loginRetryCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 支払いURLの取得.
        Bundle bundle = getArguments();
        // Relies on arguments having been set, as the activity does with its Intent extras.
        Object obj = bundle.get(DmmPaymentActivity.BundleKey.Transaction);
        if (obj != null) {
            mTransactionUrl = obj.toString();
        }
        obj = bundle.get(DmmPaymentActivity.BundleKey.Payment);
        if (obj != null) {
            mPaymentId = obj.toString();
        }
        // 親メソッド.
        return super.onCreateView(inflater, container, savedInstanceState);
    } // onCreateView

    @Override
    protected void onCloseCommand(String command, Map<String, Object> params) {
        // Because the callback is cleared before finish, the activity's onDestroy finds nothing
        // and does not add an onCancel after this onClose.
        DmmPaymentCallback callback;
        // コールバック解除.
        synchronized (DmmOlgId.getInstance()) {
            callback = DmmOlgId.getInstance().getPaymentCallback();
            DmmOlgId.getInstance().setPaymentCallback(null);
        }
        // コールバック.
        if (callback != null) {
            callback.onClose(mPaymentId);
        }
        // 終了.
        getActivity().finish();
    } // onCloseCommand

    @Override
    protected void onErrorCommand(String command, Map<String, Object> params) {
        // The callback is cleared before the retry decision, so during a retry the activity's
        // cancel paths find nothing; a successful retry hands it back before the page reloads.
        DmmPaymentCallback callback;
        // コールバック解除.
        synchronized (DmmOlgId.getInstance()) {
            callback = DmmOlgId.getInstance().getPaymentCallback();
            DmmOlgId.getInstance().setPaymentCallback(null);
        }
        // エラーコードの取り出し.数値でなければFATAL扱い.
        int errorCode = -1;
        // Missing params or a missing error_code key leave errorCode at -1, which goes to
        // valueOf(-1). A non-numeric value such as "abc" becomes FATAL directly, while "3" goes to
        // valueOf(3).
        DmmPaymentCallback.ErrorCode errorCodeValue = null;
        if (params != null && params.containsKey(ERROR_CODE_KEY)) {
            String errorCodeStr = params.get(ERROR_CODE_KEY).toString();
            try {
                errorCode = Integer.parseInt(errorCodeStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                errorCodeValue = DmmPaymentCallback.ErrorCode.FATAL;
            }
        }
        if (errorCodeValue == null) {
            errorCodeValue = DmmPaymentCallback.ErrorCode.valueOf(errorCode);
        }
        // ログインしていないのエラーかつ、ログインのリトライ回数が上限未満であれば、リトライする.
        if (errorCodeValue == DmmPaymentCallback.ErrorCode.NOT_LOGIN
                && loginRetryCount < LOGIN_RETRY_MAX) {
            // The count rises before the asynchronous re-issue, so a NOT_LOGIN that arrives while
            // the re-issue is pending is reported, not retried.
            loginRetryCount++;
            // セッションを再発行してから再読み込みする.
            DmmOlgId.getInstance().publishInternalSession(new DmmOlgIdAccessTokenCallback() {

                @Override
                public void onSuccess(DmmOlgId sender, Kind kind) {
                    setCookieAuthInfo();
                    // The view can be gone if the fragment was torn down while the session was
                    // being issued; the callback then gets NOT_LOGIN and the activity is finished.
                    View view = getView();
                    WebView webView = null;
                    if (view != null) {
                        webView = (WebView) view.findViewById(R.id.dmm_olgid_sdk_webview);
                    }
                    if (webView != null) {
                        // The callback is restored before loadUrl so that the reloaded page's
                        // close or error commands, and the activity's cancel paths, can find it
                        // again.
                        DmmOlgId.getInstance().setPaymentCallback(callback);
                        loadUrl(webView);
                    } else {
                        if (callback != null) {
                            callback.onError(mPaymentId, DmmPaymentCallback.ErrorCode.NOT_LOGIN);
                        }
                        // getActivity is checked here because the session reply can arrive after
                        // the fragment has been detached.
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                }

                @Override
                public void onFailure(DmmOlgId sender, Kind kind, ErrorKind error) {
                    // A failed re-issue is reported as the original NOT_LOGIN, not as the session
                    // error kind.
                    if (callback != null) {
                        callback.onError(mPaymentId, DmmPaymentCallback.ErrorCode.NOT_LOGIN);
                    }
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }

                @Override
                public void onApiFailure(DmmOlgId sender, Kind kind, String errorId, String message) {
                    if (callback != null) {
                        callback.onError(mPaymentId, DmmPaymentCallback.ErrorCode.NOT_LOGIN);
                    }
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
        } else {
            if (callback != null) {
                // Reached by any non-NOT_LOGIN code and by a NOT_LOGIN once the single retry is
                // used up.
                callback.onError(mPaymentId, errorCodeValue);
            }
            // 終了.
            getActivity().finish();
        }
    } // onErrorCommand

    @Override
    protected String getUrl() {
        return mTransactionUrl;
    } // getUrl

    @Override
    protected Map<String, Object> getPostData() {
        return null;
    } // getPostData

} // class
