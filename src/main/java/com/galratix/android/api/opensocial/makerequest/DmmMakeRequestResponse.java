/*
 * Turns a makeRequest reply into a CallbackResponse. The reply's JSON is expected to hold one
 * entry keyed by the requested URL, and that entry's object value supplies the body, the status
 * code under rc and optional headers. getCallbackResponseData returns null when the reply or its
 * JSON is missing, or when the entry cannot be read as an object.
 */
package com.galratix.android.api.opensocial.makerequest;

import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DmmMakeRequestResponse {

	public static class CallbackResponse {

		private int mCode;

		private Object mBody;

		private String mUrl;

		private Map<String, String> mHeaders;

		/**
		 * レスポンスコードを取得します。
		 *
		 * @return レスポンスコード
		 */
		public int getCode() {
			return mCode;
		}

		/**
		 * レスポンスボディを取得します。
		 *
		 * @return レスポンスボディ
		 */
		public Object getBody() {
			return mBody;
		}

		/**
		 * レスポンスのURLを取得します。
		 *
		 * @return レスポンスのURL
		 */
		public String getUrl() {
			return mUrl;
		}

		/**
		 * レスポンスのヘッダを取得します。
		 *
		 * @return レスポンスのヘッダ
		 */
		public Map<String, String> getHeaders() {
			return mHeaders;
		}

		/**
		 * レスポンスが成功したかを返却します。
		 *
		 * @return 成功した場合はtrue、失敗した場合はfalse
		 */
		public boolean isSuccess() {
			// Integer division groups codes by hundreds, so 200 and 299 give 2 and count as
			// success, while 302 gives 3 and does not.
			return mCode / 100 == 2;
		}
	}

	public static CallbackResponse getCallbackResponseData(final DmmOpenSocialResponse res) {
		if(res == null || res.getJson() == null) {
			return null;
		}

		JSONObject json = res.getJson();

		// jsonから情報を取得
		JSONObject jsonObject = json;
		String url = null;
		CallbackResponse response = null;
		// Only the first key is used because of the break below: it becomes the URL and its value
		// replaces jsonObject. With no keys, url stays null and the root object itself is
		// converted.
		for(Iterator<String> iterator = jsonObject.keys(); iterator.hasNext();) {
			try {
				url = iterator.next();
				jsonObject = jsonObject.getJSONObject(url);
			} catch(JSONException e) {
				return null;
			}
			break;
		}

		Map<String, Object> map;
		try {
			map = Util.convertJsonToMap(jsonObject);
		} catch(JSONException e) {
			e.printStackTrace();
			return null;
		}

		response = new CallbackResponse();
		response.mUrl = url;
		response.mBody = map.get("body");
		response.mCode = (Integer) map.get("rc");

		// Headers stay null when absent or not a map; null header values are dropped and the rest
		// are kept through toString.
		if(map.containsKey("headers") && map.get("headers") instanceof Map) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> headers = (Map<String, Object>) map.get("headers");
				response.mHeaders = new HashMap<String, String>(headers.size());
				for(String key : headers.keySet()) {
					Object value = headers.get(key);
					if(value != null) {
						response.mHeaders.put(key, value.toString());
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				response.mHeaders = null;
			}
		}

		return response;
	}
}
