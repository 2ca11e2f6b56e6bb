/*
 * Sandbox login screen that inflates its layout and views by resource name, prefills the ID and
 * password when the saved-login flag is set, and on a button click sends a sandbox login request
 * through the shared OAuth request queue. The progress dialog doubles as the in-flight flag:
 * showProgressDialog reports whether one was already showing, and each callback path dismisses it
 * on the UI thread. A successful non-guest login stores credentials in the sandbox auth agent and
 * DmmAuthData, optionally saves the typed ID and password in private preferences, and finishes the
 * activity with RESULT_OK.
 */
package com.galratix.android.sdk.olgid.app.auth.sandbox.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.galratix.android.api.mobile.sandbox.connection.DmmSandboxApiRequest;
import com.galratix.android.api.mobile.sandbox.connection.DmmSandboxApiResponse;
import com.galratix.android.api.mobile.sandbox.login.DmmSandboxLoginRequestCreatedHelper;
import com.galratix.android.api.mobile.sandbox.login.DmmSandboxLoginResponse;
import com.galratix.android.auth.DmmAuthData;
import com.galratix.android.net.volley.oauth.DmmOAuthRequestQueue;
import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.auth.sandbox.DmmOlgIdSandboxAuthAgent;

import java.util.HashMap;
import java.util.Map;

public class DmmOlgIdSandboxLoginFragment extends Fragment {

  /**
   * Used for API errors, with the error code as the first argument and the message as the second,
   * shown on two lines.
   */
  private static final String ERROR_MESSAGE_FORMAT = "エラーコード：%d\n%s";
  /**
   * Sandbox grade value treated as a provisional member, whose login is refused.
   */
  private static final String GRADE_GUEST = "1";

  private TextView mAnnounce;
  private EditText mUserId;
  private EditText mPassword;
  private CheckBox mIsSaveLoginInfo;

  private ProgressDialog mProgressDialog;

  private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // A dialog that is already showing means a request is in flight, so repeated taps are
      // ignored until a callback dismisses it.
      if (!showProgressDialog()) {
        // 入力キーボード非表示
        final InputMethodManager inputMethodMgr =
                (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodMgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        final String userId = mUserId.getText().toString();
        final String password = mPassword.getText().toString();
        final boolean isSaveLoginInfo = mIsSaveLoginInfo.isChecked();

        // The application ID from the DmmOlgId singleton is sent along with the typed ID and
        // password.
        final String appId = DmmOlgId.getInstance().getApplicationID();

        RequestQueue queue = DmmOAuthRequestQueue.getInstance();

        DmmSandboxLoginRequestCreatedHelper helper = new DmmSandboxLoginRequestCreatedHelper(userId, password, appId);
        DmmSandboxApiRequest sandboxApiRequest = new DmmSandboxApiRequest(helper, new DmmSandboxApiRequest.Callback() {
          @Override
          public void onSuccess(DmmSandboxApiResponse dmmSandboxApiResponse) {
            // A success response whose type is not DmmSandboxLoginResponse does nothing beyond
            // dismissing the dialog below.
            if (dmmSandboxApiResponse.isSuccess()) {
              if (dmmSandboxApiResponse instanceof DmmSandboxLoginResponse) {
                final DmmSandboxLoginResponse loginResponse = (DmmSandboxLoginResponse) dmmSandboxApiResponse;
                // 仮会員グレードの場合、ログイン処理を中断させる
                if (isGuestSandboxUser(loginResponse.getGrade())) {
                  final Activity activity = getActivity();
                  if (activity != null) {
                    Toast.makeText(activity,
                            getActivity().getResources().getIdentifier("dmm_olgid_sdk_sandbox_login_grade_error", "string",
                                    getActivity().getPackageName()), Toast.LENGTH_LONG).show();
                  }
                } else {
                  // サンドボックスユーザIDは取っておく
                  DmmOlgIdSandboxAuthAgent agent = DmmOlgIdSandboxAuthAgent.getInstance(null);
                  agent.saveUserId(userId);
                  // Credential
                  agent.saveUniqueId(loginResponse.getUniqueId());
                  agent.saveSecureId(loginResponse.getSecureId());
                  DmmAuthData.createInstance(loginResponse.getUniqueId(), loginResponse.getSecureId());
                  // ログイン情報はもし保存しているなら、保存しておく
                  saveLoginInfo(isSaveLoginInfo, userId, password);

                  // ログイン成功なので結果を返して終了
                  final Activity activity = getActivity();
                  if (activity != null) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                  }
                }
              }
            } else {
              // APIエラー
              final DmmSandboxApiResponse.Error error = dmmSandboxApiResponse.getError();
              // Example: code 401 with message "bad" shows "エラーコード：401" with "bad" on the next
              // line, in red, and the screen stays open.
              final String message = String.format(ERROR_MESSAGE_FORMAT, error.getErrorCode(), error.getErrorMessage());
              mAnnounce.setText(message);
              mAnnounce.setTextColor(Color.RED);
            }

            // Runs on every onSuccess path, guest and API error included, so the next tap can send
            // again.
            final Activity activity = getActivity();
            if (activity != null) {
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  dismissProgressDialog();
                }
              });
            }
          }

