/*
 * Inflates a WebView with JavaScript on, writes the session ids into cookies, then loads or posts
 * to the subclass's URL. A WebViewClient watches navigation: URLs of the command scheme are kept
 * out of the WebView and dispatched by host to the subclass, and page start and finish toggle the
 * parent activity's progress bar. Subclasses supply the URL, optional form data and the two
 * command handlers.
 */
package com.galratix.android.sdk.olgid.app.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galratix.android.auth.DmmAuthData;
import com.galratix.android.sdk.olgid.R;
import com.galratix.android.sdk.olgid.app.DmmOlgIdBaseFragmentActivity;
import com.galratix.android.sdk.olgid.net.cookie.DmmOlgIdCookieUtil;
import com.galratix.android.sdk.olgid.net.cookie.DmmOlgIdCookieUtilHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows a platform page in a WebView with the session ids in cookies. The page tells its outcome by
 * navigating to a command URL, {@code dmmolgidsdk://COMMAND?key=value...}: the command
 * {@code close} goes to {@link #onCloseCommand}, {@code error} to {@link #onErrorCommand}, with the
 * query as parameters.
 */
public abstract class DmmOlgIdBaseWebViewFragment extends Fragment {

    public static final String COMMAND_SCHEME = "dmmolgidsdk";
    public static final String COMMAND_CLOSE = "close";
    public static final String COMMAND_ERROR = "error";

    /**
     * Set only through setParent and used only for the progress bar, which stays untouched when
     * this is null or not a DmmOlgIdBaseFragmentActivity.
     */
    private Activity mParent;

    public void setParent(Activity parent) {
        mParent = parent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is resolved by name in the host app's package.
        View view = inflater.inflate(getActivity().getResources().getIdentifier(
                "dmm_olgid_sdk_fragment_webview", "layout", getActivity().getPackageName()), container, false);
        WebView webView = (WebView) view.findViewById(R.id.dmm_olgid_sdk_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new CommandWebViewClient());
        // Cookies are written before loading so the first request already carries them.
        setCookieAuthInfo();
        loadUrl(webView);
        return view;
    }

    /**
     * Puts the session's unique id and secure id in cookies.
     */
    protected void setCookieAuthInfo() {
        DmmAuthData authData = DmmAuthData.getInstance();
        // With no auth data no cookies are written and the page loads without them.
        if (authData == null) {
            return;
        }
        DmmOlgIdCookieUtilHelper.setCookie(getActivity(), DmmOlgIdCookieUtil.INT_SESSION_NAME, authData.getUniqueId());
        DmmOlgIdCookieUtilHelper.setCookieSecure(getActivity(), DmmOlgIdCookieUtil.SECURE_ID_NAME, authData.getSecureId());
    }

    /**
     * Loads {@link #getUrl()}, posting {@link #getPostData()} when there is any.
     */
    protected void loadUrl(WebView webView) {
        Map<String, Object> postData = getPostData();
        if (postData == null) {
            webView.loadUrl(getUrl());
            return;
        }
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : postData.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Keys and values are form-encoded in the map's iteration order; for example
                // {"name": "a b", "n": 1} can give name=a+b&n=1, and a null value becomes the text
                // null.
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            webView.postUrl(getUrl(), body.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Not reached in practice, since UTF-8 is a charset every Java platform must support.
            throw new IllegalStateException(e);
        }
    }

    private void showProgress(boolean show) {
        if (mParent instanceof DmmOlgIdBaseFragmentActivity) {
            ((DmmOlgIdBaseFragmentActivity) mParent).getProgressBar().setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * @return the page to show
     */
    protected abstract String getUrl();

    /**
     * @return form data to post to the page, or null to load it with GET
     */
    protected abstract Map<String, Object> getPostData();

    protected abstract void onCloseCommand(String command, Map<String, Object> params);

    protected abstract void onErrorCommand(String command, Map<String, Object> params);

    private class CommandWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (!COMMAND_SCHEME.equals(uri.getScheme())) {
                // Any other scheme returns false, so the WebView loads the URL itself.
                return false;
            }
            String command = uri.getHost();
            Map<String, Object> params = new HashMap<String, Object>();
            for (String key : uri.getQueryParameterNames()) {
                params.put(key, uri.getQueryParameter(key));
            }
            if (COMMAND_CLOSE.equals(command)) {
                onCloseCommand(command, params);
            } else if (COMMAND_ERROR.equals(command)) {
                onErrorCommand(command, params);
            }
            // Command URLs are always consumed, including unknown commands, which are dropped
            // without a handler call.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showProgress(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            showProgress(false);
        }
    }
}
