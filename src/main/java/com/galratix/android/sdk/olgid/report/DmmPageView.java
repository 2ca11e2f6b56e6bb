/*
 * Sends a page-view ping as an HTTP GET through a Volley queue that the caller supplies, with the
 * app id, the user id and a device kind as query parameters. Nothing is sent in sandbox mode or
 * when any of appID, userId or queue is null. The response and any error are received and ignored,
 * so the caller never learns the outcome.
 */
package com.galratix.android.sdk.olgid.report;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Locale;

public class DmmPageView {
    private static final String PageViewSendView = "http://log-netgame.example/freegame_app_access.php";

    private DmmPageView() {}

    private interface Param {
        interface Device {
            String Key = "device";
            enum Values {
                PC("pc"),
                SmartPhoneBrowser("sp"),
                AndroidApplication("android_app"),
                Emulator("emulator");
                /**
                 * Holds the string that goes on the wire, such as "emulator"; each constant sets
                 * it once in its constructor.
                 */
                private String device = null;
                private Values(String device) {
                   this.device = device;
                }
                public String getValue() {
                    return this.device;
                }
                /**
                 * Returning the wire value lets String.format's %s write "android_app" instead of
                 * the constant name "AndroidApplication".
                 */
                public String toString() {
                    return getValue();
                }
            }
        }
        interface UserID {
            String Key = "user_id";
        }
        interface AppID {
            String Key = "app_id";
        }
    }

    public static void send(String appID, String userId, boolean isEmulator, RequestQueue queue, boolean isSandbox) {
        if (isSandbox) return;
        if (appID == null || userId == null || queue == null) {
            return;
        }

        // For example, appID "a1", userId "u9" and isEmulator false give
        // "...freegame_app_access.php?app_id=a1&user_id=u9&device=android_app"; both ids are
        // inserted exactly as passed.
        String url = String.format(Locale.ENGLISH, "%s?%s=%s&%s=%s&%s=%s",
                PageViewSendView,
                Param.AppID.Key, appID,
                Param.UserID.Key, userId,
                Param.Device.Key, isEmulator ? Param.Device.Values.Emulator : Param.Device.Values.AndroidApplication);

        // Both listeners have empty bodies, so success and failure look the same to this class.
        StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Only enqueues the request; Volley runs it on its own threads, so send returns before
        // anything goes out.
        queue.add(req);
    }
}
