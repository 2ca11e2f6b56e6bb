/*
 * Base for per-command request descriptions: subclasses give the command name, parameters, HTTP
 * method and response class, and getJson builds the body that DmmApiRequest sends to the endpoint
 * passed to the constructor.
 */
package com.galratix.android.api.mobile;

import com.galratix.android.api.mobile.sandbox.connection.DmmSandboxApiResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DmmApiRequestCreatedHelper {

    public abstract String getCommand();

    public abstract Map<String, String> getParameter();

    public Map<String, String> getPostParameter() {
        return null;
    }

    public abstract int getMethod();

    public abstract Class<? extends DmmApiResponse> getResponseClass();

    public Class<? extends DmmSandboxApiResponse> getSandboxResponseClass() {
        return null;
    }

    protected String mEndpoint = null;


    public DmmApiRequestCreatedHelper(String endpoint) {
        mEndpoint = endpoint;
    }

    /**
     * Example: command "x" with parameter a=1 gives {"command":"x","params":{"a":"1"}}. The params
     * key is left out when getParameter returns null, and any JSONException makes the whole result
     * null.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("command", getCommand());

            final JSONObject params = new JSONObject();

            Map<String, String> parameter = getParameter();
            if (parameter != null) {
                for (Map.Entry<String, String> entry : parameter.entrySet()) {
                    params.put(entry.getKey(), entry.getValue());
                }
                json.put("params", params);
            }

        } catch (JSONException e) {
            json = null;
            e.printStackTrace();
        }
        return json;
    }

    public String getEndpoint() {
        return mEndpoint;
    }
}
