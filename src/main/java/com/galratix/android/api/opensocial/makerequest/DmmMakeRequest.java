/*
 * Sends an OpenSocial makeRequest call: the caller gathers post data, a callback URL and an
 * optional signature key, and connect builds a URL that carries them as query values and queues a
 * POST on a shared Volley queue. connectAsync picks one of two paths: when the security token
 * needs updating, it first queues a token request, stores the new token and then starts the direct
 * path. Each path stores a RequestInternal in mRequest and posts work to one static handler
 * thread, which blocks on the shared API mutex before queueing. The response, error and cancel
 * paths each clear mRequest under the instance lock, and only the first to find it set releases
 * the mutex and reports. connectSync waits on a semaphore for the async result, and the
 * unsupported interface methods throw.
 */
package com.galratix.android.api.opensocial.makerequest;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galratix.android.api.DmmApiSecurityToken;
import com.galratix.android.api.mobile.DmmApiRequest;
import com.galratix.android.api.mobile.DmmApiResponse;
import com.galratix.android.api.mobile.DmmMobileApiEndpoint;
import com.galratix.android.api.mobile.user.st.DmmUserStRequestCreateHelper;
import com.galratix.android.api.mobile.user.st.DmmUserStResponse;
import com.galratix.android.api.opensocial.DmmOpenSocialApi;
import com.galratix.android.api.opensocial.DmmOpenSocialCallback;
import com.galratix.android.api.opensocial.DmmOpenSocialEndpoint;
import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.api.opensocial.DmmParameterHelper;
import com.galratix.android.api.opensocial.error.DmmOpenSocialNotSupportMethodException;
import com.galratix.android.api.opensocial.error.DmmOpenSocialRuntimeException;
import com.galratix.android.auth.DmmAuthData;
import com.galratix.android.concurrent.DmmApiMutex;
import com.galratix.android.net.volley.oauth.DmmOAuthRequestQueue;
import com.galratix.android.net.volley.oauth.DmmOAuthStringRequest;
import com.galratix.android.oauth.DmmApiAuthToken;
import com.galratix.android.sdk.olgid.net.volley.DmmOlgIdRetryPolicy;
import com.galratix.android.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dmm makeRequest API.
 *
 */
public final class DmmMakeRequest implements DmmOpenSocialApi {
    /**
     * createRequestURL uses these to join the encoded post-data pairs into one "k=v&k=v" string.
     */
    private static final char EQUAL = '=';
    private static final char AMPERSAND = '&';
    /**
     * The security token goes outside the Uri builder. It is appended raw to the end of the URL,
     * which always has a query already.
     */
    private static final String PARAMETER_SECURITY_TOKEN_PREFIX = "&st=";

    /**
     * Guarded by its own monitor, not the instance lock, so the setters never wait on a running
     * connect. Connect works from a copy taken under this monitor.
     */
    private final Map<String, String> mPostData = new HashMap<String, String>();
    /**
     * Non-null from connect until the request ends. Whichever completion path (response, error or
     * cancel) first takes it under the instance lock and sets it to null is the only one that
     * releases the shared mutex, once the request has taken it, and invokes the callback.
     */
    private RequestInternal mRequest;
    /**
     * Read once per connect, when the URL is built. Changing it later does not affect a request
     * already started.
     */
    private String mCallbackUrl;
    private String mOAuthSignaturePublicKey;
    /**
     * Used only by the no-argument connectAsync. connectSync passes its own callback, so this one
     * gets no events from synchronous calls.
     */
    private DmmOpenSocialCallback mCallback;
    /**
     * Becomes the Volley request tag on the direct path. When it is null, this instance's hashCode
     * is used instead.
     */
    private String mTag;

    /**
     * request stays null until the handler thread has taken the mutex and queued. cancel relies on
     * that to know whether a mutex permit is held. statusCode is written on the Volley parsing
     * side and read by onResponse.
     */
    private static class RequestInternal {
        private DmmOpenSocialCallback callback;
        private Request request;
        private int statusCode;
    }

