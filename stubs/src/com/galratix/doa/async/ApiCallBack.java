/*
 * Stand-in for the sign-in library (com.galratix.doa): the callback its API calls answer through.
 */
package com.galratix.doa.async;

import com.galratix.doa.connect.entity.ApiResult;

public interface ApiCallBack {

    void onSuccess(ApiResult info);

    void onFailed(ApiResult info);
}
