/*
 * Wraps a DmmOAuthJsonObjectRequest built from a DmmApiRequestCreatedHelper and turns its JSON
 * replies into instances of the helper's response class. The helper supplies the method, endpoint
 * and body. It is also stored as the request tag, which both listeners read back to find the
 * response class. The wrapped request is exposed by getRequest, and this class does not queue it
 * itself. Results go to the given Callback, or to a no-op one when null is passed.
 */
package com.galratix.android.api.mobile;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.galratix.android.net.volley.oauth.DmmOAuthJsonObjectRequest;

import org.json.JSONObject;

public class DmmApiRequest {

    public interface Callback {
        void onSuccess(DmmApiResponse response);

        void onVolleyError(VolleyError error);

        void onParserError(Throwable exception);
    }

    private DmmOAuthJsonObjectRequest mRequest = null;

    /**
     * No-op callback used in place of null, so the listeners never need a null check.
     */
    protected static final Callback EMPTY_CALLBACK
            = new Callback() {
        @Override
        public void onSuccess(DmmApiResponse response) {

        }

        @Override
        public void onVolleyError(VolleyError error) {

        }

        @Override
        public void onParserError(Throwable exception) {

        }
    };

    public DmmApiRequest(DmmApiRequestCreatedHelper helper, final Callback callback) {
        final Callback fCallback = callback == null ? EMPTY_CALLBACK : callback;

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response class comes from the tag rather than the constructor's helper; if
                // the tag is not a helper or getResponseClass returns null, no callback is made.
                Object tag = mRequest.getTag();
                DmmApiRequestCreatedHelper helper =
                        tag instanceof DmmApiRequestCreatedHelper
                                ? (DmmApiRequestCreatedHelper) tag : null;
                Class<? extends DmmApiResponse> clazz = helper != null
                        ? helper.getResponseClass() : null;

                if (clazz != null) {
                    try {
                        DmmApiResponse resp = DmmApiResponseParser
                                .parse(response, clazz);
                        fCallback.onSuccess(resp);
                    } catch (Exception e) {
                        fCallback.onParserError(e);
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // An error reply that still carries a body is parsed like a success body, so a
                // server error in the usual JSON shape arrives through onSuccess, where the
                // response's own code shows the outcome.
                NetworkResponse networkResponse = volleyError.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    Object tag = mRequest.getTag();
                    DmmApiRequestCreatedHelper helper =
                            tag instanceof DmmApiRequestCreatedHelper
                                    ? (DmmApiRequestCreatedHelper) tag : null;
                    Class<? extends DmmApiResponse> clazz = helper != null
                            ? helper.getResponseClass() : null;

                    // As in the success listener, nothing is reported when no response class can
                    // be found.
                    if (clazz != null) {
                        try {
                            String response =
                                    new String(networkResponse.data, "utf-8");
                            JSONObject json = new JSONObject(response);
                            DmmApiResponse resp =
                                    DmmApiResponseParser.parse(json, clazz);
                            fCallback.onSuccess(resp);
                        } catch (Exception e) {
                            // If the body cannot be decoded or parsed, the original Volley error
                            // is reported instead.
                            fCallback.onVolleyError(volleyError);
                        }
                    }
                } else {
                    fCallback.onVolleyError(volleyError);
                }
            }
        };
        mRequest = new DmmOAuthJsonObjectRequest(helper.getMethod(), helper.getEndpoint(),
                helper.getJson(), listener, errorListener);
        // Both listeners read mRequest only when a reply arrives, which is after this assignment,
        // and the tag set here is what they use.
        mRequest.setTag(helper);
    }

    public DmmOAuthJsonObjectRequest getRequest() {
        return mRequest;
    }

    /**
     * Applies to the request already built in the constructor and returns this for chaining.
     */
    public DmmApiRequest setRetryPolicy(RetryPolicy retryPolicy) {
        mRequest.setRetryPolicy(retryPolicy);
        return this;
    }
}
