package com.galratix.android.sdk.olgid.net.volley;

import com.android.volley.DefaultRetryPolicy;

/**
 * Retry policy of the SDK's API requests: a longer timeout, and no retry, so a POST is never sent
 * twice.
 */
public class DmmOlgIdRetryPolicy extends DefaultRetryPolicy {

    /**
     * This is 30 000 ms for the single attempt.
     */
    private static final int TIMEOUT_MS = 30 * 1000;

    public DmmOlgIdRetryPolicy() {
        // A retry count of 0 means exactly one attempt, so the backoff multiplier never takes
        // effect.
        super(TIMEOUT_MS, 0, DEFAULT_BACKOFF_MULT);
    }
}
