/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer: only what the plug-in calls.
 * The engine is not rebuilt here; messages meant for Unity are printed and kept.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** The activity Unity runs in; set by UnityPlayerActivity. */
    public static Activity currentActivity;

    /** Every message sent to Unity, in order: {gameObject, method, message}. */
    public static final List<String[]> sentMessages = new ArrayList<String[]>();

    /**
     * Unlike Unity, no GameObject's method is invoked, so nothing on the engine side ever answers.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (sentMessages) {
            sentMessages.add(new String[]{gameObject, method, message});
        }
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
