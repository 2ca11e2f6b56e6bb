/*
 * Checks the user's state through the user/check API on each resume. Depending on the reply, it
 * shows the profile registration web view fragment or an error dialog that ends the screen with a
 * result. checkUser shows the progress bar, builds the request with the unique ID, clears the
 * stored OAuth token and queues the request. mUserCheckCallback hides the progress bar and routes
 * the outcome. Every error path funnels through the showUserCheckErrorDialog and
 * showNetworkErrorDialog overloads, which build a title, a body, a result key and either an int
 * code or a Throwable for UserCheckErrorAlertFragment. Dismissing that dialog sets
 * RESULT_CODE_REGISTER_PROFILE_NG with the key and its value as an extra, then finishes. Cancel
 * and back give RESULT_CANCELED.
 */
package com.galratix.android.sdk.olgid.app.profile.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.galratix.android.api.mobile.DmmApiRequest;
import com.galratix.android.api.mobile.DmmApiResponse;
import com.galratix.android.api.mobile.DmmMobileApiEndpoint;
import com.galratix.android.api.mobile.user.check.DmmUserCheckRequestCreatedHelper;
import com.galratix.android.api.mobile.user.check.DmmUserCheckResponse;
import com.galratix.android.net.volley.oauth.DmmOAuthRequestQueue;
import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.app.DmmOlgIdBaseFragmentActivity;
import com.galratix.android.sdk.olgid.app.profile.register.fragment.DmmOlgIdProfileRegisterFragment;
import com.galratix.android.sdk.olgid.net.volley.DmmOlgIdRetryPolicy;

/**
 * Profile Register webview <code>Activity</code>.<br/>
 */
public class DmmOlgIdProfileRegisterWebViewActivity extends DmmOlgIdBaseFragmentActivity {

