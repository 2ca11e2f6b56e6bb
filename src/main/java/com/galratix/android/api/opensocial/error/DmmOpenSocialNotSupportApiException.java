/*
 * Unchecked exception that holds only a detail message and adds no state of its own.
 */
package com.galratix.android.api.opensocial.error;

public class DmmOpenSocialNotSupportApiException extends RuntimeException {
    public DmmOpenSocialNotSupportApiException(String detailMessage) {
        super(detailMessage);
    }
}
