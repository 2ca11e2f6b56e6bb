package com.galratix.android.api.opensocial;

import java.util.Map;

/**
 * {@link DmmOpenSocialApi#addParameter(DmmParameterHelper)} に指定されたオブジェクトから、
 * APIに渡すパラメータを {@link Map} で返す。
 */
public interface DmmParameterHelper {

    /**
     * The returned entries are passed to the API as parameters.
     */
    Map<String, Object> getParameterMap();

}
