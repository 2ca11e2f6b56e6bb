/*
 * Drives the plug-in in emulator mode through UnityHost text commands, where a linkage activity
 * started with portal ids logs the emulator agent in, then checks the JSON messages sent back to
 * Unity. Each test builds a host with linkedAs, issues payment, profile and dialog commands, and
 * reads outcomes through Messages and count, which scan the shared UnityPlayer.sentMessages list.
 * The server commands hold, release and fail steer PlatformServer so a test can catch a request in
 * flight or an HTTP error. The payment and paymentDialog helpers create a payment and then open
 * its dialog with a list of steps.
 */
package com.galratix.unity.olgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galratix.android.sdk.olgid.auth.emulator.DmmOlgIdEmulatorAuthAgent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galratix.android.sdk.olgid.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.host.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.PlatformServer;

import java.util.Collections;
import java.util.List;

import android.webkit.CookieManager;
import android.webkit.WebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmulatorTest {

    /**
     * Starts the plug-in, opens the linkage activity with ids built from user, and configures. For
     * user player1 the ids are portal-unique-player1 and portal-secure-player1, which the tests
     * later expect from the agent and in the session cookie.
     */
    static UnityHost linkedAs(String user) throws Exception {
        UnityHost host = new UnityHost(System.out);
        // Unlike Sandbox.START, this start line ends in prod release true, and three of its fields
        // are the literal word null.
        host.run("Game app-1 ck-1 cs-1 null null null null https://api-gamestore.example/game/callback prod release true");
        host.run("start com.galratix.android.sdk.olgid.app.DmmGamePlayerLinkageActivity"
                + " unique_id=portal-unique-" + user + " secure_id=portal-secure-" + user);
        // Configure runs after linkage, so every test begins on a configured, logged-in plug-in.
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
        // Linkage hands control back to the Unity player activity instead of leaving its own
        // screen in front.
        assertTrue(host.front() instanceof UnityPlayerActivity);
    }

    @Test
    public void paymentApiCreatesAndReadsAnUnpaidPayment() throws Exception {
        UnityHost host = linkedAs("player1");
        // Every payment flow in this class calls getOlgId before its first payment call.
        host.run("getOlgId s0 null");
        // The fields are subject s1, key t1 (the key that cancelOpenSocialRequest takes), the
        // method and request words, @me @self, an empty payment id written as two quotes, and the
        // JSON body: two swords at 100 each.
        host.run("callPaymentApi s1 t1 Post Request @me @self \"\" {\"message\":\"購入\",\"paymentItems\":"
                + "[{\"itemId\":\"sword\",\"itemName\":\"剣\",\"unitPrice\":100,\"quantity\":2}]}");
        JsonObject result = Messages.last("OnOpenSocialResult");
        assertEquals(1, result.get("kind").getAsInt());
        JsonObject entry = JsonParser.parseString(result.get("resultJson").getAsString()).getAsJsonObject()
                .getAsJsonObject("entry");
        String paymentId = entry.get("paymentId").getAsString();
        // The transaction URL must end in payment_id= followed by the new id. paymentDialog later
        // loads this URL.
        assertTrue(entry.get("transactionUrl").getAsString().endsWith("payment_id=" + paymentId));

        // A Get with the id returned by the Post reads the same payment back. Its status is 1, and
        // its single item keeps quantity 2.
        host.run("callPaymentApi s2 t2 Get Request @me @self " + paymentId + " null");
        result = Messages.last("OnOpenSocialResult");
        assertEquals(1, result.get("kind").getAsInt());
        entry = JsonParser.parseString(result.get("resultJson").getAsString()).getAsJsonObject()
                .getAsJsonObject("entry");
        assertEquals(1, entry.get("status").getAsInt());
        assertEquals(2, entry.getAsJsonArray("paymentItems").get(0).getAsJsonObject().get("quantity").getAsInt());

        // An empty paymentItems array is refused with kind 3 and HTTP 400, and the server's text
        // appears in errorResponseBody.
        host.run("callPaymentApi s3 t3 Post Request @me @self \"\" {\"paymentItems\":[]}");
        result = Messages.last("OnOpenSocialResult");
        assertEquals(3, result.get("kind").getAsInt());
        assertEquals(400, result.get("httpStatusCode").getAsInt());
        assertTrue(result.get("errorResponseBody").getAsString().contains("paymentItems is required"));

        // While held, PlatformServer doesn't answer, so the requests below stay pending. The
        // finally block releases it even when an assertion fails.
        host.run("server hold");
        int sent;
        try {
            // s4 stays pending. s5 is started behind it and then cancelled by its key t5.
            host.run("callMakeRequest s4 t4 https://api-gamestore.example/game/callback null {}");
            // waits for the request in flight
            host.run("callPaymentApi s5 t5 Get Request @me @self " + paymentId + " null");
            // sent is the count before the cancel, so the cancel must add exactly one message: s5
            // with kind 2.
            sent = Messages.count();
            host.run("cancelOpenSocialRequest t5");
            assertEquals(sent + 1, Messages.count());
            result = Messages.last("OnOpenSocialResult");
            assertEquals("s5", result.get("subjectId").getAsString());
            assertEquals(2, result.get("kind").getAsInt());
        } finally {
            host.run("server release");
        }
        // Releasing delivers s4's answer, the second message since the snapshot. s5 sends nothing
        // further after its cancel.
        assertEquals(sent + 2, Messages.count());
        assertEquals("s4", Messages.last("OnOpenSocialResult").get("subjectId").getAsString());
    }

    /**
     * Counts the messages sent to the given Unity method. Index 1 of each entry holds the method
     * name and index 2 its JSON, the same layout that Messages reads.
     */
    private static int count(String method) {
        int count = 0;
        for (String[] message : UnityPlayer.sentMessages) {
            count += message[1].equals(method) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void registerProfileShowsTheRegisterPageToAnUnregisteredUser() throws Exception {
        // With user newbie, registerProfile opens the register page in the web view rather than
        // showing a dialog.
        UnityHost host = linkedAs("newbie");
        host.run("registerProfile s1");
        WebView webView = (WebView) host.front().findViewById(R.id.dmm_olgid_sdk_webview);
        assertEquals("https://galratix.com/profile/register", shadowOf(webView).getLastLoadedUrl());
        // The page command feeds a URL to the web view. The close URL reports resultKind 1 and
        // leaves two activities on the stack.
        host.run("page dmmolgidsdk://close");
        assertEquals(1, Messages.last("OnResult").get("resultKind").getAsInt());
        assertEquals(2, host.stack().size());

        // A second run ends through the error URL with error_code=1 and reports resultKind 3 for
        // s2.
        host.run("registerProfile s2");
        host.run("page dmmolgidsdk://error?error_code=1");
        JsonObject result = Messages.last("OnResult");
        assertEquals("s2", result.get("subjectId").getAsString());
        assertEquals(3, result.get("resultKind").getAsInt());
    }

    @Test
    public void registerProfileReportsWhatKeepsTheRegisterPageClosed() throws Exception {
        UnityHost host = linkedAs("player1");
        // For player1, registerProfile shows the check dialog instead of the page.
        host.run("registerProfile s1");
        closesTheAlreadyRegisteredDialog(host);

        // With the platform answering 503, the dialog's ok reports resultKind 3, and the error
        // message begins with the status line for 503.
        host.run("server fail 503");
        host.run("registerProfile s2");
        host.run("dialog ok");
        JsonObject result = Messages.last("OnResult");
        assertEquals(3, result.get("resultKind").getAsInt());
        assertTrue(result.get("errorMessage").getAsString().startsWith("HTTPステータスエラー ステータスコード : 503\n"));

        // After logout the activity fails to start. Messages.first finds s4's message, which has
        // resultKind 3 and the start-failure text naming RegisterProfile, and the stack stays at
        // two.
        host.run("logout s3");
        host.run("registerProfile s4");
        result = Messages.first("s4");
        assertEquals(3, result.get("resultKind").getAsInt());
        assertEquals("Activityの起動に失敗しました, method: RegisterProfile", result.get("errorMessage").getAsString());
        assertEquals(2, host.stack().size());
    }

    /** The profile check's dialog says the profile is registered; closing it reports that error. */
    private static void closesTheAlreadyRegisteredDialog(UnityHost host) throws Exception {
        assertEquals("プロフィールは既に登録済みです。",
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        host.run("dialog ok");
        JsonObject result = Messages.last("OnResult");
        assertEquals(3, result.get("resultKind").getAsInt());
        assertTrue(result.get("errorMessage").getAsString().startsWith("プロフィール登録済みエラー\n"));
    }

    @Test
    public void registerProfileShowsItsErrorOnceWhenThePersonComesBackAndTurnsTheDevice() throws Exception {
        UnityHost host = linkedAs("player1");
        // received records the platform calls that PlatformServer has taken. checks is the
        // User.Check count before this test, so the end can require exactly one more.
        List<String> received = PlatformServer.start().received();
        int checks = Collections.frequency(received, "User.Check");
        // Holding the server keeps the profile check unanswered while home sends the app away.
        host.run("server hold");
        try {
            host.run("registerProfile s1");
            // the person leaves the app before the check answers
            host.run("home");
        } finally {
            host.run("server release");
        }
        // After the return and a rotation, the dialog must still appear and be closed once, and no
        // second User.Check may be sent.
        host.run("return");
        host.run("rotate");
        closesTheAlreadyRegisteredDialog(host);
        assertEquals(checks + 1, Collections.frequency(received, "User.Check"));
    }

    /** Makes a payment with the payment API; returns its id and transaction URL. */
    private static String[] payment(UnityHost host) throws Exception {
        // The same Post as the payment test, but with one sword at quantity 1. Subject s0 and key
        // t0 are reused on each call.
        host.run("getOlgId s0 null");
        host.run("callPaymentApi s0 t0 Post Request @me @self \"\" {\"paymentItems\":"
                + "[{\"itemId\":\"sword\",\"unitPrice\":100,\"quantity\":1}]}");
        JsonObject entry = JsonParser.parseString(Messages.last("OnOpenSocialResult").get("resultJson").getAsString())
                .getAsJsonObject().getAsJsonObject("entry");
        return new String[]{entry.get("paymentId").getAsString(), entry.get("transactionUrl").getAsString()};
    }

    /**
     * Opens the dialog for the payment and runs each step as a host command. It then requires
     * exactly one new OnOpenPaymentResult, no new OnResult, two activities on the stack and the
     * same payment id, and returns that result so the caller can check kind and errorKind.
     */
    private static JsonObject paymentDialog(UnityHost host, String[] payment, String... steps) throws Exception {
        int before = count("OnOpenPaymentResult");
        int results = count("OnResult");
        host.run("openPaymentDialog d " + payment[0] + " " + payment[1]);
        for (String step : steps) {
            host.run(step);
        }
        assertEquals(before + 1, count("OnOpenPaymentResult"));
        assertEquals(results, count("OnResult"));
        assertEquals(2, host.stack().size());
        JsonObject result = Messages.last("OnOpenPaymentResult");
        assertEquals(payment[0], result.get("paymentId").getAsString());
        return result;
    }

    @Test
    public void paymentDialogShowsTheTransactionPageAndReportsItsOutcomeOnce() throws Exception {
        UnityHost host = linkedAs("player1");
        String[] payment = payment(host);
        host.run("openPaymentDialog d " + payment[0] + " " + payment[1]);
        WebView webView = (WebView) host.front().findViewById(R.id.dmm_olgid_sdk_webview);
        assertEquals(payment[1], shadowOf(webView).getLastLoadedUrl());
        // The cookie store for the page's domain must hold the session cookie carrying the portal
        // unique id.
        assertTrue(CookieManager.getInstance().getCookie("galratix.com").contains("INT_SESID=portal-unique-player1"));
        host.run("page dmmolgidsdk://close");
        assertEquals(1, Messages.last("OnOpenPaymentResult").get("kind").getAsInt());

        // Traced through the helper: error_code 11001 gives kind 3 with errorKind 2, and 999 gives
        // errorKind 5. The cancel button and back both give kind 2.
        JsonObject result = paymentDialog(host, payment, "page dmmolgidsdk://error?error_code=11001");
        assertEquals(3, result.get("kind").getAsInt());
        assertEquals(2, result.get("errorKind").getAsInt());
        assertEquals(5, paymentDialog(host, payment, "page dmmolgidsdk://error?error_code=999").get("errorKind").getAsInt());
        assertEquals(2, paymentDialog(host, payment, "click dmm_olgid_sdk_fragment_activity_cancel").get("kind").getAsInt());
        assertEquals(2, paymentDialog(host, payment, "back").get("kind").getAsInt());
    }

    @Test
    public void paymentDialogRenewsTheSessionOnceWhenThePageLostIt() throws Exception {
        UnityHost host = linkedAs("player1");
        String[] payment = payment(host);
        // One 510 followed by close still ends with kind 1. Two 510s in a row end with kind 3 and
        // errorKind 1, so only one renewal is tried.
        assertEquals(1, paymentDialog(host, payment, "page dmmolgidsdk://error?error_code=510",
                "page dmmolgidsdk://close").get("kind").getAsInt());
        JsonObject result = paymentDialog(host, payment, "page dmmolgidsdk://error?error_code=510",
                "page dmmolgidsdk://error?error_code=510");
        assertEquals(3, result.get("kind").getAsInt());
        assertEquals(1, result.get("errorKind").getAsInt());

        // After logout the dialog doesn't open: d2's first message has resultKind 3, and the stack
        // stays at two.
        host.run("logout s1");
        host.run("openPaymentDialog d2 " + payment[0] + " " + payment[1]);
        result = Messages.first("d2");
        assertEquals(3, result.get("resultKind").getAsInt());
        assertEquals(2, host.stack().size());
    }
}