    @Override
    protected View.OnClickListener getCancelClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish so the caller sees RESULT_CANCELED.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        };
    } // getCancelClickListener

    @Override
    protected String getActivityTitle() {
        // The title is resolved by resource name at run time, as elsewhere in this screen.
        return getResources().getString(
                getResources().getIdentifier("dmm_olgid_sdk_activity_title_register_profile", "string", getPackageName()));
    }

    /**
     * プロフィール登録画面を表示.<br/>
     */
    private void showProfileRegisterFragment() {

        // The registration fragment gets no arguments, unlike the payment fragment.
        DmmOlgIdProfileRegisterFragment fragment = new DmmOlgIdProfileRegisterFragment();
        fragment.setParent(DmmOlgIdProfileRegisterWebViewActivity.this);
        fragment.setArguments(null);
        // DmmOlgIdProfileRegisterFragmentの表示.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // すでに表示済みならば何もしない.
        Fragment prevFragment = fragmentManager.findFragmentByTag(DmmOlgIdProfileRegisterFragment.class.getName());
        // Resumes that each receive error 2000 do not stack copies, because a fragment already
        // tagged with this name is left alone.
        if (prevFragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // DmmOlgIdProfileRegisterFragment を領域に追加して表示.
            fragmentTransaction.add(
                    getResources().getIdentifier("dmm_olgid_sdk_fragment_base", "id", getPackageName()),
                    fragment,
                    DmmOlgIdProfileRegisterFragment.class.getName());
            fragmentTransaction.show(fragment);
            // The check's reply may come after the state is saved; a resume checks again anyway.
            fragmentTransaction.commitAllowingStateLoss();
        }
    } // showProfileRegisterFragment



    /**
     * <code>user/check</code> API クライアント.<br/>
     */
    private DmmApiRequest.Callback mUserCheckCallback = new DmmApiRequest.Callback() {

        /**
         * 通信処理がすべて終了してからに {@code Activity} に通信の成功、失敗をコールバックします。 <br/>
         *
         * @param data API response data.
         */
        @Override
        public void onSuccess(DmmApiResponse data) {

            // プログレス非表示.
            getProgressBar().setVisibility(View.GONE);

            // Any reply that is not a DmmUserCheckResponse, including null, goes to the "unknown"
            // dialog with code 0.
            DmmUserCheckResponse response = (data instanceof DmmUserCheckResponse)
                    ? (DmmUserCheckResponse) data : null;
            if (response != null) {

                int errorNo = response.getErrorNo();

                // A successful check leads only to the already-registered dialog, with key
                // "already_register" and code 0, and never to the registration page.
                if (response.isSuccess()) {
                    // 既に登録済み.
                    // 「既に登録済です。」エラー表示.
                    showUserCheckErrorDialog(getResources().getIdentifier("dmm_olgid_sdk_already_register_profile", "string", getPackageName()));
                } else {
                    // Only 2000 opens the registration page. For example, 2001 shows the
                    // user-check title with body "2001 : " plus the text, and on dismissal puts
                    // 2001 under key "user_check".
                    switch (errorNo) {
                        case 1000:
                            // 「アプリケーション情報が取得できません」エラー表示.
                            showUserCheckErrorDialog(getResources()
                                            .getIdentifier("dmm_olgid_sdk_cannot_get_application_info", "string", getPackageName()),
                                    errorNo);
                            break;

                        // This is the only path that opens the registration web view.
                        case 2000: // 未アクティベートユーザです
                            // オリジナル情報登録画面WebView表示.
                            showProfileRegisterFragment();
                            break;

                        case 2001: // 無効なユーザです.
                            // 「ブラックステータスユーザー」エラー表示.
                            showUserCheckErrorDialog(getResources()
                                            .getIdentifier("dmm_olgid_sdk_black_status_user", "string", getPackageName()),
                                    errorNo);
                            break;

                        case 2002: // 退会済みユーザです.
                            // 「退会済ユーザー」エラー表示.
                            showUserCheckErrorDialog(getResources()
                                            .getIdentifier("dmm_olgid_sdk_withdrawed_user", "string", getPackageName()),
                                    errorNo);
                            break;

                        // Any other number, such as 3000, lands here and is still reported under
                        // key "user_check" with that number.
                        default:
                            // 論理エラー.
                            showUserCheckErrorDialog(getResources()
                                            .getIdentifier("dmm_olgid_sdk_user_check_fatal_error", "string", getPackageName()),
                                    errorNo);
                            break;
                    }
                }

            } else {
                // 論理型エラー表示.
                String errorTitle = getString(getResources()
                        .getIdentifier("dmm_olgid_sdk_logical_error_title", "string", getPackageName()));
                String errorBody = getString(getResources()
                        .getIdentifier("dmm_olgid_sdk_user_check_fatal_error", "string", getPackageName()));
                // No resource ID is involved here, so the title and body are passed as strings
                // with key "unknown" and code 0.
                showUserCheckErrorDialog(errorTitle, errorBody, "unknown", 0);
            }
        } // onSuccess

        @Override
        public void onVolleyError(VolleyError error) {

            // プログレス非表示.
            getProgressBar().setVisibility(View.GONE);

            // networkResponse is null when Volley got no HTTP reply at all; that case gets the
            // same dialog as a 2xx reply.
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null) {
                // Integer division picks the status class: for 404, 404/100 is 4, so the status
                // dialog shows "404 : " plus the text and stores 404 under "http_status". A 2xx
                // reply with an error stores the VolleyError under "network".
                if ((networkResponse.statusCode / 100) != 2) {
                    // エラー発生時のステータスコードが2xx以外の場合.
                    // ネットワークエラー(ステータスコード)表示.
                    showNetworkErrorDialogWithHttpStatus(
                            getResources()
                                    .getIdentifier("dmm_olgid_sdk_network_status_error", "string", getPackageName()),
                            networkResponse.statusCode);
                } else {
                    // ネットワークエラー表示.
                    showNetworkErrorDialog(
                            getResources()
                                    .getIdentifier("dmm_olgid_sdk_network_error_body", "string", getPackageName()),
                            error);
                }

            } else {
                // ネットワークエラー表示.
                showNetworkErrorDialog(
                        getResources()
                                .getIdentifier("dmm_olgid_sdk_network_error_body", "string", getPackageName()),
                        error);
            }

        } // onVolleyError

        @Override
        public void onParserError(Throwable cause) {
            // プログレス非表示.
            getProgressBar().setVisibility(View.GONE);
            String errorTitle = getString(getResources()
                    .getIdentifier("dmm_olgid_sdk_logical_error_title", "string", getPackageName()));
            String errorBody = getString(getResources()
                    .getIdentifier("dmm_olgid_sdk_user_check_fatal_error", "string", getPackageName()));

            // Parser failures put the cause Throwable under key "fatal_error".
            showUserCheckErrorDialog(errorTitle, errorBody, "fatal_error", cause);
        } // onParserError

    }; // mUserCheckCallback

    /**
     * ローカルエラーダイアログの表示(エラーコードを付与する場合).<br/>
     *
     * @param title   タイトルメッセージ
     * @param body    ボディメッセージ
     * @param tag     結果のIntentに格納するためのキー
     * @param content エラーコード
     */
    private void showUserCheckErrorDialog(final String title, final String body, final String tag, final int content) {

        // Fragment操作はUIスレッドで処理します。
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                FragmentManager fragmentManager = getSupportFragmentManager();
                // Tagged with the class name, which onResume looks for to skip a new check while a
                // dialog exists.
                UserCheckErrorAlertFragment fragment = new UserCheckErrorAlertFragment();
                // Fields are set straight on the instance; the fragment saves them with its state
                // for a re-created dialog.
                fragment.mTitle = title;
                fragment.mBody = body;
                fragment.mKey = tag;
                fragment.mCode = content;
                // The check's reply may come after the state is saved: the dialog then shows when
                // the screen is back.
                fragmentManager.beginTransaction().add(fragment, fragment.getClass().getName())
                        .commitAllowingStateLoss();
            } // run
        });
    }

    /**
     * ローカルエラーダイアログの表示(詳細エラーを付与する場合).<br/>
     *
     * @param title   タイトルメッセージ
     * @param body    ボディメッセージ
     * @param tag     結果のIntentに格納するためのキー
     * @param content 詳細エラー内容
     */
    private void showUserCheckErrorDialog(final String title, final String body, final String tag, final Throwable content) {

        // Fragment操作はUIスレッドで処理します。
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                FragmentManager fragmentManager = getSupportFragmentManager();
                UserCheckErrorAlertFragment fragment = new UserCheckErrorAlertFragment();
                fragment.mTitle = title;
                fragment.mBody = body;
                fragment.mKey = tag;
                // mCode stays 0 here, and because mError is set, onDismiss puts the Throwable, not
                // the code, into the result.
                fragment.mError = content;
                // The check's reply may come after the state is saved: the dialog then shows when
                // the screen is back.
                fragmentManager.beginTransaction().add(fragment, fragment.getClass().getName())
                        .commitAllowingStateLoss();
            } // run
        });
    } // showUserCheckErrorDialog

    /**
     * ネットワークエラーダイアログの表示.<br/>
     *
     * @param body    ボディメッセージ
     * @param content Throwableエラー情報
     */
    private void showNetworkErrorDialog(String body, Throwable content) {
        String title = getString(getResources()
                .getIdentifier("dmm_olgid_sdk_network_error_title", "string", getPackageName()));
        // Every Throwable network error is stored under key "network".
        showUserCheckErrorDialog(title, body, "network", content);
    } // showNetworkErrorDialog

    /**
     * ネットワークエラーダイアログの表示(詳細エラーを付与する場合).<br/>
     *
     * @param body       ボディメッセージ
     * @param statusCode エラーコード
     */
    private void showNetworkErrorDialog(String body, int statusCode) {
        String title = getString(getResources()
                .getIdentifier("dmm_olgid_sdk_network_error_title", "string", getPackageName()));
        // Status-code network errors are stored under key "http_status" with the status as an int.
        showUserCheckErrorDialog(title, body, "http_status", statusCode);
    } // showNetworkErrorDialog

    /**
     * ネットワークエラーダイアログの表示(詳細エラーを付与する場合).<br/>
     *
     * @param statusCode エラーコード
     * @param resId      ボディのResourceID
     */
    private void showNetworkErrorDialogWithHttpStatus(@StringRes int resId, int statusCode) {
        // Builds a body such as "503 : " followed by the resource text.
        String msg = Integer.toString(statusCode) + " : " + getString(resId);
        showNetworkErrorDialog(msg, statusCode);
    } // showNetworkErrorDialogWithHttpStatus

    /**
     * ネットワークエラーダイアログの表示(詳細エラーを付与する場合).<br/>
     *
     * @param resId  ボディのResourceID
     * @param cause  エラー原因
     */
    private void showNetworkErrorDialog(@StringRes int resId, Throwable cause) {
        // Resolves the resource to text before delegating to the String overload.
        showNetworkErrorDialog(getString(resId), cause);
    } // showNetworkErrorDialog

    /**
     * ユーザーチェックエラーダイアログの表示(詳細エラーを付与する場合).<br/>
     *
     * @param content エラー内容
     * @param errorNo エラーコード
     */
    private void showUserCheckErrorDialog(String content, int errorNo) {
        // User-check errors share one title and key "user_check"; the body already carries the
        // number.
        String title = getString(getResources()
                .getIdentifier("dmm_olgid_sdk_user_check_error_title", "string", getPackageName()));
        showUserCheckErrorDialog(title, content, "user_check", errorNo);
    } // showUserCheckErrorDialog

    /**
     * ユーザーチェックエラーダイアログの表示(詳細エラーを付与する場合).<br/>
     *
     * @param resId   ボディのResourceID
     * @param errorNo エラーコード
     */
    private void showUserCheckErrorDialog(@StringRes int resId, int errorNo) {
        // Prefixes the number, giving for example "2002 : " followed by the text.
        String msg = Integer.toString(errorNo) + " : " + getString(resId);
        showUserCheckErrorDialog(msg, errorNo);
    } // showUserCheckErrorDialog

    /**
     * ユーザーチェックエラーダイアログの表示.<br/>
     *
     * @param resId ボディのResourceID
     */
    private void showUserCheckErrorDialog(@StringRes int resId) {
        String title = getString(getResources()
                .getIdentifier("dmm_olgid_sdk_user_check_error_title", "string", getPackageName()));
        final String content = getString(resId);
        // Stores key "already_register" with 0, so onDismiss puts the int 0 under that key.
        showUserCheckErrorDialog(title, content, "already_register", 0);
    } // showUserCheckErrorDialog

    /**
     * ユーザーの状態をチェックする.<br/>
     */
    private void checkUser(){
        // SDKインスタンスの取得.
        DmmOlgId dmmOlgId = DmmOlgId.getInstance();

        // プログレス表示.
        getProgressBar().setVisibility(View.VISIBLE);

        // request helper の作成
        DmmUserCheckRequestCreatedHelper helper
                = new DmmUserCheckRequestCreatedHelper(
                DmmMobileApiEndpoint.getInstance().getUserCheckEndpoint(),
                dmmOlgId.isEmulator()
        );
        // ユニークIDの設定.
        helper.setUniqueID(dmmOlgId.getUniqueID());

        // Only one user check runs per resume; every resume without an open error dialog starts a
        // new request.
        DmmApiRequest request = new DmmApiRequest(helper, mUserCheckCallback);
        // リトライポリシーの設定.
        request.setRetryPolicy(new DmmOlgIdRetryPolicy());
        // oauth2のトークンを破棄
        DmmOAuthRequestQueue.clearOAuthToken();
        // リクエストを発行.
        DmmOAuthRequestQueue.getInstance().add(request.getRequest());
    } // checkUser

    /**
     * checkUser runs on every resume unless an error dialog is open, whose close ends the screen, so
     * coming back to the screen repeats the check but not its dialogs.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // An existing dialog means a check already ended in error and will finish the screen on
        // dismissal, so no new request is sent.
        if (getSupportFragmentManager().findFragmentByTag(UserCheckErrorAlertFragment.class.getName()) == null) {
            checkUser();
        }
    }

    /**
     * 戻るボタン.<br/>
     */
    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * エラーメッセージ表示ダイアログフラグメント.<br/>
     */
    public static class UserCheckErrorAlertFragment extends DialogFragment {
        /** エラーメッセージ */
        private String mBody;
        /** ダイアログタイトル */
        private String mTitle;
        /** エラーキー */
        private String mKey;
        /** stacktrace */
        private Throwable mError;
        /** エラーコード */
        private int mCode;

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("title", mTitle);
            outState.putString("body", mBody);
            outState.putString("key", mKey);
            // Throwable is Serializable, so the error can go into the Bundle directly.
            outState.putSerializable("error", mError);
            outState.putInt("code", mCode);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A re-created dialog is a new instance whose fields are empty, so they are read back
            // from the saved state. On first creation the fields set by the activity are used.
            if (savedInstanceState != null) {
                // 再生成されたダイアログは保存した内容を使う.
                mTitle = savedInstanceState.getString("title");
                mBody = savedInstanceState.getString("body");
                mKey = savedInstanceState.getString("key");
                mError = (Throwable) savedInstanceState.getSerializable("error");
                mCode = savedInstanceState.getInt("code");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The button has no listener, so pressing it only dismisses; onDismiss sets the result
            // and finishes.
            builder.setTitle(mTitle)
                    .setMessage(mBody)
                    .setPositiveButton(
                            getActivity().getResources().getIdentifier("dmm_olgid_sdk_close", "string",
                                    getActivity().getPackageName()),
                            null);
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // The activity is captured now because getActivity can return null once the fragment
            // is detached, before the delayed task runs.
            final FragmentActivity activity = getActivity();
            // The result and finish run 100 ms after dismissal, posted to a Handler on the current
            // thread's looper.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Any Throwable thrown while setting the result or finishing, for example when
                    // the captured activity is null, is ignored.
                    try {
                        Intent intent = new Intent();
                        // The Throwable takes precedence; otherwise the int code goes in, for
                        // example "user_check" with 2001.
                        if (mError != null) {
                            intent.putExtra(mKey, mError);
                        } else {
                            intent.putExtra(mKey, mCode);
                        }
                        // Every dialog ends the screen with this result code, whatever error led
                        // to it.
                        activity.setResult(DmmOlgId.RESULT_CODE_REGISTER_PROFILE_NG, intent);
                        activity.finish();
                    } catch (Throwable ignored) {
                        // なにもしない.
                    }
                }
            }, 100);

        } // onDismiss
    } // class
} // class
