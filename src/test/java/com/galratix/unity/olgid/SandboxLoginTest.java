/*
 * Walks the sandbox login screen through a wrong password, a server failure, a saved id, a second
 * login, logout and back. It also covers a guest account being refused and registerUser failing in
 * sandbox mode. The text helper reads a view's text by resource name from the front activity.
 */
package com.galratix.unity.olgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.galratix.android.sdk.olgid.app.auth.sandbox.DmmOlgIdSandboxLoginActivity;
import com.google.gson.JsonObject;
import com.unity3d.player.host.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SandboxLoginTest {

    /**
     * Looks the view up by name with getIdentifier in the front activity's package. A view that
     * isn't a TextView fails the cast.
     */
    private static String text(UnityHost host, String idName) {
        return ((TextView) host.front().findViewById(host.front().getResources()
                .getIdentifier(idName, "id", host.front().getPackageName()))).getText().toString();
    }

    @Test
    public void logsInThroughTheLoginScreenAndOut() throws Exception {
        UnityHost host = new UnityHost(System.out);
        host.run(Sandbox.START);
        host.run("login s1");
        assertTrue(host.front() instanceof DmmOlgIdSandboxLoginActivity);

        host.run("type dmm_olgid_sdk_sandbox_login_id player1");
        host.run("type dmm_olgid_sdk_sandbox_login_password wrong");
        host.run("click dmm_olgid_sdk_sandbox_login_button");
        // A wrong password keeps the login screen in front and writes error code 101 and its
        // message into the announce view.
        assertTrue(host.front() instanceof DmmOlgIdSandboxLoginActivity);
        assertEquals("エラーコード：101\nログインIDまたはパスワードが正しくありません。",
                text(host, "dmm_olgid_sdk_sandbox_login_announce"));

        host.run("server fail 500");
        host.run("click dmm_olgid_sdk_sandbox_login_button");
        // With the server failing at 500, the same click shows a connection toast instead of the
        // announce text.
        assertEquals("通信に失敗しました。通信環境をご確認ください。", ShadowToast.getTextOfLatestToast());

        host.run("type dmm_olgid_sdk_sandbox_login_password pass1");
        // Ticking save id before the successful login makes the screen refill the id, the password
        // and the checkbox at the next login after logout.
        host.run("click dmm_olgid_sdk_sandbox_login_checkbox_save_id");
        host.run("click dmm_olgid_sdk_sandbox_login_button");
        JsonObject result = Messages.last("OnResult");
        assertEquals("s1", result.get("subjectId").getAsString());
        assertEquals(1, result.get("resultKind").getAsInt());
        assertEquals(Boolean.TRUE, host.run("isLoggedIn"));
        assertEquals(1, host.stack().size());

        // A login while signed in opens no screen. It reports resultKind 3 with internalErrorTag 1
        // and leaves one activity.
        host.run("login s2");
        result = Messages.last("OnResult");
        assertEquals(3, result.get("resultKind").getAsInt());
        assertEquals(1, result.get("internalErrorTag").getAsInt());
        assertEquals(1, host.stack().size());

        host.run("logout s3");
        assertEquals(1, Messages.last("OnResult").get("resultKind").getAsInt());
        assertEquals(Boolean.FALSE, host.run("isLoggedIn"));

        host.run("login s4");
        assertEquals("player1", text(host, "dmm_olgid_sdk_sandbox_login_id"));
        assertEquals("pass1", text(host, "dmm_olgid_sdk_sandbox_login_password"));
        assertTrue(((CheckBox) host.front().findViewById(host.front().getResources().getIdentifier(
                "dmm_olgid_sdk_sandbox_login_checkbox_save_id", "id", host.front().getPackageName()))).isChecked());
        // Back on the refilled screen reports resultKind 2 for s4, and the user stays logged out.
        host.run("back");
        result = Messages.last("OnResult");
        assertEquals("s4", result.get("subjectId").getAsString());
        assertEquals(2, result.get("resultKind").getAsInt());
        assertEquals(Boolean.FALSE, host.run("isLoggedIn"));
    }

    @Test
    public void refusesAGuestGradeUser() throws Exception {
        UnityHost host = new UnityHost(System.out);
        host.run(Sandbox.START);
        // The guest account's login shows a refusal toast and keeps the login screen in front
        // without signing in.
        Sandbox.logIn(host, "s1", "guest", "pass3");
        assertEquals("仮会員のアカウントではログインできません。", ShadowToast.getTextOfLatestToast());
        assertTrue(host.front() instanceof DmmOlgIdSandboxLoginActivity);
        assertEquals(Boolean.FALSE, host.run("isLoggedIn"));
    }

    @Test
    public void registerUserIsNotOfferedInSandboxMode() throws Exception {
        UnityHost host = new UnityHost(System.out);
        host.run(Sandbox.START);
        host.run("logout s0");
        // sent lets the test require exactly one message from registerUser: resultKind 3 with the
        // start-failure text naming RegisterUser, and no new activity.
        int sent = Messages.count();
        host.run("registerUser s1");
        JsonObject error = Messages.last("OnResult");
        assertEquals(sent + 1, Messages.count());
        assertEquals(1, host.stack().size());
        assertEquals(3, error.get("resultKind").getAsInt());
        assertEquals("Activityの起動に失敗しました, method: RegisterUser", error.get("errorMessage").getAsString());
    }
}
