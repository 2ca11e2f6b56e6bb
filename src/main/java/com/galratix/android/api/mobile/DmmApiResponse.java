/*
 * Result of a mobile API call as built by DmmApiResponseParser. Subclasses must keep the
 * four-argument constructor, which the parser finds by reflection.
 */
package com.galratix.android.api.mobile;

import java.util.Map;

public class DmmApiResponse {

    protected String mResultCode;
    protected Map<String, Object> mResultJson;

    protected int mErrorNo;
    protected String mErrorMessage;

    protected DmmApiResponse(String resultCode, Map<String, Object> resultJson, Integer errorNo, String errorMessage) {
        mResultCode = resultCode;
        mResultJson = resultJson;
        mErrorNo = errorNo;
        mErrorMessage = errorMessage;
    }

    public boolean isSuccess() {
        // Success only when the code equals "ok", ignoring case; a missing code counts as failure.
        return mResultCode != null && mResultCode.equalsIgnoreCase("ok");
    }

    public String getResultCode() {
        return mResultCode;
    }

    public Map<String, Object> getResultJson() {
        return mResultJson;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getErrorNo() {
        return mErrorNo;
    }
}
