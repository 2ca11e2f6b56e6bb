/*
 * Hosts the sandbox login fragment in the base screen's fragment area, adding it once under its
 * class name as tag; the title comes from a string resource, and cancel and back both finish with
 * RESULT_CANCELED.
 */
package com.galratix.android.sdk.olgid.app.auth.sandbox;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.galratix.android.sdk.olgid.app.DmmOlgIdBaseFragmentActivity;
import com.galratix.android.sdk.olgid.app.auth.sandbox.fragment.DmmOlgIdSandboxLoginFragment;

/**
 * サンドボックスログイン画面.<br/>
 * The login fragment ends the screen with RESULT_OK; cancel and back give RESULT_CANCELED.
 */
public class DmmOlgIdSandboxLoginActivity extends DmmOlgIdBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation the fragment manager restores the fragment itself, so the tag lookup
        // keeps a second copy from being added.
        if (fragmentManager.findFragmentByTag(DmmOlgIdSandboxLoginFragment.class.getName()) == null) {
            fragmentManager.beginTransaction()
                    .add(getResourceId("dmm_olgid_sdk_fragment_base", "id"),
                            new DmmOlgIdSandboxLoginFragment(),
                            DmmOlgIdSandboxLoginFragment.class.getName())
                    .commit();
        }
    }

    @Override
    protected String getActivityTitle() {
        // The title resource is looked up by name at runtime through the base class.
        return getString(getResourceId("dmm_olgid_sdk_sandbox_login_activity_title", "string"));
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
        // Set before super so the default back handling finishes with this result.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}
