/*
 * Host example: the Robolectric run that UnityHost.main starts for the calls files it is given.
 */
package com.unity3d.player.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostRun {

    static final String CALLS_PROPERTY = "host.calls";

    @Test
    public void run() throws Exception {
        new UnityHost(System.out).runFile(System.getProperty(CALLS_PROPERTY));
    }
}
