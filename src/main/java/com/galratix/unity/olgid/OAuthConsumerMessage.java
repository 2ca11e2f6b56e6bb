package com.galratix.unity.olgid;

/**
 * OAuth token and consumer returned to Unity by getOAuthConsumerAsJson.
 */
class OAuthConsumerMessage {
    public String token;
    public String tokenSecret;
    public String consumerKey;
    public String consumerSecret;
}
