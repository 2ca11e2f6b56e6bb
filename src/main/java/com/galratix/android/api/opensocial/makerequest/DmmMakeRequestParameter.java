package com.galratix.android.api.opensocial.makerequest;

import com.galratix.android.api.opensocial.DmmParameterHelper;
import com.galratix.android.api.opensocial.error.DmmOpenSocialNotSupportMethodException;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameter for {@link DmmMakeRequest}
 *
 */
public class DmmMakeRequestParameter implements DmmParameterHelper {

    private Map<String, String> mPostData = new HashMap<String, String>();
    private String mSignaturePublicKey;
    private String mCallbackUrl;

    /**
     * Not supported by {@link DmmMakeRequest}; always throws.
     *
     * @throws com.galratix.android.api.opensocial.error.DmmOpenSocialNotSupportMethodException
     *        The myself class does not support.
     */
    @Override
    public Map<String, Object> getParameterMap() {
        throw new DmmOpenSocialNotSupportMethodException(
                "getParameterMap method is not supported in this class");
    }

    /**
     * Set post data for request.
     *
     * @param key
     *            The key string for post data
     * @param value
     *            The value string for post data
     * @return
     *         The my instance
     */
    public synchronized DmmMakeRequestParameter addPostData(
            final String key,
            final String value) {
        // Unlike DmmMakeRequest.addPostData, a null value is stored here. DmmMakeRequest then
        // drops that entry when the data is copied across.
        if (key != null) {
            mPostData.put(key, value);
        }
        return this;
    }

    /**
     * Set post data for request.
     *
     * @param param
     *            The parameter map for the post data. Only String, Number and Boolean values are used.
     * @return
     *         The my instance
     */
    public synchronized DmmMakeRequestParameter addPostData(
            final Map<String, Object> param) {

        if (param != null) {
            for (String key : param.keySet()) {
                Object obj = param.get(key);
                // Values of any other type, including null, are skipped without an error.
                if (obj instanceof String
                        || obj instanceof Number
                        || obj instanceof Boolean) {
                    addPostData(key, obj.toString());
                }
            }
        }
        return this;
    }

    /**
     * Clear post data for request.
     *
     * @return
     *         The my instance
     */
    public synchronized DmmMakeRequestParameter clearPostData() {
        mPostData.clear();
        return this;
    }

    /**
     * Gets post data for request.
     *
     * @return
     *         The copy of current parameter map for the post data
     */
    synchronized Map<String, String> getPostData() {
        // A copy is returned, so the caller can iterate it without holding this object's lock.
        return new HashMap<String, String>(mPostData);
    }

    /**
     * Set Open-Social application's public key for OAuth signature.
     *
     * @param key
     *            The key string for OAuth signature
     * @return
     *         The my instance
     */
    public DmmMakeRequestParameter setOAuthSignaturePublicKey(
            final String key) {
        mSignaturePublicKey = key;
        return this;
    }

    /**
     * Gets Open-Social application's public key for OAuth signature.
     *
     * @return
     *         The key string for OAuth signature
     */
    String getSignaturePublicKey() {
        return mSignaturePublicKey;
    }

    /**
     * Sets callback url.
     *
     * @param callbackUrl URL string
     * @return
     *         The my instance
     */
    public DmmMakeRequestParameter setCallbackUrl(String callbackUrl) {
        mCallbackUrl = callbackUrl;
        return this;
    }

    /**
     * Gets callback url.
     *
     * @return URL string
     */
    String getCallbackUrl() {
        return mCallbackUrl;
    }
}
