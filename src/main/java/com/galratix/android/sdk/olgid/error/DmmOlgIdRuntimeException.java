/*
 * Base unchecked exception, extended by the SDK's initialize and uninitialized exceptions,
 * carrying a message and an optional cause.
 */
package com.galratix.android.sdk.olgid.error;

/**
 * Unchecked exception of the SDK.
 */
public class DmmOlgIdRuntimeException extends RuntimeException {

    public DmmOlgIdRuntimeException(String detailMessage) {
        super(detailMessage);
    }

    public DmmOlgIdRuntimeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
