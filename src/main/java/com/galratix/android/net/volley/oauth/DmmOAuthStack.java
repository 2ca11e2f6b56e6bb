/*
 * Volley HTTP stack that OAuth-signs DmmOAuthRequest traffic with a signpost OAuthConsumer.
 * performRequest records each such request's URL and method and, for POST and PUT, loads the form
 * fields, realm and requestor id as extra signature parameters. The parent then calls
 * createConnection, which looks the URL up, sets the method and signs the connection. The
 * URL-to-method map is the state passed between those two calls, and requests of other types are
 * never recorded, so they go out unsigned.
 */
package com.galratix.android.net.volley.oauth;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.galratix.android.net.sandbox.DmmDisabledHostnameVerifier;
import com.galratix.android.oauth.DmmApiAuthToken;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.http.HttpParameters;

import org.apache.http.HttpResponse;

public class DmmOAuthStack extends HurlStack {

    private static final String OAUTH_REALM = "realm";

    private final OAuthConsumer mConsumer;
    /**
     * Maps a URL to its Volley method code from performRequest until createConnection, which
     * removes the entry once it has used it.
     */
    private final Map<String, Integer> mSignRequiredUrls = new HashMap<String, Integer>();  
    private HostnameVerifier mHostnameVerifier = null;

    /**
     * The hostname check used for HTTPS connections is chosen here from validateHostname and
     * applied in createConnection.
     */
    public DmmOAuthStack(UrlRewriter urlRewriter, SSLSocketFactory sslSocketFactory,
            OAuthConsumer consuemr, boolean validateHostname) {
        super(urlRewriter, sslSocketFactory);
        this.mConsumer = consuemr;
        if (validateHostname) {
            mHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        } else {
            mHostnameVerifier = new DmmDisabledHostnameVerifier();
        }
    }

    public DmmOAuthStack(OAuthConsumer consumer) {
        this(null, consumer);
    }

    public DmmOAuthStack(UrlRewriter urlRewriter, OAuthConsumer consumer) {
        this(urlRewriter, null, consumer, true);
    }

    public DmmOAuthStack(OAuthConsumer consumer, SSLSocketFactory sf,
            boolean validateHostname) {
        this(null, sf, consumer, validateHostname);
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        if (request instanceof DmmOAuthRequest) {
            String uri = request.getUrl();
            int method = request.getMethod();

            // Keyed by URL because createConnection receives only the URL and must recover the
            // method from it.
            mSignRequiredUrls.put(uri, method);

            // Volley method codes 1 and 2 are POST and PUT. The form fields go into the signature
            // parameters so that the signature covers the body, which signing the connection does
            // not read.
            if (method == 1 /* POST */ || method == 2 /* PUT */) {
                HttpParameters additionalParameters = new HttpParameters();
                Map<String, String> params = ((DmmOAuthRequest) request).getParams();
                if (params != null) {
                    for (String key : params.keySet()) {
                        additionalParameters.put(key, OAuth.percentEncode(params.get(key)));
                    }
                }
                additionalParameters.put(OAUTH_REALM, uri);
                // When the consumer holds a token, a DmmApiAuthToken instance must exist to supply
                // the requestor id.
                if (mConsumer.getToken() != null) {
                    additionalParameters.put("xoauth_requestor_id", DmmApiAuthToken
                            .getInstance().getOAuthRequesterId());
                }
                mConsumer.setAdditionalParameters(additionalParameters);
            } else {
                // An earlier POST's body and realm must not enter this signature.
                mConsumer.setAdditionalParameters(null);
            }
        }
        return super.performRequest(request, additionalHeaders);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        // The entry is removed so that a later request to the same URL is not signed with a stale
        // method.
        if (mSignRequiredUrls.containsKey(url.toString())) {
            int method = mSignRequiredUrls.get(url.toString());
            mSignRequiredUrls.remove(url.toString());

            // The method must be set before sign, since the signature base string includes the
            // HTTP method. GET (code 0) keeps the connection's default method.
            if (method == 1 /* POST */ || method == 2 /* PUT */) {
                httpURLConnection.setRequestMethod(method == 1 ? "POST" : "PUT");
                httpURLConnection.setDoOutput(true);
            } else if (method == 3 /* DELETE */) {
                httpURLConnection.setRequestMethod("DELETE");
            }
            try {
                mConsumer.sign(httpURLConnection);
            } catch (OAuthException e) {
                // Signing failures surface as IOException, the checked type that createConnection
                // may throw.
                throw new IOException(e);
            }
        }
        if (httpURLConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) httpURLConnection).setHostnameVerifier(mHostnameVerifier);            
        }
        return httpURLConnection;
    }

}
