/*
 * Runtime exception for the open-social layer that tags each instance with a Kind, so a handler
 * can branch on getKind instead of parsing the message.
 */
package com.galratix.android.api.opensocial.error;

import com.galratix.android.api.error.DmmApiRuntimeException;

public class DmmOpenSocialRuntimeException extends DmmApiRuntimeException {

    /**
     * Set by every constructor and never changed afterwards; it is null only if the caller passes
     * null.
     */
    private Kind mKind;

    public DmmOpenSocialRuntimeException(Kind kind) {
        super();
        mKind = kind;
    }

    public DmmOpenSocialRuntimeException(String detailMessage, Kind kind) {
        super(detailMessage);
        mKind = kind;
    }

    public DmmOpenSocialRuntimeException(Throwable throwable, Kind kind) {
        super(throwable);
        mKind = kind;
    }

    public DmmOpenSocialRuntimeException(String detailMessage, Throwable throwable, Kind kind) {
        super(detailMessage, throwable);
        mKind = kind;
    }

    public Kind getKind() {
        return mKind;
    }

    /**
     * Uninitialized is used when the request queue or endpoint is missing, Interrupted when
     * waiting for the request mutex is interrupted.
     */
    public enum Kind {
        Uninitialized,
        Interrupted,
        Unknown
    }

}