          @Override
          public void onVolleyError(VolleyError volleyError) {
            volleyError.printStackTrace();
            // Connection failures and unparseable responses each show their own toast; the dialog
            // is dismissed only while the fragment still has an activity.
            final Activity activity = getActivity();
            if (activity != null) {
              Toast.makeText(activity,
                      getActivity().getResources().getIdentifier("dmm_olgid_sdk_sandbox_login_connection_failed", "string",
                              getActivity().getPackageName()),
                      Toast.LENGTH_LONG).show();
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  dismissProgressDialog();
                }
              });
            }
          }

          @Override
          public void onParserError(Throwable throwable) {
            throwable.printStackTrace();
            final Activity activity = getActivity();
            if (activity != null) {
              Toast.makeText(activity,
                      getActivity().getResources().getIdentifier("dmm_olgid_sdk_sandbox_login_parse_failed", "string",
                              getActivity().getPackageName()),
                      Toast.LENGTH_LONG).show();
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  dismissProgressDialog();
                }
              });
            }
          }
        }
        );
        // The request is only queued here; all outcome handling happens in the callbacks above.
        queue.add(sandboxApiRequest.getRequest());
      }
    }
  };

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Resources are looked up by name in the host activity's package, so these names must exist in
    // the app that includes this fragment.
    final View v = inflater.inflate(getActivity().getResources().getIdentifier("dmm_olgid_sdk_fragment_sandbox_login", "layout",
            getActivity().getPackageName()), container, false);

    // ログインボタン
    final View button = v.findViewById(getActivity().getResources().getIdentifier("dmm_olgid_sdk_sandbox_login_button", "id",
            getActivity().getPackageName()));
    // アナウンス
    mAnnounce = (TextView) v.findViewById(getActivity().getResources().getIdentifier("dmm_olgid_sdk_sandbox_login_announce", "id",
            getActivity().getPackageName()));
    // ユーザ名
    mUserId = (EditText) v.findViewById(getActivity().getResources().getIdentifier("dmm_olgid_sdk_sandbox_login_id", "id",
            getActivity().getPackageName()));
    // パスワード
    mPassword = (EditText) v.findViewById(getActivity().getResources().getIdentifier("dmm_olgid_sdk_sandbox_login_password", "id",
            getActivity().getPackageName()));
    //  ID/パス 保存チェックボックス
    mIsSaveLoginInfo = (CheckBox) v.findViewById(getActivity().getResources().getIdentifier("dmm_olgid_sdk_sandbox_login_checkbox_save_id",
            "id", getActivity().getPackageName()));

    // Fields are prefilled only when the saved flag is true; getLoginInfo turns missing values
    // into empty strings.
    final boolean isChecked = isSavedLoginInfo();
    mIsSaveLoginInfo.setChecked(isChecked);
    if (isChecked) {
      final Map<String, String> loginInfo = getLoginInfo();
      String id = loginInfo.get(Preference.Key.USER_ID);
      if (id == null) {
        // こない前提
        id = "";
      }
      String password = loginInfo.get(Preference.Key.PASSWORD);
      if (password == null) {
        // こない前提
        password = "";
      }
      mUserId.setText(id);
      mPassword.setText(password);
    }

    button.setOnClickListener(mOnClickListener);

    return v;
  }

  /**
   * Creates the dialog lazily and shows it if it is hidden. Returns the showing state from before
   * the call, so false means this call started a new request cycle; touching outside does not
   * cancel the dialog.
   */
  private synchronized boolean showProgressDialog() {
    if (mProgressDialog == null) {
      mProgressDialog = new ProgressDialog(getActivity());
      mProgressDialog.setMessage(
              getString(getActivity().getResources().getIdentifier("dmm_olgid_sdk_sandbox_login_connecting", "string",
                      getActivity().getPackageName())));
      mProgressDialog.setCanceledOnTouchOutside(false);
    }
    boolean ret = mProgressDialog.isShowing();
    if (!ret) {
      mProgressDialog.show();
    }
    return ret;
  }

  /**
   * Clearing the reference makes the next showProgressDialog build a fresh dialog for the current
   * activity.
   */
  private synchronized void dismissProgressDialog() {
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }
    mProgressDialog = null;
  }

  private boolean isSavedLoginInfo() {
    boolean ret = false;
    Activity activity = getActivity();
    if (activity != null) {
      SharedPreferences pref = activity.getSharedPreferences(Preference.NAME, Context.MODE_PRIVATE);
      ret = pref.getBoolean(Preference.Key.IS_SAVE_LOGIN_INFO, false);
    }
    return ret;
  }

  @SuppressLint("CommitPrefEdits")
  private void saveLoginInfo(boolean isSaveLoginInfo, String id, String password) {
    final Activity activity = getActivity();
    if (activity != null) {

      SharedPreferences pref = activity.getSharedPreferences(Preference.NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();
      editor.putBoolean(Preference.Key.IS_SAVE_LOGIN_INFO, isSaveLoginInfo);
      if (isSaveLoginInfo) {
        editor.putString(Preference.Key.USER_ID, id);
        editor.putString(Preference.Key.PASSWORD, password);
      }
      editor.commit();
    }

  }

  @NonNull
  private Map<String, String> getLoginInfo() {
    Map<String, String> result = new HashMap<>(2);
    Activity activity = getActivity();
    if (activity != null) {
      SharedPreferences pref = activity.getSharedPreferences(Preference.NAME, Context.MODE_PRIVATE);
      result.put(Preference.Key.USER_ID, pref.getString(Preference.Key.USER_ID, ""));
      result.put(Preference.Key.PASSWORD, pref.getString(Preference.Key.PASSWORD, ""));
    }
    return result;
  }

  /**
   * A null grade does not count as a guest.
   */
  private static boolean isGuestSandboxUser(String grade) {
    return GRADE_GUEST.equals(grade);
  }

  private interface Preference {

    /**
     * The preferences file name is built from this class's fully qualified name, so moving or
     * renaming the class points to a new, empty file.
     */
    String NAME = DmmOlgIdSandboxLoginFragment.class.getName() + ".pref";

    interface Key {

      String IS_SAVE_LOGIN_INFO = "is_save_login_info";
      String USER_ID = "login_user_id";
      String PASSWORD = "login_password";
    }
  }
}
