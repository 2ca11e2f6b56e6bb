/*
 * On first creation it shows the progress bar and starts the sign-in library's browser flow. The
 * browser's redirect URI comes back either as the data of a fresh launch intent or through
 * onNewIntent, and both paths hand it to the agent. The agent's callback then sets the activity
 * result and finishes. The FRAGMENT_TYPE extra picks registration or login for both the flow and
 * the title.
 */
package com.galratix.android.sdk.olgid.app.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.app.DmmOlgIdBaseFragmentActivity;
import com.galratix.doa.DOAAgent;
import com.galratix.doa.async.ApiCallBack;
import com.galratix.doa.connect.ApiError;
import com.galratix.doa.connect.entity.ApiResult;

/**
 * ログイン・会員登録画面.<br/>
 * Signs in (or registers) through the sign-in library in the browser. The browser comes back
 * through the redirect URL, which the manifest routes here; the screen then ends with RESULT_OK,
 * or with {@link DmmOlgId#RESULT_CODE_LOGIN_REGISTER_NG} and the extras {@code error_code} and
 * {@code error_message}. Cancel and back give RESULT_CANCELED.
 */
public class DmmOlgIdAuthFragmentActivity extends DmmOlgIdBaseFragmentActivity {

    /**
     * Intent extra key, prefixed with the class name; its value is FRAGMENT_TYPE_LOGIN or
     * FRAGMENT_TYPE_REGISTER.
     */
    public static final String FRAGMENT_TYPE = DmmOlgIdAuthFragmentActivity.class.getName() + "#FragmentType";
    public static final int FRAGMENT_TYPE_LOGIN = 1;
    public static final int FRAGMENT_TYPE_REGISTER = 2;

    private static final String RESULT_KEY_ERROR_CODE = "error_code";
    private static final String RESULT_KEY_ERROR_MESSAGE = "error_message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Redirect data is checked before anything else, so an instance launched by the redirect
        // handles it instead of starting another sign-in.
        if (getIntent().getData() != null) {
            handleRedirect(getIntent().getData());
        } else if (savedInstanceState == null) {
            getProgressBar().setVisibility(View.VISIBLE);
            // The flag is true only for FRAGMENT_TYPE_REGISTER; an absent extra means login.
            getAgent().startSignIn(this, getFragmentType() == FRAGMENT_TYPE_REGISTER);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers the redirect arriving at an instance that already exists; intents without data
        // are ignored.
        if (intent.getData() != null) {
            handleRedirect(intent.getData());
        }
    }

    private void handleRedirect(Uri uri) {
        getAgent().handleRedirect(uri, new ApiCallBack() {
            @Override
            public void onSuccess(ApiResult info) {
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onFailed(ApiResult info) {
                ApiError error = info.getError();
                Intent data = new Intent();
                data.putExtra(RESULT_KEY_ERROR_CODE, error.getErrorCode());
                data.putExtra(RESULT_KEY_ERROR_MESSAGE, error.getErrorMessage());
                setResult(DmmOlgId.RESULT_CODE_LOGIN_REGISTER_NG, data);
                finish();
            }
        });
    }

    private DOAAgent getAgent() {
        // The release auth agent made the agent when the SDK started.
        return DOAAgent.getInstance(this, null, null, null, null);
    }

    private int getFragmentType() {
        return getIntent().getIntExtra(FRAGMENT_TYPE, FRAGMENT_TYPE_LOGIN);
    }

    @Override
    protected String getActivityTitle() {
        return getString(getResourceId(getFragmentType() == FRAGMENT_TYPE_REGISTER
                ? "dmm_olgid_sdk_register_title" : "dmm_olgid_sdk_login_title", "string"));
    }

    @Override
    protected View.OnClickListener getCancelClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        };
    }

    @Override
    public void onBackPressed() {
        // The result is set before super, whose default back handling finishes the activity.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}
