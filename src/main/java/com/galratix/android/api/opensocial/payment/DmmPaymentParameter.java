/*
 * Collects the callback URL, message and items for a payment request and exposes them as one map
 * through getParameterMap, the DmmParameterHelper method. Items are kept by reference and turned
 * into string maps only when the map is built, so later changes to an added item still show up.
 */
package com.galratix.android.api.opensocial.payment;

import com.galratix.android.api.opensocial.DmmParameterHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 決済/発行時に必要なパラメータを設定します。
 *
 */
public class DmmPaymentParameter implements DmmParameterHelper {

	public interface Field {

		/**
		 * コールバックURLのフィールド名
		 */
		String CALLBACK_URL = "callbackUrl";

		/**
		 * メッセージのフィールド名
		 *
		 */
		String MESSAGE = "message";

		/**
		 * 商品のフィールド名
		 *
		 */
		String ITEMS = "paymentItems";
	}

	private String mCallbackUrl;
	private String mMessage;
	private List<DmmPaymentItem> mPaymentItems;

	public DmmPaymentParameter() {
		mPaymentItems = new ArrayList<DmmPaymentItem>();
	}

	/**
	 * 商品を追加します。
	 *
	 * @param emItem 商品情報
	 * @return DMMPaymentRequest決済パラメータ
	 */
	public DmmPaymentParameter addItem(final DmmPaymentItem emItem) {
		// Null is accepted here and skipped when the map is built.
		mPaymentItems.add(emItem);
		return this;
	}

	/**
	 * コールバックURLを指定します。
	 *
	 * @param url コールバックURL
	 * @return DMMPaymentRequest決済パラメータ
	 */
	public DmmPaymentParameter setCallbackUrl(final String url) {
		mCallbackUrl = url;
		return this;
	}

	/**
	 * メッセージを指定します。
	 *
	 * @param message メッセージ
	 * @return DMMPaymentRequest決済パラメータ
	 */
	public DmmPaymentParameter setMessage(final String message) {
		mMessage = message;
		return this;
	}

	@Override
	public Map<String, Object> getParameterMap() {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put(Field.CALLBACK_URL, mCallbackUrl);
		map.put(Field.MESSAGE, mMessage);

		// The items list is always present, and is empty when no non-null item was added, while
		// the URL and message may be null.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for(DmmPaymentItem item : mPaymentItems) {
			if(item != null) {
				list.add(item.getParameterMap());
			}
		}

		map.put(Field.ITEMS, list);

		return map;
	}
}
