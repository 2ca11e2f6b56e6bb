/*
 * Hosts the payment web view and reports a cancelled payment to the payment callback held by the
 * shared DmmOlgId instance. On each resume it reads the payment ID from the launching Intent's
 * extras. It then adds a DmmPaymentFragment with those same extras, unless a fragment with that
 * tag is already present. The cancel button, the back key and onDestroy each read and clear the
 * callback under a lock on the singleton. So the first of them to run calls onCancel, and the
 * later ones find null. If the Intent or its extras are missing, the screen finishes at once.
 */
package com.galratix.android.sdk.olgid.app.payment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.DmmPaymentCallback;
import com.galratix.android.sdk.olgid.app.DmmOlgIdBaseFragmentActivity;
import com.galratix.android.sdk.olgid.app.payment.fragment.DmmPaymentFragment;

/**
 * Payment webview <code>Activity</code>.<br/>
 */
public class DmmPaymentActivity extends DmmOlgIdBaseFragmentActivity {
    /**
     * Intent extra key.<br/>
     */
    public interface BundleKey {
        /** Callback instance. */
        String Callback = DmmPaymentActivity.class.getName() + "#Callback";
        /** 支払いURL */
        String Transaction = DmmPaymentActivity.class.getName() + "#Transaction";
        /** paymentID */
        String Payment = DmmPaymentActivity.class.getName() + "#Payment";
    } // interface

    /**
     * Payment ID passed to onCancel; it stays null when the extras lack the Payment key, and the
     * callback then receives null.
     */
    private String mPaymentId;

    @Override
    protected void onResume() {
        super.onResume();
        // 情報の取得.
        Intent intent = getIntent();
        // Intentの参照がnullのときは画面を続行できない
        if (intent == null) {
            finish();
        } else {
            Bundle bundle = intent.getExtras();
            // Bundleの参照がnullのときは画面を続行できない
            if (bundle == null) {
                finish();
            } else {
                // Read as Object and turned into a String with toString, so an extra of any type
                // is accepted.
                Object obj = bundle.get(BundleKey.Payment);
                if (obj != null) {
                    mPaymentId = obj.toString();
                }
                // 支払い画面表示.
                showPaymentWebViewFragment();
            }
        }
    } // onResume

    @Override
    protected View.OnClickListener getCancelClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading and clearing happen in one block synchronized on the singleton, as in
                // the fragment's command handlers, so two paths cannot both take the same
                // callback.
                DmmPaymentCallback callback;
                // コールバック解除.
                synchronized (DmmOlgId.getInstance()) {
                    callback = DmmOlgId.getInstance().getPaymentCallback();
                    DmmOlgId.getInstance().setPaymentCallback(null);
                }
                // コールバック.
                if (callback != null) {
                    callback.onCancel(mPaymentId);
                }
                // 画面終了.
                finish();
            }
        };
    } // getCancelClickListener

    @Override
    protected String getActivityTitle() {
        // The title string is looked up by resource name at run time; if no resource has that
        // name, getIdentifier returns 0 and getString throws Resources.NotFoundException.
        return getResources().getString(
                getResources()
                        .getIdentifier("dmm_olgid_sdk_activity_title_payment_confirm", "string", getPackageName()));
    }

    @Override
    public void onBackPressed() {
        // Clearing the callback here means the onDestroy that follows finds null, so onCancel is
        // sent only once for a back press.
        super.onBackPressed();
        DmmPaymentCallback callback;
        // コールバック解除.
        synchronized (DmmOlgId.getInstance()) {
            callback = DmmOlgId.getInstance().getPaymentCallback();
            DmmOlgId.getInstance().setPaymentCallback(null);
        }
        // コールバック.
        if (callback != null) {
            callback.onCancel(mPaymentId);
        }
    } // onBackPressed

    @Override
    protected void onDestroy() {
        DmmPaymentCallback callback;
        // コールバック解除.
        synchronized (DmmOlgId.getInstance()) {
            callback = DmmOlgId.getInstance().getPaymentCallback();
            DmmOlgId.getInstance().setPaymentCallback(null);
        }
        // コールバック.
        if (callback != null) {
            callback.onCancel(mPaymentId);
        }
        // The callback is reported before super.onDestroy, while the activity is still in a usable
        // state.
        super.onDestroy();
    } // onDestroy

    /**
     * 支払い画面を表示.<br/>
     */
    private void showPaymentWebViewFragment() {
        // A new fragment is built on every resume but added only when none carries the tag, so a
        // fragment added on an earlier resume or restored after re-creation stays in place.
        DmmPaymentFragment fragment = new DmmPaymentFragment();
        fragment.setParent(this);
        // The fragment gets all the Intent extras and reads the transaction URL and payment ID
        // from them itself.
        fragment.setArguments(getIntent().getExtras());
        // DmmPaymentFragmentの表示.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // すでに表示済みならば何もしない.
        Fragment prevFragment = fragmentManager.findFragmentByTag(DmmPaymentFragment.class.getName());
        if (prevFragment == null) {
            // The container view ID is also looked up by name rather than through R.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // DmmPaymentFragment を領域に追加して表示.
            fragmentTransaction.add(
                    getResources().getIdentifier("dmm_olgid_sdk_fragment_base", "id", getPackageName()),
                    fragment,
                    DmmPaymentFragment.class.getName());
            fragmentTransaction.show(fragment);
            fragmentTransaction.commit();
        }
    } // showPaymentWebViewFragment
} // class
