package com.galratix.android.sdk.olgid.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Base of the SDK screens: a title bar with a progress indicator and a cancel button above the
 * fragment area {@code dmm_olgid_sdk_fragment_base}.
 */
public abstract class DmmOlgIdBaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resources are looked up by name in the app's package. An unknown name gives 0, which
        // fails here.
        setContentView(getResourceId("dmm_olgid_sdk_activity_fragment_base", "layout"));

        TextView title = (TextView) findViewById(getResourceId("dmm_olgid_sdk_fragment_activity_title", "id"));
        title.setText(getActivityTitle());
        // This runs inside super.onCreate, so subclasses build their title and cancel listener
        // before their own onCreate body runs.
        findViewById(getResourceId("dmm_olgid_sdk_fragment_activity_cancel", "id"))
                .setOnClickListener(getCancelClickListener());
    }

    /**
     * The progress indicator of the title bar, hidden until a screen shows it.
     */
    public ProgressBar getProgressBar() {
        // The view is looked up on every call, and it is null before setContentView has run.
        return (ProgressBar) findViewById(getResourceId("dmm_olgid_sdk_title_progress", "id"));
    }

    protected int getResourceId(String name, String type) {
        // Returns 0 when no resource with that name and type exists.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    /**
     * @return text of the title bar
     */
    protected abstract String getActivityTitle();

    /**
     * @return what the cancel button of the title bar does
     */
    protected abstract View.OnClickListener getCancelClickListener();
}
