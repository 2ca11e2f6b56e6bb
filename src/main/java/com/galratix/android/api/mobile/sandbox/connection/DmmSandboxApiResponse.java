package com.galratix.android.api.mobile.sandbox.connection;

import com.galratix.android.util.Util;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.json.JSONObject;

/**
 * Response of the sandbox API: {"result": "ok", "data": {...}} on success,
 * {"result": "ng", "error": {"code": 101, "message": "..."}} on error. Subclasses read "data" and
 * must declare a constructor taking the result map, which {@link #parse} looks up by reflection.
 */
public class DmmSandboxApiResponse {

    public interface JsonKey {
        String RESULT = "result";
        String DATA = "data";
        String ERROR = "error";
        String CODE = "code";
        String MESSAGE = "message";
    }

    protected Map<String, Object> mResultJson;
    private Error mError;

    public DmmSandboxApiResponse(Map<String, Object> resultJson) {
        mResultJson = resultJson;
        Object error = resultJson != null ? resultJson.get(JsonKey.ERROR) : null;
        if (error instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) error;
            Object code = map.get(JsonKey.CODE);
            Object message = map.get(JsonKey.MESSAGE);
            // A code that is missing or not a number becomes 0, and a missing message stays null.
            // An error value that is not an object, or a null map, leaves mError null.
            mError = new Error(code instanceof Number ? ((Number) code).intValue() : 0,
                    message != null ? message.toString() : null);
        }
    }

    /**
     * The result "ok" is compared ignoring case, and a missing result counts as a failure.
     */
    public boolean isSuccess() {
        Object result = mResultJson != null ? mResultJson.get(JsonKey.RESULT) : null;
        return result != null && "ok".equalsIgnoreCase(result.toString());
    }

    /**
     * Null when the response carries no error.
     */
    public Error getError() {
        return mError;
    }

    public Map<String, Object> getResultJson() {
        return mResultJson;
    }

    /**
     * Any failure, such as a missing constructor, is thrown to the caller.
     */
    public static DmmSandboxApiResponse parse(JSONObject json, Class<? extends DmmSandboxApiResponse> clazz)
            throws Exception {
        // Only a constructor declared on clazz itself with exactly one Map parameter is found, not
        // an inherited one. It must also be accessible from here, because setAccessible is not
        // called.
        Constructor<? extends DmmSandboxApiResponse> constructor = clazz.getDeclaredConstructor(Map.class);
        // An exception thrown inside the subclass constructor reaches the caller wrapped in an
        // InvocationTargetException.
        return constructor.newInstance(Util.convertJsonToMap(json));
    }

    public static class Error {
        private final int mErrorCode;
        private final String mErrorMessage;

        public Error(int errorCode, String errorMessage) {
            mErrorCode = errorCode;
            mErrorMessage = errorMessage;
        }

        public int getErrorCode() {
            return mErrorCode;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }
    }
}
