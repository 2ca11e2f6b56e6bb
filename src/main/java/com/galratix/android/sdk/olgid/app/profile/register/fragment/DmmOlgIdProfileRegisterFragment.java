/*
 * Web-view screen for profile registration: it loads the endpoint's profile URL with GET and maps
 * the page's close and error commands to the activity result before finishing the host activity.
 */
package com.galratix.android.sdk.olgid.app.profile.register.fragment;

import android.app.Activity;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.app.fragment.DmmOlgIdBaseWebViewFragment;
import com.galratix.android.sdk.olgid.net.DmmOlgIdEndpoint;

import java.util.Map;

/**
 * プロフィール登録画面.<br/>
 * The page's close command ends the screen with RESULT_OK, its error command with
 * {@link DmmOlgId#RESULT_CODE_REGISTER_PROFILE_NG}.
 */
public class DmmOlgIdProfileRegisterFragment extends DmmOlgIdBaseWebViewFragment {

    @Override
    protected String getUrl() {
        DmmOlgIdEndpoint endpoint = DmmOlgIdEndpoint.getInstance();
        // Null when no endpoint instance exists.
        return endpoint != null ? endpoint.getRegisterProfileURL() : null;
    }

    @Override
    protected Map<String, Object> getPostData() {
        // Null selects a plain GET load in the base class.
        return null;
    }

    @Override
    protected void onCloseCommand(String command, Map<String, Object> params) {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    protected void onErrorCommand(String command, Map<String, Object> params) {
        // The command parameters are not passed on; only the result code is set.
        getActivity().setResult(DmmOlgId.RESULT_CODE_REGISTER_PROFILE_NG);
        getActivity().finish();
    }
}
