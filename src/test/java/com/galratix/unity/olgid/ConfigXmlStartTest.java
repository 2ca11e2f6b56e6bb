/*
 * Checks that an application subclass reading its settings from an XML resource refuses one
 * without a consumer key and, from a complete one, exposes the XML's values through DmmOlgId.
 */
package com.galratix.unity.olgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.DmmOlgIdApplication;
import com.galratix.android.sdk.olgid.error.DmmOlgIdInitializeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigXmlStartTest {

    /** A game's application that configures the SDK from an XML resource. */
    static class GameApplication extends DmmOlgIdApplication {
        private final int mConfigXml;

        GameApplication(Context base, String configXml) {
            // Attaching the context first lets getResources and getPackageName work inside the
            // constructor.
            attachBaseContext(base);
            // getIdentifier returns 0 when no XML resource of that name exists.
            mConfigXml = base.getResources().getIdentifier(configXml, "xml", base.getPackageName());
        }

        @Override protected boolean isUseConfigurationXML() { return true; }
        @Override protected int getConfigurationXMLResourceID() { return mConfigXml; }
        /**
         * Every code-level getter returns null, so the values asserted below can only come from
         * the XML.
         */
        @Override protected String getApplicationID() { return null; }
        @Override protected String getClientID() { return null; }
        @Override protected String getClientSecret() { return null; }
        @Override protected String getConsumerKey() { return null; }
        @Override protected String getConsumerSecret() { return null; }
        @Override protected String getRedirectURL() { return null; }
    }

    @Test
    public void startsFromTheGamesConfigurationXml() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // onCreate reads the XML, so a missing consumer key throws from it.
            new GameApplication(context, "olgid_config_no_consumer_key").onCreate();
            fail("started without a consumer key");
        } catch (DmmOlgIdInitializeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Consumer Key is not set"));
        }

        new GameApplication(context, "olgid_config").onCreate();
        // After the complete XML starts the SDK, the singleton holds its values.
        DmmOlgId olgId = DmmOlgId.getInstance();
        assertEquals("app-xml", olgId.getApplicationID());
        assertEquals("ck-xml", olgId.getSettings().getConsumerKey());
        assertEquals("client-xml", olgId.getSettings().getAuthenticationClientID());
        // The XML's environment makes this a staging, non-sandbox setting.
        assertTrue(olgId.getSettings().isStaging());
        assertFalse(olgId.isSandbox());
    }
}
