package com.galratix.unity.olgid;

import com.unity3d.player.host.UnityHost;

/**
 * Starting the plug-in in sandbox mode and logging in through the sandbox login screen.
 */
final class Sandbox {

    static final String CALLBACK = "https://api-gamestore.example/game/callback";
    /**
     * Sandbox mode passes null for the client id, client secret and redirect URL.
     */
    static final String START = "Game app-1 ck-1 cs-1 null null null " + CALLBACK + " prod sandbox";

    private Sandbox() {
    }

    /** Calls login and types the id and password into the login screen. */
    static void logIn(UnityHost host, String subjectId, String loginId, String password) throws Exception {
        host.run("login " + subjectId);
        host.run("type dmm_olgid_sdk_sandbox_login_id " + loginId);
        host.run("type dmm_olgid_sdk_sandbox_login_password " + password);
        host.run("click dmm_olgid_sdk_sandbox_login_button");
    }
}
