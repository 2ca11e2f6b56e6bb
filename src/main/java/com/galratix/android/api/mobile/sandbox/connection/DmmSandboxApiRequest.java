/*
 * Wraps one Volley StringRequest built from a request helper and turns its outcome into calls on
 * the Callback interface. The constructor builds a success listener and an error listener, then
 * creates the request with the helper's method, endpoint and POST parameters. It finally stores
 * the helper as the request's tag, and both listeners read the helper back from that tag to find
 * the sandbox response class and parse the body. Callers take the request from getRequest() to
 * queue it, optionally after setRetryPolicy().
 */
package com.galratix.android.api.mobile.sandbox.connection;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galratix.android.api.mobile.DmmApiRequestCreatedHelper;

import java.util.Map;

import org.json.JSONObject;

/**
 * Volleyのレスポンスをパースして、独自のコールバックを返す。
 */
public class DmmSandboxApiRequest {

    /** リクエスト */
    private StringRequest mRequest = null;

    /**
     * コンストラクタ。
     *
     * @param helper   リクエスト生成ヘルパー
     * @param callback コールバック（nullの場合は何もしない）
     */
    public DmmSandboxApiRequest(final DmmApiRequestCreatedHelper helper, Callback callback) {

        // Putting the no-op callback in place of null lets both listeners call fCallback without
        // null checks.
        final Callback fCallback = (callback != null) ? callback : EMPTY_CALLBACK;

        // リスナーを作成
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The listener runs only after the request is queued, by which time the
                // constructor has assigned mRequest and set the tag.
                Object obj = mRequest.getTag();
                DmmApiRequestCreatedHelper helper = (obj instanceof DmmApiRequestCreatedHelper) ? (DmmApiRequestCreatedHelper) obj : null;

                //Null or Classチェック
                Class<? extends DmmSandboxApiResponse> clazz = (helper != null) ? helper.getSandboxResponseClass() : null;

                // When no sandbox response class is available, the response is dropped without any
                // callback.
                if (clazz != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // Malformed JSON or a failure inside parse both end in onParserError
                        // rather than onVolleyError.
                        DmmSandboxApiResponse object = DmmSandboxApiResponse.parse(json, helper.getSandboxResponseClass());
                        fCallback.onSuccess(object);
                    } catch (Exception e) {
                        //パースエラー
                        fCallback.onParserError(e);
                    }
                }
            }
        };

        // エラーリスナーを作成
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;

                // A failure that carried no response body goes straight to onVolleyError.
                if ((networkResponse != null) && (networkResponse.data != null)) {
                    Object obj = mRequest.getTag();
                    DmmApiRequestCreatedHelper helper = (obj instanceof DmmApiRequestCreatedHelper) ? (DmmApiRequestCreatedHelper) obj : null;
                    //Null or Classチェック
                    Class<?> clazz = (helper != null) ? helper.getSandboxResponseClass() : null;

                    // Without a sandbox response class the body cannot be read, so the error goes
                    // to onVolleyError.
                    if (clazz != null) {

                        try {
                            // The error body is decoded as UTF-8. A body that parses is reported
                            // through onSuccess, so the server's error result arrives in the
                            // parsed response instead of through onVolleyError.
                            JSONObject json = new JSONObject(new String(networkResponse.data, "utf-8"));
                            DmmSandboxApiResponse object = DmmSandboxApiResponse.parse(json, helper.getSandboxResponseClass());
                            fCallback.onSuccess(object);
                        } catch (Exception e) {
                            //パースできない場合はVolleyエラーとして通知
                            fCallback.onVolleyError(error);
                        }

                    } else {
                        fCallback.onVolleyError(error);
                    }
                } else {
                    fCallback.onVolleyError(error);
                }
            }
        };

        //リクエストを作成
        mRequest = new StringRequest(helper.getMethod(), helper.getEndpoint(), listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley sends these as the form-encoded body; they come from the helper's
                // getPostParameter(), not getParameter().
                return helper.getPostParameter();
            }
        };

        //タグを利用して、レスポンスに利用可能な項目を設定する。
        mRequest.setTag(helper);
    }

    /**
     * リクエスト取得。
     *
     * @return リクエストクラス
     */
    public StringRequest getRequest() {
        return mRequest;
    }

    /**
     * リクエスト再送設定。
     *
     * @param policy ポリシー
     * @return インスタンス(Builder用)
     */
    public DmmSandboxApiRequest setRetryPolicy(RetryPolicy policy) {
        // Changes the policy of the same StringRequest that getRequest() returns, and returns this
        // so calls can be chained.
        mRequest.setRetryPolicy(policy);
        return this;
    }

    /**
     * 何もしないコールバック。
     */
    protected static final Callback EMPTY_CALLBACK = new Callback() {
        @Override
        public void onSuccess(DmmSandboxApiResponse response) {
        }

        @Override
        public void onParserError(Throwable throwable) {
        }

        @Override
        public void onVolleyError(VolleyError error) {
        }
    };

    /**
     * リクエストコールバック。
     */
    public interface Callback {
        /**
         * 正常終了時。
         *
         * @param response デフォルトレスポンス
         */
        void onSuccess(DmmSandboxApiResponse response);

        /**
         * パースエラー時（不正なJSON等）。
         *
         * @param throwable 発生した例外
         */
        void onParserError(Throwable throwable);

        /**
         * Volleyエラー時
         *
         * @param error Volleyエラー
         */
        void onVolleyError(VolleyError error);
    }
}
