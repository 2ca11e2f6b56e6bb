/*
 * Exercises the plug-in in release mode, where sign-in opens an auth activity and finishes when
 * the host opens the redirect URL with query parameters. started launches the plug-in and logs
 * out. signIn calls a sign-in method with subject s1 and then delivers the redirect. publishedAs
 * also configures the plug-in and publishes the internal session. Outcomes are read from Unity
 * messages through Messages and compared with the values held by the sign-in agent and the SDK
 * singleton.
 */
package com.galratix.unity.olgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;
import android.widget.TextView;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.app.auth.DmmOlgIdAuthFragmentActivity;
import com.galratix.doa.DOAAgent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.host.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReleaseCallsTest {

    /**
     * The scheme passed in the start line and later opened by the host. ReleaseStartTest shows
     * that a scheme no activity receives makes start throw.
     */
    private static final String REDIRECT = "jpcoprilarogameskanpani://auth";
    private static final String CALLBACK = "https://api-gamestore.example/game/callback";

    private static UnityHost started() throws Exception {
        UnityHost host = new UnityHost(System.out);
        host.run("Game app-1 ck-1 cs-1 client-1 secret-1 " + REDIRECT
                + " " + CALLBACK + " prod release");
        // Each test begins with a logout, so sign-in starts without a session.
        host.run("logout s0");
        return host;
    }

    /** Signs in through the sign-in screen; the redirect carries the given parameters. */
    private static void signIn(UnityHost host, String method, String redirect) throws Exception {
        host.run(method + " s1");
        host.run("open " + REDIRECT + "?state={state}&" + redirect);
    }

    /** Configures, signs in as the user and publishes the user's session. */
    private static UnityHost publishedAs(String user) throws Exception {
        UnityHost host = started();
        host.run("configure s1");
        signIn(host, "login", "code=" + user);
        host.run("publishInternalSession s2");
        return host;
    }

    /**
     * The tests only read from the agent, so all five arguments are passed as null.
     */
    private static DOAAgent agent() {
        return DOAAgent.getInstance(null, null, null, null, null);
    }

    @Test
    public void loginSignsInThroughTheSignInLibrary() throws Exception {
        UnityHost host = started();
        host.run("login s1");
        assertTrue(host.front() instanceof DmmOlgIdAuthFragmentActivity);
        host.run("open " + REDIRECT + "?state={state}&code=player1");
        assertEquals(1, Messages.last("OnResult").get("resultKind").getAsInt());
        assertEquals(Boolean.TRUE, host.run("isLoggedIn"));
        assertEquals("player1", agent().getUserId());
        // The agent keeps the expiration in seconds as text, while the SDK keeps a Date in
        // milliseconds. For example, 1700000000 seconds must equal a date time of 1700000000000.
        assertEquals(Long.parseLong(agent().getAccessTokenExpiration()) * 1000,
                DmmOlgId.getInstance().getAccessTokenExpirationDate().getTime());

        host.run("logout s2");
        // An error redirect reports resultKind 3, with error as errorCode and error_description at
        // the start of errorMessage, and leaves the user signed out.
        signIn(host, "login", "error=access_denied&error_description=denied_by_user");
        JsonObject result = Messages.last("OnResult");
        assertEquals(3, result.get("resultKind").getAsInt());
        assertEquals("access_denied", result.get("errorCode").getAsString());
        assertTrue(result.get("errorMessage").getAsString().startsWith("denied_by_user\n"));
        assertEquals(Boolean.FALSE, host.run("isLoggedIn"));

        host.run("login s3");
        // Back and the cancel button each report resultKind 2 and close the screen, leaving one
        // activity.
        host.run("back");
        assertEquals(2, Messages.last("OnResult").get("resultKind").getAsInt());
        host.run("login s4");
        host.run("click dmm_olgid_sdk_fragment_activity_cancel");
        assertEquals(2, Messages.last("OnResult").get("resultKind").getAsInt());
        assertEquals(1, host.stack().size());
    }

    @Test
    public void registerUserOpensTheRegistrationPage() throws Exception {
        UnityHost host = started();
        host.run("registerUser s1");
        // The registration screen's title view, found by resource name, shows the registration
        // title.
        assertEquals("会員登録", ((TextView) host.front().findViewById(host.front().getResources()
                .getIdentifier("dmm_olgid_sdk_fragment_activity_title", "id", host.front().getPackageName()))).getText());
        host.run("open " + REDIRECT + "?state={state}&code=newplayer");
        assertEquals(1, Messages.last("OnResult").get("resultKind").getAsInt());
        assertEquals("newplayer", agent().getUserId());
    }

    @Test
    public void tokenCallsFollowTheSignInLibrary() throws Exception {
        UnityHost host = started();
        // With expires_in=1800 and refresh_expires_in=-1, the token counts as updatable, yet
        // updateAccessToken fails with internalErrorTag 3 and code E210012.
        signIn(host, "login", "code=player1&expires_in=1800&refresh_expires_in=-1");
        host.run("publishInternalSession s2");
        assertEquals(1, Messages.last("OnResult").get("resultKind").getAsInt());
        assertEquals(agent().getUniqueId(), host.run("getExploitId"));
        assertEquals(Boolean.TRUE, host.run("isAccessTokenUpdatable"));
        host.run("updateAccessToken s3");
        JsonObject result = Messages.last("OnResult");
        assertEquals(3, result.get("resultKind").getAsInt());
        assertEquals(3, result.get("internalErrorTag").getAsInt());
        assertEquals("E210012", result.get("errorCode").getAsString());

        host.run("logout s4");
        // After a sign-in without expires_in, updateAccessToken answers NO_NEED_UPDATE.
        signIn(host, "login", "code=player1");
        host.run("updateAccessToken s5");
        assertEquals("NO_NEED_UPDATE", Messages.last("OnResult").get("errorCode").getAsString());

        host.run("logout s6");
        signIn(host, "login", "code=player1&expires_in=1800");
        // expiration is read before the update and the extension. For a first expiry T, the
        // extended date must be at least T + 1800000 ms.
        long expiration = DmmOlgId.getInstance().getAccessTokenExpirationDate().getTime();
        String token = agent().getAccessToken();
        host.run("updateAccessToken s7");
        assertEquals(1, Messages.last("OnResult").get("resultKind").getAsInt());
        assertTrue(!token.equals(agent().getAccessToken()));
        host.run("expandAccessTokenExpirationDate s8");
        assertEquals(1, Messages.last("OnResult").get("resultKind").getAsInt());
        assertTrue(DmmOlgId.getInstance().getAccessTokenExpirationDate().getTime() >= expiration + 1800 * 1000L);
        assertEquals(Boolean.FALSE, host.run("isAccessTokenExpired"));
    }

    @Test
    public void getOlgIdAndMakeRequestRunOnThePublishedSession() throws Exception {
        UnityHost host = publishedAs("player1");
        // The JSON argument reaches the game callback, whose body echoes guild north. player1 gets
        // olgId 10000001.
        host.run("getOlgId s3 {\"guild\":\"north\"}");
        JsonObject result = Messages.last("OnGetOlgIdResult");
        assertEquals("10000001", result.get("olgId").getAsString());
        assertTrue(result.get("callbackResponseBody").getAsString().contains("\"guild\":\"north\""));
        host.run("callMakeRequest s4 t4 " + CALLBACK + " null {}");
        assertEquals(200, Messages.last("OnOpenSocialResult").get("httpStatusCode").getAsInt());
        JsonObject consumer = JsonParser.parseString((String) host.run("getOAuthConsumerAsJson")).getAsJsonObject();
        // Once the session is published, the OAuth consumer JSON carries a 32-character token.
        assertEquals(32, consumer.get("token").getAsString().length());
    }

    @Test
    public void getOlgIdFindsTheProfileThatThePageRegistered() throws Exception {
        UnityHost host = publishedAs("newbie");
        host.run("getOlgId s3 null");
        // newbie has no profile, so getOlgId fails with code 2000. The register page's submit URL
        // then reports resultKind 1, and the next call finds olgId 10000002.
        assertEquals("2000", Messages.last("OnGetOlgIdResult").get("errorCode").getAsString());
        host.run("registerProfile s4");
        host.run("page https://galratix.com/profile/register/submit");
        assertEquals(1, Messages.last("OnResult").get("resultKind").getAsInt());
        host.run("getOlgId s5 null");
        assertEquals("10000002", Messages.last("OnGetOlgIdResult").get("olgId").getAsString());
    }

    @Test
    public void logoutEndsTheSessionAndClearsCookies() throws Exception {
        UnityHost host = started();
        signIn(host, "login", "code=player1");
        // A cookie is set before logout so the test can show that logout removes it: getCookie
        // then returns null.
        CookieManager.getInstance().setCookie("galratix.com", "INT_SESID=abc");
        host.run("logout s2");
        assertEquals(1, Messages.last("OnResult").get("resultKind").getAsInt());
        assertEquals(Boolean.FALSE, host.run("isLoggedIn"));
        assertNull(host.run("getAccessTokenExpirationDate"));
        assertNull(CookieManager.getInstance().getCookie("galratix.com"));
    }
}
