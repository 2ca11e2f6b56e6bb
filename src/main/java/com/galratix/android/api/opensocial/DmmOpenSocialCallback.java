/*
 * Receives the outcome of an api call: onSuccess or onFailure get the response, and onCancel gets
 * only the api because no response exists.
 */
package com.galratix.android.api.opensocial;

public interface DmmOpenSocialCallback {
    void onSuccess(DmmOpenSocialApi pApi, DmmOpenSocialResponse pResponse);

    void onFailure(DmmOpenSocialApi pApi, DmmOpenSocialResponse pResponse);

    void onCancel(DmmOpenSocialApi pApi);
}