    // Background thread on which requests are prepared and queued
    private static HandlerThread sHandlerThread = new HandlerThread(
            DmmMakeRequest.class.getName());
    static {
        // The thread must be started before the Handler below asks for its looper.
        sHandlerThread.start();
    }
    /**
     * Shared by every instance. Posted tasks run one at a time in post order, and a task blocked
     * on the mutex holds up the tasks behind it.
     */
    private static Handler sHandler = new Handler(sHandlerThread.getLooper());

    /**
     * protected constructor.
     */
    protected DmmMakeRequest() {
    }

    /**
     * Set callback URL.
     *
     * @param callbackUrl
     *            The callback URL string
     *
     * @return The myself instance
     */
    public DmmMakeRequest setCallbackUrl(String callbackUrl) {
        // Not checked here. The value goes straight into the "url" query parameter.
        mCallbackUrl = callbackUrl;

        return this;
    }

    /**
     * Set post data.
     *
     * @param key
     *            The key for post data
     * @param value
     *            The value for post data
     *
     * @return The myself instance
     */
    public DmmMakeRequest addPostData(String key, String value) {
        synchronized (mPostData) {
            // A pair with a null key or a null value is dropped silently. A repeated key replaces
            // the earlier value.
            if (key != null && value != null) {
                if (mPostData.containsKey(key)) {
                    mPostData.remove(key);
                }
                mPostData.put(key, value);
            }
        }

        return this;
    }

    /**
     * Set post data map.
     *
     * @param postData
     *            The post data map.
     *
     * @return The myself instance
     */
    public DmmMakeRequest addPostData(Map<String, String> postData) {
        if (postData != null) {
            // The nested lock on the same map is reentrant, so the whole map goes in without
            // another thread's pairs interleaving. Null entries are skipped by the single-pair
            // overload.
            synchronized (mPostData) {
                for (String key : postData.keySet()) {
                    addPostData(key, postData.get(key));
                }
            }
        }
        return this;
    }

    /**
     * Clear post data.
     *
     * @return The myself instance
     */
    public DmmMakeRequest clearPostData() {
        synchronized (mPostData) {
            mPostData.clear();
        }

        return this;
    }

    /* (non-Javadoc)
     * @see com.galratix.android.api.opensocial.DmmOpenSocialApi#
     * setCallback(com.galratix.android.api.opensocial.DmmOpenSocialCallback)
     */
    @Override
    public DmmMakeRequest setCallback(DmmOpenSocialCallback callback) {
        // Stored for the public connectAsync. It is passed into each request when it starts, so
        // replacing it later does not redirect a running request.
        mCallback = callback;
        return this;
    }

    /**
     * Set OAuth signature public key.
     *
     * @param oauthSignaturePublicKey
     *            The OAuth signature public key string
     *
     * @return The myself instance
     */
    public DmmMakeRequest setOAuthSignaturePublicKey(String oauthSignaturePublicKey) {
        mOAuthSignaturePublicKey = oauthSignaturePublicKey;

        return this;
    }

    /* (non-Javadoc)
     * @see com.galratix.android.api.opensocial.DmmOpenSocialApi#setTag(java.lang.String)
     */
    @Override
    public DmmOpenSocialApi setTag(final String tag) {
        mTag = tag;
        return this;
    }

    /* (non-Javadoc)
     * @see com.galratix.android.api.opensocial.DmmOpenSocialApi#connectAsync()
     */
    @Override
    public void connectAsync() {
        // Throws IllegalStateException if a request from this instance has not finished or been
        // cancelled yet.
        connectAsync(mCallback);
    }

