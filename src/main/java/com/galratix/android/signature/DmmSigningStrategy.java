package com.galratix.android.signature;

import oauth.signpost.OAuth;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.SigningStrategy;

/**
 * Writes the OAuth signature into the Authorization header: the realm that DmmOAuthStack adds
 * first, then the oauth_ and xoauth_ parameters, e.g.
 * {@code OAuth realm="https://...", oauth_consumer_key="...", ..., xoauth_requestor_id="..."}.
 */
public class DmmSigningStrategy implements SigningStrategy {

    private static final long serialVersionUID = 1L;

    private static final String REALM = "realm";

    @Override
    public String writeSignature(String signature, HttpRequest request, HttpParameters requestParameters) {
        StringBuilder header = new StringBuilder("OAuth ");
        // The realm goes first, as in the header example. It has no oauth_ prefix, so the loop
        // below would skip it.
        if (requestParameters.containsKey(REALM)) {
            header.append(requestParameters.getAsHeaderElement(REALM)).append(", ");
        }
        // The remaining elements follow the key order of HttpParameters.
        for (String key : requestParameters.keySet()) {
            // Other parameters, such as form fields, stay out of the header.
            if (key.startsWith("oauth_") || key.startsWith("xoauth_")) {
                header.append(requestParameters.getAsHeaderElement(key)).append(", ");
            }
        }
        // The signature comes last, so every other element ends with ", " and no trailing comma
        // remains.
        header.append(OAuth.OAUTH_SIGNATURE).append("=\"").append(OAuth.percentEncode(signature)).append('"');
        request.setHeader(OAuth.HTTP_AUTHORIZATION_HEADER, header.toString());
        return header.toString();
    }
}
