/*
 * Volley string request that also implements DmmOAuthRequest, so its form parameters can be read
 * for signing; the constructor only passes its arguments through.
 */
package com.galratix.android.net.volley.oauth;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * String request signed by {@link DmmOAuthStack}.
 */
public class DmmOAuthStringRequest extends StringRequest implements DmmOAuthRequest {

    public DmmOAuthStringRequest(int method, String url, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    /**
     * Public to meet the interface; it returns the superclass's parameters.
     */
    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        return super.getParams();
    }
}
