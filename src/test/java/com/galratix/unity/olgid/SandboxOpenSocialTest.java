/*
 * Runs the game-facing calls in sandbox mode after configuring and logging in through the sandbox
 * screen. These cover getOlgId against the game callback, makeRequest forwarding and
 * security-token renewal, cancelling requests in flight, the OAuth consumer, and linkage.
 * configuredAs prepares each host, and outcomes are read from the last message sent to the
 * matching Unity method. PlatformServer's received list records the platform calls made, and the
 * hold, release and fail commands steer its answers.
 */
package com.galratix.unity.olgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galratix.android.api.DmmApiSecurityToken;
import com.galratix.android.auth.DmmAuthData;
import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.auth.sandbox.DmmOlgIdSandboxAuthAgent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.host.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SandboxOpenSocialTest {

    private static final String CALLBACK = Sandbox.CALLBACK;

    /**
     * The logout before the login matters because a login while signed in reports an error instead
     * of opening the screen, as SandboxLoginTest shows.
     */
    private static UnityHost configuredAs(String loginId, String password) throws Exception {
        UnityHost host = new UnityHost(System.out);
        host.run(Sandbox.START);
        host.run("configure c0");
        host.run("logout s0");
        Sandbox.logIn(host, "s0", loginId, password);
        return host;
    }

    @Test
    public void getOlgIdValidatesTheUserWithTheGameCallback() throws Exception {
        UnityHost host = configuredAs("player1", "pass1");
        // The JSON argument is forwarded to the callback, which echoes it under received along
        // with a user_id equal to the olgId.
        host.run("getOlgId s1 {\"character\":\"knight\"}");
        JsonObject result = Messages.last("OnGetOlgIdResult");
        assertEquals(1, result.get("resultKind").getAsInt());
        assertEquals("10000001", result.get("olgId").getAsString());
        assertEquals(200, result.get("callbackStatusCode").getAsInt());
        JsonObject received = JsonParser.parseString(result.get("callbackResponseBody").getAsString())
                .getAsJsonObject().getAsJsonObject("received");
        assertEquals("knight", received.get("character").getAsString());
        assertEquals("10000001", received.get("user_id").getAsString());
    }

    @Test
    public void getOlgIdReportsAnUnregisteredProfileAndARefusingCallback() throws Exception {
        UnityHost host = configuredAs("newbie", "pass2");
        // newbie has no registered profile, which gives resultKind 3, internalErrorTag 2 and code
        // 2000.
        host.run("getOlgId s1 null");
        JsonObject result = Messages.last("OnGetOlgIdResult");
        assertEquals(3, result.get("resultKind").getAsInt());
        assertEquals(2, result.get("internalErrorTag").getAsInt());
        assertEquals("2000", result.get("errorCode").getAsString());

        host = configuredAs("player1", "pass1");
        // A second plug-in object whose callback URL carries status=403 makes the callback refuse.
        // Because getOlgId is called directly rather than through host.run, host.settle runs
        // before the message is read.
        new AndroidPlugin("Game", "app-1", "ck-1", "cs-1", null, null, null, CALLBACK + "?status=403", "prod", "sandbox")
                .getOlgId("s2", null);
        host.settle();
        result = Messages.last("OnGetOlgIdResult");
        assertEquals(3, result.get("resultKind").getAsInt());
        assertTrue(result.get("errorMessage").getAsString(),
                result.get("errorMessage").getAsString().startsWith("Error Kind : OlgIdValidityError\nCallback Http Status Code : 403"));
    }

    @Test
    public void makeRequestForwardsToTheCallbackAndRenewsAStaleSecurityToken() throws Exception {
        UnityHost host = configuredAs("player1", "pass1");
        host.run("getOlgId s1 null");
        // After the token is cleared, the next makeRequest's first platform call after before must
        // be User.St.
        DmmApiSecurityToken.getInstance().updateSecurityToken(null);
        List<String> received = PlatformServer.start().received();
        int before = received.size();

        host.run("callMakeRequest s2 t2 " + CALLBACK + " null {\"item\":\"sword\"}");
        JsonObject result = Messages.last("OnOpenSocialResult");
        assertEquals(1, result.get("kind").getAsInt());
        JsonObject answer = JsonParser.parseString(result.get("resultJson").getAsString())
                .getAsJsonObject().getAsJsonObject(CALLBACK);
        assertEquals(200, answer.get("rc").getAsInt());
        assertTrue(answer.get("body").getAsString().contains("\"item\":\"sword\""));
        assertEquals("User.St", received.get(before));

        // A body that isn't valid JSON reports kind 3 for s3.
        host.run("callMakeRequest s3 t3 " + CALLBACK + " null {notjson");
        result = Messages.last("OnOpenSocialResult");
        assertEquals("s3", result.get("subjectId").getAsString());
        assertEquals(3, result.get("kind").getAsInt());

        // The echoed memo keeps a&b=c whole, so the ampersand and equals sign are not split apart
        // on the way to the callback.
        host.run("callMakeRequest s4 t4 " + CALLBACK + " null {\"memo\":\"a&b=c\"}");
        answer = JsonParser.parseString(Messages.last("OnOpenSocialResult").get("resultJson").getAsString())
                .getAsJsonObject().getAsJsonObject(CALLBACK);
        assertEquals("a&b=c", JsonParser.parseString(answer.get("body").getAsString()).getAsJsonObject()
                .getAsJsonObject("received").get("memo").getAsString());
    }

    @Test
    public void makeRequestReportsAnAnswerThatIsNotJsonAndARefusedSecurityToken() throws Exception {
        UnityHost host = configuredAs("player1", "pass1");
        host.run("getOlgId s1 null");
        // With server fail 200, the call still reports kind 1 for s2, but with no resultJson
        // field.
        host.run("server fail 200");
        host.run("callMakeRequest s2 t2 " + CALLBACK + " null {}");
        JsonObject result = Messages.last("OnOpenSocialResult");
        assertEquals("s2", result.get("subjectId").getAsString());
        assertEquals(1, result.get("kind").getAsInt());
        assertFalse(result.has("resultJson"));

        // a session that the platform no longer knows: the new security token is refused
        DmmAuthData.clearInstance();
        // Auth data recreated with unknown ids and a cleared token make the next call renew the
        // token. The platform refuses it, so s3 reports kind 3.
        DmmAuthData.createInstance("unknown", "unknown");
        DmmApiSecurityToken.getInstance().updateSecurityToken(null);
        host.run("callMakeRequest s3 t3 " + CALLBACK + " null {}");
        result = Messages.last("OnOpenSocialResult");
        assertEquals("s3", result.get("subjectId").getAsString());
        assertEquals(3, result.get("kind").getAsInt());
    }

    @Test
    public void cancelReportsARequestInFlightOnce() throws Exception {
        UnityHost host = configuredAs("player1", "pass1");
        host.run("getOlgId s1 null");
        // Holding keeps s2 and s3 pending. Cancelling t2 reports s2 once with kind 2, and a
        // repeated cancel or an unknown key sends nothing more.
        host.run("server hold");
        int sent;
        try {
            host.run("callMakeRequest s2 t2 " + CALLBACK + " null {}");
            // waits for the request in flight
            host.run("callMakeRequest s3 t3 " + CALLBACK + " null {}");
            sent = Messages.count();
            host.run("cancelOpenSocialRequest t2");
            assertEquals(sent + 1, Messages.count());
            JsonObject result = Messages.last("OnOpenSocialResult");
            assertEquals("s2", result.get("subjectId").getAsString());
            assertEquals(2, result.get("kind").getAsInt());

            host.run("cancelOpenSocialRequest t2");
            host.run("cancelOpenSocialRequest unknown");
            assertEquals(sent + 1, Messages.count());
        } finally {
            host.run("server release");
        }
        // Release delivers s3 with kind 1, the only message after the cancel.
        assertEquals(sent + 2, Messages.count());
        JsonObject result = Messages.last("OnOpenSocialResult");
        assertEquals("s3", result.get("subjectId").getAsString());
        assertEquals(1, result.get("kind").getAsInt());
    }

    @Test
    public void exploitIdAndOAuthConsumerComeFromTheSession() throws Exception {
        UnityHost host = configuredAs("player1", "pass1");
        // The exploit id equals the sandbox agent's unique id and becomes null after logout.
        assertEquals(DmmOlgIdSandboxAuthAgent.getInstance(null).getUniqueId(), host.run("getExploitId"));
        host.run("getOlgId s1 null");
        // After getOlgId, the token and its secret are 32 characters each, and the consumer key
        // and secret equal ck-1 and cs-1 from the start line.
        JsonObject consumer = JsonParser.parseString((String) host.run("getOAuthConsumerAsJson")).getAsJsonObject();
        assertEquals(32, consumer.get("token").getAsString().length());
        assertEquals(32, consumer.get("tokenSecret").getAsString().length());
        assertEquals("ck-1", consumer.get("consumerKey").getAsString());
        assertEquals("cs-1", consumer.get("consumerSecret").getAsString());
        host.run("logout s2");
        assertNull(host.run("getExploitId"));
    }

    @Test
    public void linkageLogsTheSandboxAgentInAsThePortalUser() throws Exception {
        UnityHost host = new UnityHost(System.out);
        host.run(Sandbox.START);
        // Linkage with is_sandbox=true signs the sandbox agent in with the passed ids. The Unity
        // player activity comes back to the front over two activities and becomes
        // UnityPlayer.currentActivity.
        host.run("start com.galratix.android.sdk.olgid.app.DmmGamePlayerLinkageActivity is_sandbox=true"
                + " sandbox_unique_id=u-9 sandbox_secure_id=s-9 sandbox_user_id=player9");
        DmmOlgIdSandboxAuthAgent agent = DmmOlgIdSandboxAuthAgent.getInstance(null);
        assertEquals("player9", agent.getUserId());
        assertEquals("u-9", agent.getUniqueId());
        assertEquals(Boolean.TRUE, host.run("isLoggedIn"));
        assertTrue(host.front() instanceof UnityPlayerActivity);
        assertEquals(2, host.stack().size());
        assertTrue(UnityPlayer.currentActivity == host.front());
        assertEquals(DmmOlgId.getInstance().getUniqueID(), "u-9");
    }
}
