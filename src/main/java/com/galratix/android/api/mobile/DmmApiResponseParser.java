/*
 * Turns a mobile API JSON reply into an instance of a chosen DmmApiResponse subclass. decode
 * copies the optional code, error_no and error_message values, plus the top-level entries of the
 * result object, into a JsonResponse holder. parse then passes those four values to the class's
 * (String, Map, Integer, String) constructor by reflection.
 */
package com.galratix.android.api.mobile;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DmmApiResponseParser {

    public interface ResultJsonKeys {
        String CODE = "code";
        String ERROR_NO = "error_no";
        String ERROR_MESSAGE = "error_message";
        String RESULT = "result";
    }

    public static DmmApiResponse parse(JSONObject json, Class<? extends DmmApiResponse> clazz)
            throws
            NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, JSONException {
        JsonResponse response = decode(json);
        DmmApiResponse ret = null;
        // getDeclaredConstructor throws NoSuchMethodException when the class lacks this exact
        // signature, so such a subclass fails here and the caller receives the exception.
        Constructor<? extends DmmApiResponse> constructor =
                        clazz.getDeclaredConstructor(String.class, Map.class, Integer.class, String.class);

        if(constructor != null) {
            // The int from getErrorNo is boxed into the Integer parameter; a missing error_no
            // arrives as 0, and a missing code, message or result arrives as null.
            ret = constructor.newInstance(response.getCode(), response.getResult(), response.getErrorNo(), response.getErrorMessage());
        }

        return ret;
    }

    private static JsonResponse decode(final JSONObject json) throws JSONException {
        JsonResponse ret = new JsonResponse();

        // Every key is optional; getInt throws JSONException when error_no is not numeric, and
        // getJSONObject does so when result is not an object, and parse passes these on.
        if(json.has(ResultJsonKeys.CODE)) {
            ret.setCode(json.getString(ResultJsonKeys.CODE));
        }

        if(json.has(ResultJsonKeys.ERROR_NO)) {
            ret.setErrorNo(json.getInt(ResultJsonKeys.ERROR_NO));
        }

        if(json.has(ResultJsonKeys.ERROR_MESSAGE)) {
            ret.setErrorMessage(json.getString(ResultJsonKeys.ERROR_MESSAGE));
        }

        // Only the top level of result is copied; nested values stay as JSONObject or JSONArray
        // instances inside the map.
        if (json.has(ResultJsonKeys.RESULT)) {
            JSONObject result = json.getJSONObject(ResultJsonKeys.RESULT);
            Map<String, Object> resultMap = new HashMap<>();

            Iterator<String> iterator = result.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if(result.has(key)) {
                    resultMap.put(key, result.get(key));
                }
            }
            ret.setResult(resultMap);
        }
        return ret;
    }

    private static class JsonResponse {
        private String code;
        private int errorNo;
        private String errorMessage;
        private Map<String, Object> result;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public Map<String, Object> getResult() {
            return result;
        }

        public void setResult(Map<String, Object> result) {
            this.result = result;
        }

        public int getErrorNo() {
            return errorNo;
        }

        public void setErrorNo(int errorNo) {
            this.errorNo = errorNo;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }
}
