package com.galratix.unity.olgid;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

/**
 * The messages the plug-in sent to Unity.
 */
final class Messages {

    private Messages() {
    }

    static int count() {
        return UnityPlayer.sentMessages.size();
    }

    /** The last message sent to the given Unity method, as JSON. */
    static JsonObject last(String method) {
        for (int i = UnityPlayer.sentMessages.size() - 1; i >= 0; i--) {
            String[] message = UnityPlayer.sentMessages.get(i);
            if (message[1].equals(method)) {
                return JsonParser.parseString(message[2]).getAsJsonObject();
            }
        }
        throw new AssertionError("nothing sent to " + method);
    }
}
