/*
 * Unchecked exception that holds only a detail message and adds no state of its own.
 */
package com.galratix.android.api.opensocial.error;

public class DmmOpenSocialNotSupportMethodException extends RuntimeException {
    public DmmOpenSocialNotSupportMethodException(String detailMessage) {
        super(detailMessage);
    }
}