    /**
     * OpenSocial API connection (Async).
     *
     * @param callback
     */
    private synchronized void connectAsync(final DmmOpenSocialCallback callback) {
        // It is in execution?
        if (mRequest != null) {
            // mRequest is cleared by completion or cancel, so the same instance can be connected
            // again once it is cleared.
            throw new IllegalStateException("Request now executing in this instance.");
        }

        // Check initialize status
        DmmOpenSocialEndpoint endpoint =
                DmmOpenSocialEndpoint.getInstance();
        // These checks run on the caller's thread and throw before mRequest is set. A failed call
        // leaves the instance free to retry.
        if (endpoint == null) {
            throw new DmmOpenSocialRuntimeException(
                    "Api endpoint is not initialized.",
                    DmmOpenSocialRuntimeException.Kind.Uninitialized);
        }
        final DmmApiAuthToken token = DmmApiAuthToken.getInstance();
        if (token == null) {
            throw new DmmOpenSocialRuntimeException(
                    "Auth token is not initialized.",
                    DmmOpenSocialRuntimeException.Kind.Uninitialized);
        }
        // Needing an update sends the call through a token request first. Otherwise the
        // makeRequest goes out directly with the stored token.
        if (DmmApiSecurityToken.getInstance().isNeedSecurityTokenUpdate()) {
            connectAsyncWithSecurityTokenUpdate(callback);
        } else {
            connectAsyncWithoutSecurityTokenUpdate(callback);
        }
    }

