package com.galratix.unity.olgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.google.gson.JsonObject;
import com.unity3d.player.host.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SandboxSessionTest {

    @Test
    public void configureReportsTheMaintenanceOfThePlatform() throws Exception {
        UnityHost host = new UnityHost(System.out);
        host.run(Sandbox.START);
        // The host joins the tokens after "maintenance" with single spaces to form the message, so
        // the errorMessage asserted below must equal this text exactly.
        host.run("server maintenance ただいまメンテナンス中です");
        host.run("configure c1");
        JsonObject result = Messages.last("OnResult");
        // A failure comes back as resultKind 3 with an errorCode and an errorMessage, while
        // success is resultKind 1.
        assertEquals(3, result.get("resultKind").getAsInt());
        assertEquals(4, result.get("internalErrorTag").getAsInt());
        assertEquals("Maintenance", result.get("errorCode").getAsString());
        assertEquals("ただいまメンテナンス中です", result.get("errorMessage").getAsString());

        // "off" clears the message, so the next configure succeeds and echoes its own id back as
        // subjectId.
        host.run("server maintenance off");
        host.run("configure c2");
        result = Messages.last("OnResult");
        assertEquals("c2", result.get("subjectId").getAsString());
        assertEquals(1, result.get("resultKind").getAsInt());
    }

    @Test
    public void tokenCallsFollowTheLoginState() throws Exception {
        UnityHost host = new UnityHost(System.out);
        host.run(Sandbox.START);
        // Logging out first makes the calls that follow run with no signed-in user.
        host.run("logout s0");
        host.run("updateAccessToken s1");
        assertEquals("REQUIRE_LOGIN", Messages.last("OnResult").get("errorCode").getAsString());
        assertNull(host.run("getAccessTokenExpirationDate"));

        Sandbox.logIn(host, "s2", "player1", "pass1");
        host.run("publishInternalSession s3");
        assertEquals(1, Messages.last("OnResult").get("resultKind").getAsInt());
        // The token was just issued and cannot be updated yet, so the update is refused with
        // NO_NEED_UPDATE; isAccessTokenUpdatable below agrees.
        host.run("updateAccessToken s4");
        JsonObject result = Messages.last("OnResult");
        assertEquals(3, result.get("resultKind").getAsInt());
        assertEquals("NO_NEED_UPDATE", result.get("errorCode").getAsString());
        host.run("expandAccessTokenExpirationDate s5");
        assertEquals(1, Messages.last("OnResult").get("resultKind").getAsInt());
        assertEquals(Boolean.FALSE, host.run("isAccessTokenExpired"));
        assertEquals(Boolean.FALSE, host.run("isAccessTokenUpdatable"));
        // Whole days until expiry, truncated by integer division by 86,400,000 ms. For example, an
        // expiry 30.5 days away gives 30.
        long days = (DmmOlgId.getInstance().getAccessTokenExpirationDate().getTime() - new Date().getTime())
                / (24 * 60 * 60 * 1000L);
        assertTrue("expires in " + days + " days", days >= 30 && days <= 31);
        assertTrue(host.run("getAccessTokenExpirationDate") instanceof String);
    }
}
