/*
 * Carries the outcome of an OpenSocial call: its kind, HTTP status, JSON body and any exception.
 * The body is stored twice, once as a transient JSONObject and once as a Map copy that is written
 * when the object is serialized. getJson rebuilds the JSONObject from that map when only the map
 * is present, for example after deserialization. setFrom copies another response field by field.
 */
package com.galratix.android.api.opensocial;

import com.galratix.android.util.Util;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class DmmOpenSocialResponse
 * @brief レスポンスを保持するクラス
 */
public class DmmOpenSocialResponse implements Serializable {

    private static final long serialVersionUID = -2993775661007944927L;

    /**
     * Starts null, so isSuccess, isCancel and isFailure all return false until setKind is called.
     */
    private Kind mKind;

    private int mHttpStatus;

    /**
     * Skipped during serialization; after deserialization it is null and is rebuilt on demand from
     * mJsonInternal.
     */
    private transient JSONObject mJsonResponse;

    private Map<String, Object> mJsonInternal;

    private Throwable mCause;

    /**
     * 成功しているかを返す
     *
     * @return 成功しているか
     */
    public boolean isSuccess() {
        return mKind == Kind.Success;
    }

    /**
     * 操作がキャンセルされたかどうかを返す
     *
     * @return キャンセルされたか
     */
    public boolean isCancel() {
        return mKind == Kind.Cancel;
    }

    /**
     * 失敗しているかを返す
     *
     * @return 失敗しているか
     */
    public boolean isFailure() {
        return mKind == Kind.Failure;
    }

    public Kind getKind() {
        return mKind;
    }

    /**
     * @return HTTPステータス
     */
    public int getHttpStatusCode() {
        return mHttpStatus;
    }

    /**
     * @return JSONデータ
     */
    public JSONObject getJson() {
        // The rebuilt object is cached in mJsonResponse, so later calls return the same instance.
        if (mJsonResponse == null && mJsonInternal != null) {
            mJsonResponse = new JSONObject(mJsonInternal);
        }
        return this.mJsonResponse;
    }

    /**
     * @return レスポンス取得までの間に発生した例外
     */
    public Throwable getCause() {
        return mCause;
    }

    public void setKind(Kind pKind) {
        this.mKind = pKind;
    }

    public void setHttpStatus(int pHttpStatus) {
        this.mHttpStatus = pHttpStatus;
    }

    public void setJsonResponse(JSONObject pJson) {
        try {
            // If conversion fails, the stack trace is printed and the previous map stays in place,
            // while mJsonResponse still takes the new object.
            mJsonInternal = Util.convertJsonToMap(pJson);
        } catch ( JSONException jsonException ) {
            jsonException.printStackTrace();
        }

        mJsonResponse = pJson;
    }

    public void setCause(Throwable pCause) {
        this.mCause = pCause;
    }

    public enum Kind {
        Success,

        Failure,

        Cancel
    }

    public void setFrom(DmmOpenSocialResponse pSource){
        if (pSource != null) {
            this.setKind(pSource.getKind());
            this.setHttpStatus(pSource.getHttpStatusCode());
            // Goes through getJson rather than the field, so a deserialized source still passes
            // its body on.
            this.setJsonResponse(pSource.getJson());
            this.setCause(pSource.getCause());
        }

    }
}
