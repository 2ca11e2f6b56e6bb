/*
 * Stand-in for the sign-in library (com.galratix.doa): its error codes.
 */
package com.galratix.doa.common;

public enum ApiErrorEnum {
    /** The refresh token is gone or expired: the user has to sign in again. */
    E210012("リフレッシュトークンの有効期限が切れています。再度ログインしてください。");

    private final String mMessage;

    ApiErrorEnum(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
