package com.galratix.android.sdk.olgid.error;

/**
 * Thrown when the SDK is used before it is initialized.
 */
public class DmmOlgIdUninitializedException extends DmmOlgIdRuntimeException {

    /**
     * Only a message constructor exists here, with no cause.
     */
    public DmmOlgIdUninitializedException(String detailMessage) {
        super(detailMessage);
    }
}
