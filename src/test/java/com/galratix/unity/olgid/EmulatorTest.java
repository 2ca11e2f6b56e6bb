package com.galratix.unity.olgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galratix.android.sdk.olgid.auth.emulator.DmmOlgIdEmulatorAuthAgent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.host.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmulatorTest {

    static UnityHost linkedAs(String user) throws Exception {
        UnityHost host = new UnityHost(System.out);
        host.run("Game app-1 ck-1 cs-1 null null null null https://api-gamestore.example/game/callback prod release true");
        host.run("start com.galratix.android.sdk.olgid.app.DmmGamePlayerLinkageActivity"
                + " unique_id=portal-unique-" + user + " secure_id=portal-secure-" + user);
        host.run("configure c0");
        return host;
    }

    @Test
    public void linkageLogsTheEmulatorAgentInWithThePortalSession() throws Exception {
        UnityHost host = linkedAs("player1");
        DmmOlgIdEmulatorAuthAgent agent = DmmOlgIdEmulatorAuthAgent.getInstance();
        assertEquals("portal-unique-player1", agent.getUniqueId());
        assertEquals("portal-secure-player1", agent.getSecureId());
        assertEquals(Boolean.TRUE, host.run("isLoggedIn"));
        assertTrue(host.front() instanceof UnityPlayerActivity);
    }

    @Test
    public void paymentApiCreatesAndReadsAnUnpaidPayment() throws Exception {
        UnityHost host = linkedAs("player1");
        host.run("getOlgId s0 null");
        host.run("callPaymentApi s1 t1 Post Request @me @self \"\" {\"message\":\"購入\",\"paymentItems\":"
                + "[{\"itemId\":\"sword\",\"itemName\":\"剣\",\"unitPrice\":100,\"quantity\":2}]}");
        JsonObject result = Messages.last("OnOpenSocialResult");
        assertEquals(1, result.get("kind").getAsInt());
        JsonObject entry = JsonParser.parseString(result.get("resultJson").getAsString()).getAsJsonObject()
                .getAsJsonObject("entry");
        String paymentId = entry.get("paymentId").getAsString();
        assertTrue(entry.get("transactionUrl").getAsString().endsWith("payment_id=" + paymentId));

        host.run("callPaymentApi s2 t2 Get Request @me @self " + paymentId + " null");
        result = Messages.last("OnOpenSocialResult");
        assertEquals(1, result.get("kind").getAsInt());
        entry = JsonParser.parseString(result.get("resultJson").getAsString()).getAsJsonObject()
                .getAsJsonObject("entry");
        assertEquals(1, entry.get("status").getAsInt());
        assertEquals(2, entry.getAsJsonArray("paymentItems").get(0).getAsJsonObject().get("quantity").getAsInt());

        host.run("callPaymentApi s3 t3 Post Request @me @self \"\" {\"paymentItems\":[]}");
        result = Messages.last("OnOpenSocialResult");
        assertEquals(3, result.get("kind").getAsInt());
        assertEquals(400, result.get("httpStatusCode").getAsInt());
        assertTrue(result.get("errorResponseBody").getAsString().contains("paymentItems is required"));
    }
}
