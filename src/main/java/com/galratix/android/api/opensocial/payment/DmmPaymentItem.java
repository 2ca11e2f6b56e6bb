/*
 * Holds one payment item, filled through chained setters that each return this. getParameterMap
 * flattens it to string fields under the Field key names for a request. valueOf rebuilds an item
 * from a parsed response map and rejects any map that lacks a field.
 */
package com.galratix.android.api.opensocial.payment;

import java.util.HashMap;
import java.util.Map;

public class DmmPaymentItem {

	/**
	 * Key names shared by the outgoing map and the incoming map, so both directions use the same
	 * names.
	 */
	public interface Field {
		String ID = "itemId";
		String NAME = "itemName";
		String IMAGE_URL = "imageUrl";
		String DESCRIPTION = "description";
		String UNIT_PRICE = "unitPrice";
		String QUANTITY = "quantity";
	}

	private String mId;
	private String mName;
	private String mImageUrl;
	private String mDescription;
	private int mUnitPrice;
	private int mQuantity;

	/**
	 * 商品IDを設定します。
	 *
	 * @param id 商品ID
	 * @return DMMPaymentItem商品情報
	 */
	public DmmPaymentItem setId(final String id) {
		mId = id;
		return this;
	}

	/**
	 * 商品名を設定します。
	 *
	 * @param name 商品名
	 * @return DMMPaymentItem商品情報
	 */
	public DmmPaymentItem setName(final String name) {
		mName = name;
		return this;
	}

	/**
	 * 商品画像のURLを設定します。
	 *
	 * @param url 商品画像のURL
	 * @return DMMPaymentItem商品情報
	 */
	public DmmPaymentItem setImageUrl(final String url) {
		mImageUrl = url;
		return this;
	}

	/**
	 * 商品の説明を設定します。
	 *
	 * @param description 商品の説明
	 * @return DMMPaymentItem商品情報
	 */
	public DmmPaymentItem setDescription(final String description) {
		mDescription = description;
		return this;
	}

	/**
	 * 商品の単価を設定します。
	 *
	 * @param unit 商品の単価
	 * @return DMMPaymentItem商品情報
	 */
	public DmmPaymentItem setUnitPrice(final int unit) {
		mUnitPrice = unit;
		return this;
	}

	/**
	 * 商品の個数を設定します。
	 *
	 * @param quantity 商品の個数
	 * @return DMMPaymentItem商品情報
	 */
	public DmmPaymentItem setQuantity(final int quantity) {
		mQuantity = quantity;
		return this;
	}

	/**
	 * Numbers are written as decimal strings, so a unit price of 500 becomes "500"; unset string
	 * fields go in as null values rather than being left out.
	 */
	Map<String, String> getParameterMap() {
		Map<String, String> fields = new HashMap<String, String>();

		fields.put(Field.ID, mId);
		fields.put(Field.NAME, mName);
		fields.put(Field.IMAGE_URL, mImageUrl);
		fields.put(Field.DESCRIPTION, mDescription);
		fields.put(Field.UNIT_PRICE, Integer.toString(mUnitPrice));
		fields.put(Field.QUANTITY, Integer.toString(mQuantity));

		return fields;
	}

	/**
	 * Returns null unless all six fields are present; each value is read through toString, so both
	 * the number 3 and the string "3" give a quantity of 3.
	 */
	static DmmPaymentItem valueOf(final Map<String, Object> map) {
		if(map == null) {
			return null;
		}

		DmmPaymentItem item = new DmmPaymentItem();

		Object object = map.get(Field.ID);
		if(object == null) {
			return null;
		}
		item.mId = object.toString();

		object = map.get(Field.NAME);
		if(object == null) {
			return null;
		}
		item.mName = object.toString();

		object = map.get(Field.IMAGE_URL);
		if(object == null) {
			return null;
		}
		item.mImageUrl = object.toString();

		object = map.get(Field.DESCRIPTION);
		if(object == null) {
			return null;
		}
		item.mDescription = object.toString();

		object = map.get(Field.UNIT_PRICE);
		if(object == null) {
			return null;
		}
		// A value whose text is not a plain integer, such as "3.5", makes the whole item null
		// rather than leaving a default of 0.
		try {
			item.mUnitPrice = Integer.parseInt(object.toString());
		} catch(NumberFormatException e) {
			return null;
		}

		object = map.get(Field.QUANTITY);
		if(object == null) {
			return null;
		}
		try {
			item.mQuantity = Integer.parseInt(object.toString());
		} catch(NumberFormatException e) {
			return null;
		}

		return item;
	}

	/**
	 * 商品IDを取得します。
	 *
	 * @return 商品ID
	 */
	public String getId() {
		return mId;
	}

	/**
	 * 商品名を取得します。
	 *
	 * @return 商品名
	 */
	public String getName() {
		return mName;
	}

	/**
	 * 商品画像のURLを取得します。
	 *
	 * @return 商品画像のURL
	 */
	public String getImageUrl() {
		return mImageUrl;
	}

	/**
	 * 商品の説明を取得します。
	 *
	 * @return 商品の説明
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * 商品単価を取得します。
	 *
	 * @return 商品単価
	 */
	public int getUnitPrice() {
		return mUnitPrice;
	}

	/**
	 * 商品の個数を取得します。
	 *
	 * @return 商品の個数
	 */
	public int getQuantity() {
		return mQuantity;
	}
}