    /**
     * OpenSocial API connection (Async). Directly connect MakeRequest API.
     * 直接MakeRequestに接続する.
     *
     * @param callback
     */
    private void connectAsyncWithoutSecurityTokenUpdate(final DmmOpenSocialCallback callback) {
        DmmOpenSocialEndpoint endpoint =
                DmmOpenSocialEndpoint.getInstance();
        final Map<String, String> param;
        synchronized (mPostData) {
            // Copied so that post data added after this point does not change the request being
            // sent.
            param = new HashMap<String, String>(mPostData);
        }
        final String callbackUrl = mCallbackUrl;
        // Tokens are read here on the calling thread, not when the task runs. On the chained path
        // this is after updateSecurityToken, so the new token is used.
        final String url = createRequestURL(
                endpoint,
                callbackUrl,
                param,
                DmmApiSecurityToken.getInstance().getSecurityToken(),
                DmmApiAuthToken.getInstance().getOAuthToken(),
                DmmApiAuthToken.getInstance().getOAuthTokenSecret(),
                mOAuthSignaturePublicKey);
        final RequestQueue queue = DmmOAuthRequestQueue.getInstance();
        // This throws before mRequest is set, so a later connect is not blocked.
        if (queue == null) {
            throw new DmmOpenSocialRuntimeException(
                    "Request Queue is not initialized.",
                    DmmOpenSocialRuntimeException.Kind.Uninitialized);
        }
        // Recorded before the task is posted, so a second connect or a cancel sees it at once.
        final RequestInternal internal = new RequestInternal();
        internal.callback = callback;
        synchronized (this) {
            mRequest = internal;
        }
        // The task holds the mutex from acquire until a completion handler or cancel releases it,
        // so only one request holding it runs at a time.
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    DmmApiMutex.getInstance().acquire();
                } catch (InterruptedException e) {
                    throw new DmmOpenSocialRuntimeException(
                            "Interrupted during mutex acquiring.",
                            e,
                            DmmOpenSocialRuntimeException.Kind.Interrupted);
                }
                // Sets the queue-wide OAuth token for this request. The token-update path clears
                // it instead before adding its own request.
                DmmOAuthRequestQueue.setOAuthToken();
                final Request request = new DmmOAuthStringRequest(
                        Method.Post.get(),
                        url,
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String stringObject) {
                                // Take-and-clear under the instance lock. If cancel or another
                                // handler already took the request, this response is ignored and
                                // nothing is released twice.
                                RequestInternal req;
                                synchronized (DmmMakeRequest.this) {
                                    req = mRequest;
                                    if (mRequest == null) {
                                        return;
                                    }
                                    mRequest = null;
                                }
                                // Released before the callback, so the callback may start another
                                // request without deadlocking on the mutex.
                                DmmApiMutex.getInstance().release();
                                DmmOpenSocialResponse response = new DmmOpenSocialResponse();
                                // Filled in by parseNetworkResponse below. It stays 0 if that
                                // never set it.
                                response.setHttpStatus(req.statusCode);
                                // If the body is not valid JSON, the stack trace is printed and
                                // the response is still reported as Success, without a JSON
                                // object.
                                try {
                                    response.setJsonResponse(convertStringResponseToJson(stringObject));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                response.setKind(DmmOpenSocialResponse.Kind.Success);
                                if (req.callback != null) {
                                    req.callback.onSuccess(DmmMakeRequest.this, response);
                                }
                            }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        RequestInternal req;
                        synchronized (DmmMakeRequest.this) {
                            req = mRequest;
                            if (mRequest == null) {
                                return;
                            }
                            mRequest = null;
                        }
                        DmmApiMutex.getInstance().release();
                        DmmOpenSocialResponse response = new DmmOpenSocialResponse();
                        response.setKind(DmmOpenSocialResponse.Kind.Failure);
                        // A Volley error with no network response, such as a timeout, leaves the
                        // HTTP status unset.
                        if (volleyError.networkResponse != null) {
                            response.setHttpStatus(volleyError.networkResponse.statusCode);
                        }
                        response.setCause(volleyError);
                        if (req.callback != null) {
                            req.callback.onFailure(DmmMakeRequest.this, response);
                        }
                    }
                }) {

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        // This runs before onResponse and records the status for it. A null
                        // NetworkResponse is recorded as 500.
                        if (mRequest != null) {
                            mRequest.statusCode = response != null ? response.statusCode : 500;
                        }
                        return super.parseNetworkResponse(response);
                    }
                };
                synchronized (DmmMakeRequest.this) {
                    // A cancel that came while this waited for the mutex has reported already.
                    if (mRequest != internal) {
                        // cancel found no queued request and so released no permit. This task
                        // undoes its own acquire here instead.
                        DmmApiMutex.getInstance().release();
                        return;
                    }
                    // From here on, cancel will both cancel this Volley request and release the
                    // mutex.
                    internal.request = request;
                }
                // The tag lets the queue's tag-based cancelAll reach this request. It defaults to
                // hashCode when no tag was set.
                request.setTag(mTag != null ? mTag : hashCode());
                queue.add(request);
            }
        });
    }

    /**
     * OpenSocial API connection (Async). this method need update security token.
     * security token更新が必要な接続を行う
     *
     * @param callback
     */
    private void connectAsyncWithSecurityTokenUpdate(final DmmOpenSocialCallback callback) {
        // Handlers for the token request. Each one takes and clears mRequest under the lock first,
        // so a result arriving after cancel is dropped.
        final DmmApiRequest.Callback networkCallback =
                new DmmApiRequest.Callback() {

                    @Override
                    public void onSuccess(DmmApiResponse data) {
                        RequestInternal req;
                        synchronized (DmmMakeRequest.this) {
                            req = mRequest;
                            if (mRequest == null) {
                                return;
                            }
                            mRequest = null;
                        }
                        // The mutex is released before chaining. The follow-up call posts a new
                        // task that acquires it again.
                        DmmApiMutex.getInstance().release();
                        if (data instanceof DmmUserStResponse) {
                            DmmUserStResponse response = (DmmUserStResponse) data;
                            if (response.isSuccess()) {
                                // The new token is stored globally before the follow-up call,
                                // whose URL builder reads it.
                                DmmApiSecurityToken.getInstance().updateSecurityToken(response.getSecurityToken());
                                try {
                                    // Errors thrown while starting the follow-up call, such as an
                                    // uninitialized endpoint or queue, are turned into a failure
                                    // callback; a failed token response is reported the same way.
                                    connectAsyncWithoutSecurityTokenUpdate(req.callback);
                                } catch (Exception e) {
                                    DmmOpenSocialResponse res = new DmmOpenSocialResponse();
                                    res.setKind(DmmOpenSocialResponse.Kind.Failure);
                                    res.setCause(e);
                                    req.callback.onFailure(
                                            DmmMakeRequest.this,
                                            res);
                                }
                            } else if (req.callback != null) {
                                DmmOpenSocialResponse res = new DmmOpenSocialResponse();
                                // The HTTP exchange succeeded but the body reported failure, so
                                // the status is set to 200 and the error number goes into the
                                // message.
                                res.setHttpStatus(200);
                                res.setKind(DmmOpenSocialResponse.Kind.Failure);
                                res.setCause(new DmmOpenSocialRuntimeException(
                                        "security token error " + response.getErrorNo(),
                                        DmmOpenSocialRuntimeException.Kind.Unknown));
                                req.callback.onFailure(DmmMakeRequest.this, res);
                            }
                        } else {
                            // Any response type other than the token response is reported as a
                            // failure with status 200.
                            DmmOpenSocialResponse response = new DmmOpenSocialResponse();
                            response.setHttpStatus(200);
                            response.setKind(DmmOpenSocialResponse.Kind.Failure);
                            response.setCause(new DmmOpenSocialRuntimeException(
                                    "unknown response body error",
                                    DmmOpenSocialRuntimeException.Kind.Unknown));
                            req.callback.onFailure(DmmMakeRequest.this, response);
                        }
                    }

                    @Override
                    public void onVolleyError(VolleyError volleyError) {
                        RequestInternal req;
                        synchronized (DmmMakeRequest.this) {
                            req = mRequest;
                            if (mRequest == null) {
                                return;
                            }
                            mRequest = null;
                        }
                        DmmApiMutex.getInstance().release();
                        DmmOpenSocialResponse response = new DmmOpenSocialResponse();
                        response.setKind(DmmOpenSocialResponse.Kind.Failure);
                        if (volleyError.networkResponse != null) {
                            response.setHttpStatus(volleyError.networkResponse.statusCode);
                        }
                        response.setCause(volleyError);
                        if (req.callback != null) {
                            req.callback.onFailure(DmmMakeRequest.this, response);
                        }
                    }

                    @Override
                    public void onParserError(Throwable throwable) {
                        RequestInternal req;
                        synchronized (DmmMakeRequest.this) {
                            req = mRequest;
                            if (mRequest == null) {
                                return;
                            }
                            mRequest = null;
                        }
                        DmmApiMutex.getInstance().release();
                        DmmOpenSocialResponse response = new DmmOpenSocialResponse();
                        response.setKind(DmmOpenSocialResponse.Kind.Failure);
                        response.setCause(throwable);
                        if (req.callback != null) {
                            req.callback.onFailure(DmmMakeRequest.this, response);
                        }
                    }
                };

        final RequestInternal internal = new RequestInternal();
        internal.callback = callback;
        // Written without its own lock because the only caller, connectAsync, is synchronized on
        // this instance.
        mRequest = internal;
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // Blocks the shared handler thread until the mutex is free.
                    DmmApiMutex.getInstance().acquire();
                } catch (InterruptedException e) {
                    // Interrupted while waiting, so no permit is held and none is released.
                    // Failure is reported only if cancel has not already taken the request.
                    synchronized (DmmMakeRequest.this) {
                        if (mRequest != internal) {
                            return;
                        }
                        mRequest = null;
                    }
                    DmmOpenSocialResponse response = new DmmOpenSocialResponse();
                    response.setKind(DmmOpenSocialResponse.Kind.Failure);
                    response.setCause(new DmmOpenSocialRuntimeException(
                            "Interrupted during mutex acquiring.",
                            e,
                            DmmOpenSocialRuntimeException.Kind.Interrupted));
                    if (callback != null) {
                        callback.onFailure(DmmMakeRequest.this, response);
                    }
                    return;
                }

                // The request is built, stored and queued inside one lock, so cancel sees either
                // no request (and nothing to release) or a queued one.
                synchronized (DmmMakeRequest.this) {
                    // A cancel that came while this waited for the mutex has reported already.
                    if (mRequest != internal) {
                        DmmApiMutex.getInstance().release();
                        return;
                    }
                    DmmUserStRequestCreateHelper helper =
                            new DmmUserStRequestCreateHelper(
                                    DmmMobileApiEndpoint.
                                    getInstance().getUserStEndpoint());
                    helper.setUniqueID(DmmAuthData.getInstance().getUniqueId());
                    // The token request is sent with the queue-wide OAuth token cleared, the
                    // opposite of the direct path.
                    DmmOAuthRequestQueue.clearOAuthToken();
                    DmmApiRequest req = new DmmApiRequest(helper, networkCallback)
                            .setRetryPolicy(new DmmOlgIdRetryPolicy());
                    mRequest.request = req.getRequest();
                    DmmOAuthRequestQueue.getInstance().add(mRequest.request);
                }
            }

        });
    }

    /* (non-Javadoc)
     * @see com.galratix.android.api.opensocial.DmmOpenSocialApi#connectSync()
     */
    @Override
    public DmmOpenSocialResponse connectSync() {

        // The method blocks until a result arrives, so calling it on the UI thread throws.
        if (Util.isUIThread()) {
            throw new IllegalStateException("This method can not call from Main Thread...");
        }
        final DmmOpenSocialResponse response = new DmmOpenSocialResponse();
        // One permit is taken at once, leaving zero. The first callback's release is what lets the
        // wait loop below finish.
        final Semaphore semaphore = new Semaphore(1);
        semaphore.tryAcquire();
        // Errors thrown by connectAsync, such as a request already running or missing
        // initialization, reach the caller directly.
        connectAsync(new DmmOpenSocialCallback() {

            @Override
            public void onSuccess(DmmOpenSocialApi sender, DmmOpenSocialResponse res) {
                try {
                    // The finally makes sure the waiting thread is woken even if copying the
                    // result throws.
                    response.setFrom(res);
                } finally {
                    semaphore.release();
                }
            }

            @Override
            public void onCancel(DmmOpenSocialApi sender) {
                // cancel posts this to the main thread. The waiting thread is never the main
                // thread, so this can run while it waits.
                response.setKind(DmmOpenSocialResponse.Kind.Cancel);
                semaphore.release();
            }

            @Override
            public void onFailure(DmmOpenSocialApi sender, DmmOpenSocialResponse res) {
                try {
                    response.setFrom(res);
                } finally {
                    semaphore.release();
                }
            }

        });

        try {
            // The wait polls with a 100 ms timeout and sleeps 100 ms between polls. A result
            // arriving at 150 ms is seen at about 200 ms: the first try times out at 100, the
            // sleep lasts to 200, and the second try succeeds at once.
            while (!semaphore.tryAcquire(100L, TimeUnit.MILLISECONDS)) {
                Thread.sleep(100L);
            }
        } catch (InterruptedException e) {
            // On interrupt, the flag is restored and the response is returned as it stands,
            // possibly with no kind set.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        // The semaphore is local to this call, so the extra permit has no effect after return.
        semaphore.release();
        return response;
    }

    /* (non-Javadoc)
     * @see com.galratix.android.api.opensocial.DmmOpenSocialApi#cancel()
     */
    @Override
    public synchronized void cancel() {
        // Cancelling takes the request unless a completion handler has already taken it, stops
        // the queued Volley request and releases the mutex here, not on the handler thread, which
        // may be blocked waiting for it; a request that has not started yet holds no mutex.
        final RequestInternal req = mRequest;
        // With no request pending, cancel does nothing and no onCancel is sent.
        if (req != null) {
            mRequest = null;
            // A null request means the handler task has not yet queued anything. That task holds
            // the permit it gets and releases it itself when it sees mRequest changed.
            if (req.request != null) {
                req.request.cancel();
                DmmApiMutex.getInstance().release();
            }
            // onCancel is always delivered on the main thread, whichever thread called cancel.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    if (req.callback != null) {
                        req.callback.onCancel(DmmMakeRequest.this);
                    }
                }

            });
        }
    }

    private JSONObject convertStringResponseToJson(final String result) throws JSONException {
        // Anything before the first '{' is skipped. If there is no '{', the whole text is parsed
        // and fails with JSONException.
        int index = result.indexOf('{');
        // For "xx{\"a\":1}", indexOf gives 2 and the text parsed is "{\"a\":1}". With no '{',
        // indexOf gives -1, Math.max makes it 0, and the whole text is parsed.
        String s = result.substring(Math.max(index, 0));
        return new JSONObject(s);
    }

    /**
     * Builds the makeRequest URL. Keys and values inside postData are form-encoded and joined into
     * "k1=v1&k2=v2", which the Uri builder then encodes as one query value.
     */
    private String createRequestURL(
            final DmmOpenSocialEndpoint endpoint,
            final String callbackUrl,
            final Map<String, String> postData,
            final String securityToken,
            final String oauthToken,
            final String oauthTokenSecret,
            final String oauthSignaturePublicKey) {
        // The fixed parameters are appended in this order. Only url, postData, the tokens and the
        // optional key vary per call.
        Uri.Builder builder = Uri.parse(endpoint.getMakeRequestEndpoint()).buildUpon();
        builder.appendQueryParameter(Query.Url.KEY, callbackUrl);
        builder.appendQueryParameter(Query.HttpMethod.KEY, Query.HttpMethod.VALUE);
        builder.appendQueryParameter(Query.Headers.KEY, Query.Headers.VALUE);
        StringBuilder post = new StringBuilder("");
        if (postData != null) {
            for (Map.Entry<String, String> entry : postData.entrySet()) {
                // For {a: "x y"}, this gives "a=x%20y&", and the trailing '&' is then removed.
                // appendQueryParameter encodes it again, so '%', '=' and '&' become part of the
                // single postData value.
                post.append(Uri.encode(entry.getKey())).append(EQUAL).append(Uri.encode(entry.getValue()));
                post.append(AMPERSAND);
            }
            // An empty map leaves nothing to trim, and postData is sent with an empty value.
            if (post.length() > 0) {
                post.deleteCharAt(post.length() - 1);
            }
        }
        builder.appendQueryParameter(Query.PostData.KEY, post.toString());
        builder.appendQueryParameter(Query.Authz.KEY, Query.Authz.VALUE);
        builder.appendQueryParameter(Query.ContentType.KEY, Query.ContentType.VALUE);
        builder.appendQueryParameter(Query.NumberOfEntry.KEY, Query.NumberOfEntry.VALUE);
        builder.appendQueryParameter(Query.GettingSummary.KEY, Query.GettingSummary.VALUE);
        builder.appendQueryParameter(Query.SignOwner.KEY, Query.SignOwner.VALUE);
        builder.appendQueryParameter(Query.SignViewer.KEY, Query.SignViewer.VALUE);
        builder.appendQueryParameter(Query.Container.KEY, Query.Container.VALUE);
        builder.appendQueryParameter(Query.BypassSpecificationCache.KEY, Query.BypassSpecificationCache.VALUE);
        builder.appendQueryParameter(Query.GetFullHeader.KEY, Query.GetFullHeader.VALUE);
        builder.appendQueryParameter(Query.OAuthRequestToken.KEY, oauthToken);
        builder.appendQueryParameter(Query.OAuthRequestTokenSecret.KEY, oauthTokenSecret);
        // The signature key parameter is added only when one was set.
        if (oauthSignaturePublicKey != null) {
            builder.appendQueryParameter(Query.OAuthSignaturePublicKey.KEY, oauthSignaturePublicKey);
        }
        return builder.build().toString() + PARAMETER_SECURITY_TOKEN_PREFIX + securityToken;
    }

    /**
     * Fixed names and values for the makeRequest query string, read only by createRequestURL.
     */
    private interface Query {
        interface Url {
            String KEY = "url";
        }
        interface HttpMethod {
            String KEY = "httpMethod";
            String VALUE = "POST";
        }
        interface Headers {
            String KEY = "headers";
            String VALUE = "application/x-www-form-urlencoded";
        }
        interface PostData {
            String KEY = "postData";
        }
        interface Authz {
            String KEY = "authz";
            String VALUE = "signed";
        }
        interface ContentType {
            String KEY = "contentType";
            String VALUE = "JSON";
        }
        interface NumberOfEntry {
            String KEY = "numEntries";
            String VALUE = "3";
        }
        interface GettingSummary {
            String KEY = "getSummaries";
            String VALUE = "false";
        }
        interface SignOwner {
            String KEY = "signOwner";
            String VALUE = "true";
        }
        interface SignViewer {
            String KEY = "signViewer";
            String VALUE = "true";
        }
        interface Container {
            String KEY = "container";
            String VALUE = "dmm";
        }
        interface BypassSpecificationCache {
            String KEY = "bypassSpecCache";
            String VALUE = "";
        }
        interface GetFullHeader {
            String KEY = "getFullHeaders";
            String VALUE = "false";
        }
        interface OAuthRequestToken {
            String KEY = "OAUTH_REQUEST_TOKEN";
        }
        interface OAuthRequestTokenSecret {
            String KEY = "OAUTH_REQUEST_TOKEN_SECRET";
        }
        interface OAuthSignaturePublicKey {
            String KEY = "OAUTH_SIGNATURE_PUBLICKEY";
        }
    }

