/*
 * Stand-in for the sign-in library (com.galratix.doa): the result handed to an ApiCallBack.
 */
package com.galratix.doa.connect.entity;

import com.galratix.doa.connect.ApiError;

public class ApiResult {

    private ApiError mError;

    public ApiResult() {
    }

    public ApiResult(ApiError error) {
        mError = error;
    }

    public ApiError getError() {
        return mError;
    }
}
