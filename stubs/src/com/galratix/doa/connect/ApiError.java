/*
 * Stand-in for the sign-in library (com.galratix.doa): an error code and message of a failed call.
 */
package com.galratix.doa.connect;

public class ApiError {

    private final String mErrorCode;
    private final String mErrorMessage;

    public ApiError(String errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
