/*
 * Tests how DmmOlgIdSetting reads its key map: which keys each mode uses, which missing values it
 * refuses and with what message prefix, and how the environment and emulator flags are derived.
 */
package com.galratix.android.sdk.olgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galratix.android.sdk.olgid.error.DmmOlgIdInitializeException;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class DmmOlgIdSettingTest {

    /**
     * Arguments alternate key and value; for example settings("a", "1") gives {a=1}.
     */
    private static Map<String, String> settings(String... keyValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static void assertRefused(Map<String, String> settings, String message) {
        try {
            new DmmOlgIdSetting(settings);
            fail("accepted " + settings);
        } catch (DmmOlgIdInitializeException e) {
            // Only the message prefix is checked, so wording after it may change.
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void sandboxReadsItsOwnKeysAndNeedsNoClient() throws Exception {
        DmmOlgIdSetting setting = new DmmOlgIdSetting(settings("developmentMode", "SANDBOX",
                "appIdSandbox", "a", "consumerKeySandbox", "k", "consumerSecretSandbox", "s",
                "consumerKey", "release-key", "environment", "STG"));
        assertTrue(setting.isSandbox());
        // In sandbox mode the Sandbox-suffixed key wins: "k" is read, not the release key.
        assertEquals("k", setting.getConsumerKey());
        assertTrue(setting.isStaging());
        // Checks that the setting is serializable; this throws if any field is not.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(setting);
        // Lowercase "sandbox" still selects sandbox mode, which ignores the plain appId, so the
        // setting is refused for lacking an application id.
        assertRefused(settings("developmentMode", "sandbox", "appId", "a", "consumerKey", "k", "consumerSecret", "s"),
                "Application ID is not set");
    }

    @Test
    public void releaseNeedsAClientUnlessItIsAnEmulatorBuild() {
        Map<String, String> release = settings("appId", "a", "consumerKey", "k", "consumerSecret", "s",
                "environment", "unknown");
        // The client id is checked before the client secret, so each put moves the refusal one
        // step on.
        assertRefused(release, "Authentication Client ID is not set");
        release.put("authenticationClientId", "c");
        assertRefused(release, "Authentication Client Secret is not set");
        release.put("authenticationClientSecret", "cs");
        DmmOlgIdSetting setting = new DmmOlgIdSetting(release);
        // An unknown environment value yields production.
        assertTrue(setting.isProduction());
        assertFalse(setting.isEmulatorProductionBuild());

        // With isEmulator true, no client id or secret is needed.
        DmmOlgIdSetting emulator = new DmmOlgIdSetting(settings("appId", "a", "consumerKey", "k",
                "consumerSecret", "s", "isEmulator", "true"));
        assertTrue(emulator.isEmulatorProductionBuild());
    }
}
