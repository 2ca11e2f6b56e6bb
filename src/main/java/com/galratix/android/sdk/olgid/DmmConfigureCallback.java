package com.galratix.android.sdk.olgid;

/**
 * indicates result of {@link DmmOlgId#configure(DmmConfigureCallback)}.
 * <pre>
 * {@link DmmOlgId#configure(DmmConfigureCallback)} returns result by callback which implements this interface.
 * </pre>
 */
public interface DmmConfigureCallback {

    /**
     * call when http status is OK and result is valid.
     * @param olgId instance of {@link DmmOlgId}
     * @param result result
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
     * call when user canceled login or regist olgid operation
     * @param olgId instance of {@link DmmOlgId}
     */
    public void onCancel(DmmOlgId olgId);
}
