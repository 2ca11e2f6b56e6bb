/*
 * Checks that sandbox start fails without a consumer key and succeeds with one. A fresh start is
 * signed out and has no token expiry date.
 */
package com.galratix.unity.olgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.error.DmmOlgIdInitializeException;
import com.unity3d.player.host.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SandboxStartTest {

    @Test
    public void startsInSandboxModeOnlyWithAConsumerKey() throws Exception {
        UnityHost host = new UnityHost(System.out);
        try {
            // The first line a host runs builds AndroidPlugin, with each "null" token passed as
            // null. The host unwraps the constructor's exception, so the catch below receives
            // DmmOlgIdInitializeException directly.
            host.run("Game app-1 null cs-1 null null null https://api-gamestore.example/game/callback prod sandbox");
            fail("started without a consumer key");
        } catch (DmmOlgIdInitializeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Consumer Key is not set"));
        }

        // The failed construction left the host's plugin null, so this line is again read as
        // constructor arguments.
        host.run(Sandbox.START);
        assertTrue(DmmOlgId.getInstance().isSandbox());
        assertEquals("ck-1", DmmOlgId.getInstance().getSettings().getConsumerKey());
        assertEquals(Boolean.FALSE, host.run("isLoggedIn"));
        assertNull(host.run("getAccessTokenExpirationDate"));
    }
}
