/*
 * Shares one Semaphore with a single permit across the process, so callers holding it run one at a
 * time.
 */
package com.galratix.android.concurrent;

import java.util.concurrent.Semaphore;

public class DmmApiMutex extends Semaphore {

    private static final DmmApiMutex sInstance = new DmmApiMutex();

    private DmmApiMutex() {
        super(1);
    }

    public static DmmApiMutex getInstance() {
        return sInstance;
    }

}
