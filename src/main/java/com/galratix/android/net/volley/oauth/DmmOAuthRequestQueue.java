/*
 * Holds one Volley RequestQueue whose network signs requests through a DmmOAuthStack that shares
 * one OAuthConsumer, and loads or clears that consumer's token. initializeInstance must run first:
 * until then getInstance returns null and the token methods have no consumer to use. Later calls
 * to initializeInstance are ignored.
 */
package com.galratix.android.net.volley.oauth;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.NoCache;
import com.galratix.android.oauth.DmmApiAuthToken;

import javax.net.ssl.SSLSocketFactory;

import oauth.signpost.OAuthConsumer;

public class DmmOAuthRequestQueue {
    
    private static RequestQueue sInstance;
    private static OAuthConsumer sConsumer;

    private DmmOAuthRequestQueue() {
        
    }
    
    public synchronized static RequestQueue getInstance() {
        return sInstance;
    }

    public synchronized static void initializeInstance(OAuthConsumer consumer, SSLSocketFactory sf,
            boolean validateHostname) {
        if (sInstance == null) {
            sConsumer = consumer;
            DmmOAuthStack oauthStack = new DmmOAuthStack(consumer, sf, validateHostname);
            // With NoCache no response is stored, so each request reaches the network.
            sInstance = new RequestQueue(new NoCache(), new BasicNetwork(oauthStack));
            sInstance.start();
        }
    }
    
    public static void clearOAuthToken() {
        sConsumer.setTokenWithSecret(null, null);
    }
    
    /**
     * 現在のDmmApiAuthTokenの値をセットします。
     */
    public static void setOAuthToken() {
        DmmApiAuthToken oauthToken = DmmApiAuthToken.getInstance();
        // With no stored token the consumer keeps whatever token it already held.
        if (oauthToken == null) {
            return;
        }
        sConsumer.setTokenWithSecret(oauthToken.getOAuthToken(), oauthToken.getOAuthTokenSecret());
    }

}
