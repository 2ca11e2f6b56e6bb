package com.galratix.android.sdk.olgid;

/**
 * indicates result of {@link DmmOlgId#getOlgId(DmmGetOlgIdCallback, String)}.
 */
public interface DmmGetOlgIdCallback {

    /**
     * call when the olgid is checked by the validation callback.
     * @param olgId instance of {@link DmmOlgId}
     * @param result result, {@link DmmOlgIdResult#getOlgId()} is the olgid
     */
    public void onSuccess(DmmOlgId olgId, DmmOlgIdResult result);

    /**
     * call when result is NG. you can get kind of error by {@link DmmOlgIdResult#getErrorKind()}
     * @param olgId instance of {@link DmmOlgId}
     * @param progress progress when error occurred
     * @param result result
     */
    public void onFailure(DmmOlgId olgId, DmmGetOlgIdProgress progress, DmmOlgIdResult result);

    /**
     * call when user canceled the operation
     * @param olgId instance of {@link DmmOlgId}
     */
    public void onCancel(DmmOlgId olgId);
}
