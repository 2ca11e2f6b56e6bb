/*
 * Unchecked exception thrown by the API classes, for example when the shared request queue is
 * missing; its constructors only pass a message and cause on to RuntimeException.
 */
package com.galratix.android.api.error;

public class DmmApiRuntimeException extends RuntimeException {

    public DmmApiRuntimeException() {
    }

    public DmmApiRuntimeException(String detailMessage) {
        super(detailMessage);
    }

    public DmmApiRuntimeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DmmApiRuntimeException(Throwable throwable) {
        super(throwable);
    }
}
