package com.galratix.android.sdk.olgid;

/**
 * indicates result of access token and session operations.
 * @see DmmOlgId#updateAccessToken(DmmOlgIdAccessTokenCallback)
 * @see DmmOlgId#extendAccessTokenExpiration(DmmOlgIdAccessTokenCallback)
 * @see DmmOlgId#publishInternalSession(DmmOlgIdAccessTokenCallback)
 */
public interface DmmOlgIdAccessTokenCallback {

    /**
     * Tells which of the three operations in the see list the callback reports on.
     */
    enum Kind {
        UPDATE_ACCESS_TOKEN,
        PUBLISH_INT_SESSION,
        EXTEND_ACCESS_TOKEN
    }

    /**
     * Says why an operation did not start. Of the callbacks here, only onFailure receives it.
     */
    enum ErrorKind {
        /** user is not logged in */
        REQUIRE_LOGIN,
        /** access token is expired */
        ACCESS_TOKEN_EXPIRED,
        /** access token does not need update yet */
        NO_NEED_UPDATE
    }

    /**
     * The operation finished, and kind tells which one it was.
     */
    void onSuccess(DmmOlgId sender, Kind kind);

    /**
     * call when the operation could not start.
     */
    void onFailure(DmmOlgId sender, Kind kind, ErrorKind errorKind);

    /**
     * call when the authentication api answered an error.
     */
    void onApiFailure(DmmOlgId sender, Kind kind, String errorCode, String errorMessage);
}
