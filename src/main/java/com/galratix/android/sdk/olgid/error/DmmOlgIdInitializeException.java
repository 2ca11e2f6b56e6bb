package com.galratix.android.sdk.olgid.error;

/**
 * Thrown when the SDK settings or the manifest do not allow it to start.
 */
public class DmmOlgIdInitializeException extends DmmOlgIdRuntimeException {

    /**
     * The message starts with the setting that failed, e.g. "Consumer Key is not set", which the
     * tests check.
     */
    public DmmOlgIdInitializeException(String detailMessage) {
        super(detailMessage);
    }

    public DmmOlgIdInitializeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
