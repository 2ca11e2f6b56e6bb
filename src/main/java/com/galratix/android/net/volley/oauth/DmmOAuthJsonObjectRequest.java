/*
 * Volley JSON object request that also implements DmmOAuthRequest, so the signing stack can read
 * its form parameters; everything else is inherited.
 */
package com.galratix.android.net.volley.oauth;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * JSON request signed by {@link DmmOAuthStack}.
 */
public class DmmOAuthJsonObjectRequest extends JsonObjectRequest implements DmmOAuthRequest {

    public DmmOAuthJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * Public because the interface method is public; it returns the superclass's parameters
     * unchanged.
     */
    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        return super.getParams();
    }
}
