/*
 * Builds one OpenSocial request per instance and runs it through a Volley queue on a shared
 * background thread. Setters record the method, request type, guid, selector, ids and parameters.
 * connectAsync builds the URL through the subclass's buildUrl and the JSON body on the caller's
 * thread. It then posts work that takes a global mutex, switches the queue's OAuth token by
 * request type and enqueues the request. mRequest is the shared state between connect, cancel and
 * the listeners: whoever nulls it first under the instance lock releases the mutex and delivers
 * the only callback. connectSync blocks a worker thread on that same async path.
 */
package com.galratix.android.api.opensocial.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galratix.android.api.opensocial.DmmOpenSocialApi;
import com.galratix.android.api.opensocial.DmmOpenSocialCallback;
import com.galratix.android.api.opensocial.DmmOpenSocialEndpoint;
import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.api.opensocial.DmmParameterHelper;
import com.galratix.android.api.opensocial.error.DmmOpenSocialRuntimeException;
import com.galratix.android.concurrent.DmmApiMutex;
import com.galratix.android.net.volley.oauth.DmmOAuthJsonObjectRequest;
import com.galratix.android.net.volley.oauth.DmmOAuthRequestQueue;
import com.galratix.android.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DmmOpenSocialApiImpl implements DmmOpenSocialApi {

    /**
     * One thread shared by all instances, so mutex waits and request setup from every instance run
     * in post order; it is started in the static block before its looper is taken for sHandler.
     */
    private static HandlerThread sHandlerThread = new HandlerThread(DmmOpenSocialApiImpl.class.getName());
    private static Handler sHandler;

    static {
        sHandlerThread.start();
        sHandler = new Handler(sHandlerThread.getLooper());
    }

    /**
     * Defaults are GET and Batch; Batch makes the handler clear the OAuth token before sending,
     * and only Request sets it.
     */
    protected Method mMethod = Method.Get;
    protected RequestType mType = RequestType.Batch;
    protected String mGuid;
    protected String mSelector;
    /**
     * Read by subclasses when they build the URL; each setId overload replaces the whole list.
     */
    protected List<String> mIds = new ArrayList<>();
    /**
     * Guarded by its own monitor in the add and clear methods; it is turned into the JSON body
     * when connectAsync runs, not when the request is sent.
     */
    protected final Map<String, Object> mParameter = new HashMap<>();

    private DmmOpenSocialCallback mCallback;
    private String mTag;
    /**
     * The request in flight: non-null from connectAsync until a listener, the interrupt path or
     * cancel nulls it under this instance's lock.
     */
    private RequestInternal mRequest;

    @Override
    public DmmOpenSocialApi setMethod(Method method) {
        mMethod = method;
        return this;
    }

    @Override
    public DmmOpenSocialApi setRequestType(RequestType type) {
        mType = type;
        return this;
    }

    @Override
    public DmmOpenSocialApi setGuid(Guid guid) {
        // A null Guid leaves the current guid unchanged, while setGuid(String) with null clears
        // it.
        return (guid != null) ? setGuid(guid.get()) : this;
    }

    @Override
    public DmmOpenSocialApi setGuid(String guid) {
        mGuid = guid;
        return this;
    }

    @Override
    public DmmOpenSocialApi setSelector(Selector selector) {
        return (selector != null) ? setSelector(selector.get()) : this;
    }

    @Override
    public DmmOpenSocialApi setSelector(String selector) {
        mSelector = selector;
        return this;
    }

    @Override
    public DmmOpenSocialApi setId(String id) {
        // Unlike the array form, this always replaces the list and stores even a null id.
        mIds.clear();
        mIds.add(id);
        return this;
    }

    @Override
    public DmmOpenSocialApi setId(String[] ids) {
        // A null array keeps the old ids, and null entries are skipped, so {"a", null} leaves just
        // ["a"].
        if (ids != null) {
            mIds.clear();
            for (String id : ids) {
                if (id != null) {
                    mIds.add(id);
                }
            }
        }
        return this;
    }

    @Override
    public DmmOpenSocialApi setId(List<String> ids) {
        if (ids != null) {
            mIds.clear();
            // Entries are copied as given, including nulls.
            mIds.addAll(ids);
        }
        return this;
    }

    @Override
    public DmmOpenSocialApi addParameter(String key, Object item) {
        synchronized (mParameter) {
            if (key != null && item != null) {
                // A later value for a key replaces the earlier one; a null key or value is ignored
                // rather than removing the entry.
                if (mParameter.containsKey(key)) {
                    mParameter.remove(key);
                }
                mParameter.put(key, item);
            }
            return this;
        }
    }

    @Override
    public DmmOpenSocialApi addParameter(JSONObject params) throws JSONException {
        synchronized (mParameter) {
            if (params != null) {
                // The nested calls take the same monitor again, which Java locks allow.
                addParameter(Util.convertJsonToMap(params));
            }
            return this;
        }
    }

    @Override
    public DmmOpenSocialApi addParameter(Map parameters) {
        synchronized (mParameter) {
            if (parameters != null) {
                for (Object key : parameters.keySet()) {
                    // Keys of any type are stored by their string form; null values are dropped by
                    // the two-argument overload.
                    addParameter(key.toString(), parameters.get(key));
                }
            }
            return this;
        }
    }

    @Override
    public DmmOpenSocialApi addParameter(DmmParameterHelper helper) {
        synchronized (mParameter) {
            if (helper != null) {
                addParameter(helper.getParameterMap());
            }
            return this;
        }
    }

    @Override
    public DmmOpenSocialApi clearParameter() {
        synchronized (mParameter) {
            mParameter.clear();
            return this;
        }
    }

    @Override
    public DmmOpenSocialApi setCallback(DmmOpenSocialCallback callback) {
        mCallback = callback;
        return this;
    }

    @Override
    public DmmOpenSocialApi setTag(String tag) {
        mTag = tag;
        return this;
    }

    @Override
    public DmmOpenSocialResponse connectSync() {
        // Blocking the main thread here could hang it, because a cancel delivers onCancel through
        // the main looper.
        if (Util.isUIThread()) {
            throw new IllegalStateException("This method can not call from Main Thread...");
        }
        final DmmOpenSocialResponse response = new DmmOpenSocialResponse();
        // One permit is taken at once, leaving 0; any of the three callbacks releases it, taking
        // the count back to 1 so the loop below can acquire it.
        final Semaphore semaphore = new Semaphore(1);
        semaphore.tryAcquire();
        connectAsync(new DmmOpenSocialCallback() {
            @Override
            public void onSuccess(DmmOpenSocialApi sender, DmmOpenSocialResponse res) {
                try {
                    // The release sits in finally so the waiting thread is freed even if copying
                    // the result throws.
                    response.setFrom(res);
                } finally {
                    semaphore.release();
                }
            }

            @Override
            public void onCancel(DmmOpenSocialApi sender) {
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
            // Each missed 100 ms try also sleeps 100 ms, so a finished request can be noticed up
            // to about 200 ms late.
            while (!semaphore.tryAcquire(100, TimeUnit.MILLISECONDS)) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // On interrupt it stops waiting, restores the interrupt flag and returns the response
            // as filled so far, while the request itself carries on.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        semaphore.release();
        return response;
    }

    @Override
    public synchronized void connectAsync() {
        // Uses the callback set by setCallback, under the same instance lock as cancel.
        connectAsync(mCallback);
    }

    /**
     * Builds the url and body on the caller's thread, so a missing endpoint throws here and not on
     * the handler thread. The request is recorded here too, so a second connect or a cancel sees it
     * at once.
     */
    private synchronized void connectAsync(DmmOpenSocialCallback callback) {
        // Only one request per instance at a time; once the first finishes or is cancelled, the
        // instance can connect again with the same settings.
        if (mRequest != null) {
            throw new IllegalStateException("Request now executing in this instance.");
        }
        // The queue, URL and body are checked before mRequest is set, so a failed call throws on
        // the caller's thread and leaves the instance free to retry.
        RequestQueue queue = DmmOAuthRequestQueue.getInstance();
        if (queue == null) {
            throw new DmmOpenSocialRuntimeException("Uninitialized Request Queue", DmmOpenSocialRuntimeException.Kind.Uninitialized);
        }
        String url = buildUrl();
        JSONObject json = createJson();
        // The handler compares mRequest with this object to tell its own request from one made
        // after a cancel and reconnect.
        final RequestInternal internal = new RequestInternal();
        internal.callback = callback;
        mRequest = internal;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Held from here until a listener or cancel releases it, so requests that take
                    // it run one after another.
                    DmmApiMutex.getInstance().acquire();
                } catch (InterruptedException e) {
                    // On interrupt the mutex was never taken, so it reports failure without
                    // releasing it, unless a cancel has reported already.
                    synchronized (DmmOpenSocialApiImpl.this) {
                        if (mRequest != internal) {
                            return;
                        }
                        mRequest = null;
                    }
                    DmmOpenSocialResponse response = new DmmOpenSocialResponse();
                    response.setKind(DmmOpenSocialResponse.Kind.Failure);
                    response.setCause(new DmmOpenSocialRuntimeException("Interrupted during mutex acquiring.", e,
                            DmmOpenSocialRuntimeException.Kind.Interrupted));
                    if (callback != null) {
                        callback.onFailure(DmmOpenSocialApiImpl.this, response);
                    }
                    return;
                }
                // The queue's token state is switched only while the mutex is held, so another
                // request taking the mutex can't change it before this one ends.
                if (mType == RequestType.Request) {
                    DmmOAuthRequestQueue.setOAuthToken();
                } else {
                    DmmOAuthRequestQueue.clearOAuthToken();
                }
                // url and json were captured at connect time, but mMethod and mType are read here,
                // so setters called before this runs still take effect.
                final Request request = new DmmOAuthJsonObjectRequest(mMethod.get(), url, json, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        RequestInternal req;
                        synchronized (DmmOpenSocialApiImpl.this) {
                            // Checking and clearing under the lock means this and cancel never
                            // both report; if cancel won, it already released the mutex.
                            req = mRequest;
                            if (mRequest == null) {
                                return;
                            }
                            mRequest = null;
                        }
                        DmmApiMutex.getInstance().release();
                        DmmOpenSocialResponse res = new DmmOpenSocialResponse();
                        // Written by parseNetworkResponse before delivery; it stays 0 if that
                        // never ran for this record.
                        res.setHttpStatus(req.statusCode);
                        res.setJsonResponse(response);
                        res.setKind(DmmOpenSocialResponse.Kind.Success);
                        if (req.callback != null) {
                            req.callback.onSuccess(DmmOpenSocialApiImpl.this, res);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        RequestInternal req;
                        synchronized (DmmOpenSocialApiImpl.this) {
                            req = mRequest;
                            if (mRequest == null) {
                                return;
                            }
                            mRequest = null;
                        }
                        DmmApiMutex.getInstance().release();
                        DmmOpenSocialResponse res = new DmmOpenSocialResponse();
                        res.setKind(DmmOpenSocialResponse.Kind.Failure);
                        // networkResponse is null when no HTTP reply arrived, such as on a
                        // timeout, and then the status stays unset.
                        if (error.networkResponse != null) {
                            Log.e("DMM SDK", new String(error.networkResponse.data));
                            res.setHttpStatus(error.networkResponse.statusCode);
                        }
                        res.setCause(error);
                        if (req.callback != null) {
                            req.callback.onFailure(DmmOpenSocialApiImpl.this, res);
                        }
                    }
                }) {
                    @Override
                    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                        if (mRequest != null) {
                            // When Volley passes no response, it records 500.
                            mRequest.statusCode = response != null ? response.statusCode : 500;
                        }
                        return super.parseNetworkResponse(response);
                    }
                };
                synchronized (DmmOpenSocialApiImpl.this) {
                    // A cancel that came while this waited for the mutex has reported already.
                    if (mRequest != internal) {
                        // Cancel found no started request and released nothing, so the mutex taken
                        // above is given back here.
                        DmmApiMutex.getInstance().release();
                        return;
                    }
                    // Storing the request marks it started, so from here a cancel aborts it and
                    // releases the mutex.
                    internal.request = request;
                }
                // Without a tag, the instance's hashCode is used, so one tag covers each request
                // from this instance.
                request.setTag(mTag != null ? mTag : hashCode());
                queue.add(request);
            }
        });

    }

    @Override
    public synchronized void cancel() {
        final RequestInternal req = mRequest;
        if (req != null) {
            // Taken and released here, not on the handler thread, which may be blocked waiting for
            // the mutex; a request that has not started yet holds no mutex.
            mRequest = null;
            if (req.request != null) {
                req.request.cancel();
                DmmApiMutex.getInstance().release();
            }
            // onCancel always runs later on the main thread, with the callback captured at connect
            // and not the current mCallback.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (req.callback != null) {
                        req.callback.onCancel(DmmOpenSocialApiImpl.this);
                    }
                }
            });
        }
    }


    private String buildUrl() {
        DmmOpenSocialEndpoint endpoint = DmmOpenSocialEndpoint.getInstance();
        // Throws Kind.Uninitialized before any request state is recorded.
        if (endpoint == null) {
            throw new DmmOpenSocialRuntimeException("Api endpoint is not initialized.", DmmOpenSocialRuntimeException.Kind.Uninitialized);
        }
        return buildUrl(endpoint);
    }

    private JSONObject createJson() {
        // An empty parameter map sends no body at all rather than an empty JSON object.
        return mParameter.isEmpty() ? null : new JSONObject(mParameter);
    }

    /**
     * Called on the connecting thread with a non-null endpoint; the subclass forms the URL from it
     * and the fields set above.
     */
    protected abstract String buildUrl(@NonNull DmmOpenSocialEndpoint endpoint);

    /**
     * Per-connect record: callback is fixed at connect, request is set once the handler enqueues
     * it, and statusCode is filled by parseNetworkResponse.
     */
    private static class RequestInternal {
        private Request request;
        private DmmOpenSocialCallback callback;
        private int statusCode;
    }
}
