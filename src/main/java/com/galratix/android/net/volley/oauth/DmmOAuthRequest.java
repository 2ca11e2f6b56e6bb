package com.galratix.android.net.volley.oauth;

import com.android.volley.AuthFailureError;

import java.util.Map;

/**
 * A Volley request that {@link DmmOAuthStack} signs with OAuth. The form parameters it returns are
 * part of the signature.
 */
public interface DmmOAuthRequest {

    /**
     * This is public here, so implementers must widen Volley's protected getParams.
     */
    Map<String, String> getParams() throws AuthFailureError;
}