/*
 * 
 * Not supported methods.
 * 
 */

    @Override
    public DmmOpenSocialApi clearParameter() {
        // Of the parameter methods, only the DmmMakeRequestParameter form of addParameter is
        // supported. Each other override throws.
        throw new DmmOpenSocialNotSupportMethodException(
                "clearParameter not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi addParameter(DmmParameterHelper helper) {
        // Any other helper type throws here, before any field is changed.
        if (!(helper instanceof DmmMakeRequestParameter)) {
            throw new DmmOpenSocialNotSupportMethodException(
                    "Must set DmmMakeRequestParameter class instance.");
        }
        DmmMakeRequestParameter parameter = (DmmMakeRequestParameter) helper;
        // The callback URL and signature key are overwritten even when the parameter's value is
        // null. Post data is merged, and entries the parameter holds with null values are dropped
        // by addPostData.
        setCallbackUrl(parameter.getCallbackUrl());
        setOAuthSignaturePublicKey(parameter.getSignaturePublicKey());
        return this.addPostData(parameter.getPostData());
    }

    @Override
    public DmmOpenSocialApi addParameter(Map<String, Object> map) {
        throw new DmmOpenSocialNotSupportMethodException(
                "addParameter(Map<String, Object>) not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi addParameter(JSONObject jsonObject) throws JSONException {
        throw new DmmOpenSocialNotSupportMethodException(
                "addParameter not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi addParameter(String key, Object value) {
        throw new DmmOpenSocialNotSupportMethodException(
                "addParameter not support in MakeRequest API.");
    }

    /**
     * Each setId overload throws, because a makeRequest call does not take ids.
     */
    @Override
    public DmmOpenSocialApi setId(List<String> id) {
        throw new DmmOpenSocialNotSupportMethodException(
                "setId not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi setId(String[] arrayId) {
        throw new DmmOpenSocialNotSupportMethodException(
                "setId not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi setId(String id) {
        throw new DmmOpenSocialNotSupportMethodException(
                "setId not support in MakeRequest API.");
    }

    /**
     * The selector, guid, request type and method setters all throw. The HTTP method is fixed to
     * POST in the query and in the Volley request.
     */
    @Override
    public DmmOpenSocialApi setSelector(Selector selector) {
        throw new DmmOpenSocialNotSupportMethodException(
                "setSelector not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi setSelector(String selector) {
        throw new DmmOpenSocialNotSupportMethodException(
                "setSelector not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi setGuid(Guid guid) {
        throw new DmmOpenSocialNotSupportMethodException(
                "setGuid not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi setGuid(String guid) {
        throw new DmmOpenSocialNotSupportMethodException(
                "setGuid not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi setRequestType(RequestType requestType) {
        throw new DmmOpenSocialNotSupportMethodException(
                "setRequestType not support in MakeRequest API.");
    }

    @Override
    public DmmOpenSocialApi setMethod(Method method) {
        throw new DmmOpenSocialNotSupportMethodException(
                "setMethod not support in MakeRequest API.");
    }

}
