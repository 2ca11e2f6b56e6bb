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

    /**
     * Counts every message sent to Unity, whatever the method; tests compare it before and after a
     * step.
     */
    static int count() {
        return UnityPlayer.sentMessages.size();
    }

    /** The first message for the given subject, as JSON. */
    static JsonObject first(String subjectId) {
        // message[1] is the Unity method and message[2] the JSON payload. Messages are scanned
        // oldest first, and those without subjectId are skipped.
        for (String[] message : UnityPlayer.sentMessages) {
            JsonObject json = JsonParser.parseString(message[2]).getAsJsonObject();
            if (json.has("subjectId") && subjectId.equals(json.get("subjectId").getAsString())) {
                return json;
            }
        }
        // An AssertionError makes a missing message fail the test with the name it looked for.
        throw new AssertionError("nothing sent for " + subjectId);
    }

    /** The last message sent to the given Unity method, as JSON. */
    static JsonObject last(String method) {
        // Scans newest first, so a repeated method yields its latest payload.
        for (int i = UnityPlayer.sentMessages.size() - 1; i >= 0; i--) {
            String[] message = UnityPlayer.sentMessages.get(i);
            if (message[1].equals(method)) {
                return JsonParser.parseString(message[2]).getAsJsonObject();
            }
        }
        throw new AssertionError("nothing sent to " + method);
    }
}
