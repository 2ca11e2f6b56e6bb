/*
 * Runs the Unity bridge in sandbox mode, logs a player in without configuring the SDK, and checks
 * the failure messages that getOlgId and callMakeRequest then send to Unity.
 */
package com.galratix.unity.olgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.unity3d.player.host.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeforeConfigureTest {

    @Test
    public void openSocialCallsNeedAConfiguredSdk() throws Exception {
        UnityHost host = new UnityHost(System.out);
        host.run(Sandbox.START);
        Sandbox.logIn(host, "s0", "player1", "pass1");

        host.run("getOlgId s1 null");
        JsonObject result = Messages.last("OnGetOlgIdResult");
        // Pins the numeric result kind and the NotConfigure prefix of the error message.
        assertEquals(3, result.get("resultKind").getAsInt());
        assertTrue(result.get("errorMessage").getAsString(),
                result.get("errorMessage").getAsString().startsWith("Error Kind : NotConfigure"));

        host.run("callMakeRequest s2 t2 https://api-gamestore.example/game/callback null {}");
        result = Messages.last("OnOpenSocialResult");
        assertEquals("s2", result.get("subjectId").getAsString());
        // The subject id is echoed back, and the kind value is pinned.
        assertEquals(5, result.get("kind").getAsInt());
    }
}
