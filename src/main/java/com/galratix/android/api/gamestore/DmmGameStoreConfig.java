/*
 * Fetches the game-store configuration with a GET through the shared OAuth request queue and hands
 * a parsed Response to a one-shot Callback. The constructor flags choose the query parameters
 * added to the endpoint URL. setCallback must be called before connectAsync for any result to be
 * reported. The success, error and cancel paths each take and clear the callback under the
 * instance lock, so at most one of onSuccess, onFailure or onCancel fires for each callback set.
 * Requests are tagged with this object's hash code so cancel can remove them from the queue.
 */
package com.galratix.android.api.gamestore;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.galratix.android.api.error.DmmApiRuntimeException;
import com.galratix.android.net.volley.oauth.DmmOAuthRequestQueue;
import com.galratix.android.util.Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DmmGameStoreConfig {

    /**
     * Query-string parameter names, and below them their values, used only by buildEndpoint.
     */
    private interface Keys {
        String Environment = "environment";
        String Device = "device";
    }

    private interface Values {
        String Sandbox = "sandbox";
        String Emulator = "emulator";
    }

    private static final String Endpoint =
            "https://api-gamestore.example/mobile/config.env";

    private boolean mSandbox;
    private boolean mEmulator;

    private Callback mCallback;

    public interface Callback {
        void onSuccess(DmmGameStoreConfig caller, Response data);

        void onFailure(DmmGameStoreConfig caller, VolleyError error);

        void onCancel(DmmGameStoreConfig caller);
    }

    public DmmGameStoreConfig(boolean sandbox, boolean emulator) {
        mSandbox = sandbox;
        mEmulator = emulator;
    }

    public synchronized DmmGameStoreConfig setCallback(Callback callback) {
        mCallback = callback;

        return this;
    }

    /**
     * Throws DmmApiRuntimeException if the shared queue has not been created; otherwise it returns
     * at once and the outcome arrives later through the callback.
     */
    public void connectAsync() {
        RequestQueue queue = DmmOAuthRequestQueue.getInstance();
        if (queue == null) {
            throw new DmmApiRuntimeException("Uninitialized Request Queue");
        }

        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.GET, this.buildEndpoint(),
                        null, new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject data) {
                        Callback c = null;
                        // Taking and clearing the callback under the lock means a response
                        // arriving after cancel, or a second delivery, finds null and does
                        // nothing.
                        synchronized (DmmGameStoreConfig.this) {
                            c = mCallback;
                            mCallback = null;
                        }
                        if (c != null) {
                            try {
                                Response res = new Response(data);
                                c.onSuccess(DmmGameStoreConfig.this, res);
                            } catch (JSONException e) {
                                c.onFailure(DmmGameStoreConfig.this, null);
                                e.printStackTrace();
                            }
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Callback c = null;
                        synchronized (DmmGameStoreConfig.this) {
                            c = mCallback;
                            mCallback = null;
                        }
                        if (c != null) {
                            c.onFailure(DmmGameStoreConfig.this,
                                    volleyError);
                        }
                    }
                });

        // The hash-code tag ties the queued request to this instance so cancel can find it with
        // cancelAll.
        request.setTag(this.hashCode());

        queue.add(request);
    }

    /**
     * Removes this instance's requests from the queue, then calls onCancel only if a callback was
     * still pending; if a response was already delivered, the callback is gone and nothing more is
     * reported.
     */
    public void cancel() {
        RequestQueue queue = DmmOAuthRequestQueue.getInstance();
        if (queue == null) {
            throw new DmmApiRuntimeException("Uninitialized Request Queue");
        }
        queue.cancelAll(this.hashCode());

        Callback c = null;
        synchronized (this) {
            c = mCallback;
            mCallback = null;
        }
        if (c != null) {
            c.onCancel(this);
        }
    }

    /**
     * Example: sandbox and emulator both true give Endpoint +
     * "?environment=sandbox&device=emulator"; only emulator gives "?device=emulator"; neither
     * gives the bare Endpoint with no '?'.
     */
    private String buildEndpoint() {
        String result = null;

        if (mSandbox || mEmulator) {
            StringBuilder builder = new StringBuilder();
            builder.append(Endpoint).append('?');

            if (mSandbox) {
                builder.append(Keys.Environment).append('=')
                        .append(Values.Sandbox);
                if (mEmulator) {
                    builder.append('&');
                }
            }

            if (mEmulator) {
                builder.append(Keys.Device).append('=')
                        .append(Values.Emulator);
            }

            result = builder.toString();
        } else {
            result = Endpoint;
        }

        return result;
    }

    /**
     * Parsed configuration body: the whole JSON as a map, plus three URLs read from its nested
     * "endpoint" object.
     */
    public static class Response {

        interface JsonKey {
            String Endpoint =
                    "endpoint";
            String GetConfig =
                    "get_config";
            String CheckUser =
                    "check_user";
            String UpdateSecurityToken =
                    "update_security_token";
        }

        Map<String, Object> mResponse;

        private String mConfigGetEndpoint;
        private String mUserCheckEndpoint;
        private String mUserStEndpoint;

        private Response(JSONObject response) throws JSONException {
            mResponse = Util.convertJsonToMap(response);

            this.parse();
        }

        /**
         * Reads get_config, check_user and update_security_token from the nested endpoint map,
         * turning each value into a string with toString; if "endpoint" is missing or not an
         * object, all three stay null.
         */
        private void parse() {
            if (mResponse != null) {
                Object c = mResponse.get(Response.JsonKey.Endpoint);
                if (c instanceof Map<?, ?>) {
                    Map<String, Object> endpoint = (Map<String, Object>) c;

                    c = endpoint.get(Response.JsonKey.GetConfig);
                    if (c != null) {
                        mConfigGetEndpoint = c.toString();
                    }
                    c = endpoint.get(Response.JsonKey.CheckUser);
                    if (c != null) {
                        mUserCheckEndpoint = c.toString();
                    }
                    c = endpoint.get(Response.JsonKey.UpdateSecurityToken);
                    if (c != null) {
                        mUserStEndpoint = c.toString();
                    }

                    // All or nothing: if any of the three URLs is missing, all three are cleared,
                    // so the getters return either a complete set or only nulls.
                    if (mConfigGetEndpoint == null
                            || mUserCheckEndpoint == null
                            || mUserStEndpoint == null) {
                        mConfigGetEndpoint = null;
                        mUserCheckEndpoint = null;
                        mUserStEndpoint = null;
                    }
                }
            }
        }

        public String getConfigGetEndpoint() {
            return mConfigGetEndpoint;
        }

        public String getUserCheckEndpoint() {
            return mUserCheckEndpoint;
        }

        public String getUserStEndpoint() {
            return mUserStEndpoint;
        }
    }
}
