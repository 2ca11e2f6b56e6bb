/*
 * Reads a payment API reply from the object under entry and exposes it through getters. Two shapes
 * count as success: one carrying transactionUrl, which also needs orderedTime, and one without it,
 * which needs message and a paymentItems list. Parsing stops at the first missing required value,
 * leaving isSuccess false while any fields already read stay set.
 */
package com.galratix.android.api.opensocial.payment;

import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DmmPaymentResponse {

	/**
	 * DMM決済に必要なAPIレスポンスの構造を表したKey定数です。
	 *
	 */
	public interface Keys {

		String Root = "entry";

		String PaymentId = "paymentId";

		String Status = "status";

		String TransactionURL = "transactionUrl";

		String OrderedTime = "orderedTime";

		String Message = "message";

		String PaymentItems = "paymentItems";
	}

	/**
	 * Set true only at the two points where a complete shape has been read.
	 */
	private boolean mPaymentResponse;

	private String mPaymentId;

	private DmmPaymentStatus mStatus;
	private String mTransactionUrl;
	private String mOrderedTime;

	private String mMessage;

	private List<DmmPaymentItem> mPaymentItems;

	public DmmPaymentResponse(final DmmOpenSocialResponse res) {
		if(res != null && res.getJson() != null) {
			this.parse(res.getJson());
		}
	}

	/**
	 * Any exception, such as a status that is not an integer, is caught below, so a parse error
	 * does not escape the constructor and isSuccess stays false.
	 */
	private void parse(final JSONObject json) {
		try {
			Map<String, Object> map;
			Object object;

			object = json.get(Keys.Root);
			if(object instanceof JSONObject) {
				map = Util.convertJsonToMap((JSONObject) object);

				object = map.get(Keys.PaymentId);
				if(object == null) {
					return;
				}
				this.mPaymentId = object.toString();

				object = map.get(Keys.Status);
				if(object == null) {
					return;
				}
				// Status text is parsed as an integer and mapped by DmmPaymentStatus.valueOf, so
				// an unknown code such as 9 becomes Error.
				this.mStatus = DmmPaymentStatus.valueOf(Integer.parseInt(object.toString()));

				object = map.get(Keys.TransactionURL);
				if(object != null) {
					this.mTransactionUrl = object.toString();
				}

				if(this.mTransactionUrl != null) {
					object = map.get(Keys.OrderedTime);
					if(object == null) {
						return;
					}
					this.mOrderedTime = object.toString();

					this.mPaymentResponse = true;
					return;
				}

				object = map.get(Keys.Message);
				if(object == null) {
					return;
				}
				this.mMessage = object.toString();

				object = map.get(Keys.PaymentItems);
				if(!(object instanceof List<?>)) {
					return;
				}
				List<?> list = (List<?>) object;
				this.mPaymentItems = new ArrayList<DmmPaymentItem>(list.size());
				// Entries that are not maps, or that fail DmmPaymentItem.valueOf, are dropped, so
				// the list can be shorter than the reply's.
				for(Object o : list) {
					if(o instanceof Map<?, ?>) {
						@SuppressWarnings("unchecked")
						DmmPaymentItem item = DmmPaymentItem.valueOf((Map<String, Object>) o);
						if(item != null) {
							this.mPaymentItems.add(item);
						}
					}
				}
				this.mPaymentResponse = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 決済レスポンスが成功したかを返却します。
	 *
	 * @return 成功した場合はtrue、失敗した場合はfalse。
	 */
	public boolean isSuccess() {
		return this.mPaymentResponse;
	}

	/**
	 * 決済レスポンスの決済IDを返却します。
	 *
	 * @return 決済ID
	 */
	public String getPaymentId() {
		return this.mPaymentId;
	}

	/**
	 * 決済レスポンスの決済ステータスを返却します。
	 *
	 * @return 決済ステータス
	 */
	public DmmPaymentStatus getStatus() {
		return this.mStatus;
	}

	/**
	 * 決済レスポンスの決済確定URLを返却します。
	 *
	 * @return 決済確定URL
	 */
	public String getTransactionUrl() {
		return this.mTransactionUrl;
	}

	/**
	 * 決済レスポンスの受注時刻を返却します。
	 *
	 * @return 受注時刻
	 */
	public String getOrderedTime() {
		return this.mOrderedTime;
	}

	/**
	 * 商品情報の一覧を返却します。
	 *
	 * @return 商品情報の一覧
	 */
	public List<DmmPaymentItem> getPaymentItems() {
		// Returns a copy, or an empty list when no items were read, so callers never get null and
		// cannot change the stored list.
		if(this.mPaymentItems != null) {
			return new ArrayList<DmmPaymentItem>(this.mPaymentItems);
		} else {
			return new ArrayList<DmmPaymentItem>();
		}
	}

	/**
	 * リクエストに対するレスポンスメッセージを返却します。
	 *
	 * @return リクエストレスポンスメッセージ
	 */
	public String getMessage() {
		return this.mMessage;
	}
}
