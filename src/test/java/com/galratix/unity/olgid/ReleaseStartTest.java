/*
 * Checks that a release start throws DmmOlgIdInitializeException when no activity receives the
 * redirect scheme. It then checks that the scheme the manifest routes starts the plug-in in
 * neither sandbox nor emulator mode, with the access token counted as expired.
 */
package com.galratix.unity.olgid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.error.DmmOlgIdInitializeException;
import com.unity3d.player.host.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReleaseStartTest {

    @Test
    public void startsInReleaseModeWhenTheManifestRoutesTheRedirectUrl() throws Exception {
        UnityHost host = new UnityHost(System.out);
        try {
            host.run("Game app-1 ck-1 cs-1 client-1 secret-1 otherscheme://auth https://api-gamestore.example/game/callback prod release");
            fail("started with a redirect URL that no activity receives");
        } catch (DmmOlgIdInitializeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("DmmOlgIdAuthFragmentActivity is not defined correctly"));
        }
        // The same host is used after the failure; this start line differs only in the redirect
        // scheme.
        host.run("Game app-1 ck-1 cs-1 client-1 secret-1 jpcoprilarogameskanpani://auth https://api-gamestore.example/game/callback prod release");
        assertFalse(DmmOlgId.getInstance().isSandbox());
        assertFalse(DmmOlgId.getInstance().isEmulator());
        assertTrue(DmmOlgId.getInstance().isAccessTokenExpired());
    }
}
