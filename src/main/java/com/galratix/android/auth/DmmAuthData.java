/*
 * Keeps one process-wide pair of IDs behind synchronized static methods. createInstance stores
 * values only when no instance exists, so a second call is ignored until clearInstance runs.
 * getInstance returns null before the first call or after clearing.
 */
package com.galratix.android.auth;

public class DmmAuthData {
	private static DmmAuthData sInstance;

	private String mUniqueId;
	private String mSecureId;

	/**
	 * クラスのインスタンスを作成します。
	 *
	 * @param uniqueId ユニークID
	 * @param secureId セキュアID
	 */
	public static synchronized void createInstance(final String uniqueId, final String secureId) {
		if(sInstance == null) {
			sInstance = new DmmAuthData();
			sInstance.mUniqueId = uniqueId;
			sInstance.mSecureId = secureId;
		}
	}

	/**
	 *
	 * クラスのインスタンスをクリアします。
	 */
	public static synchronized void clearInstance() {
		sInstance = null;
	}

	/**
	 *
	 * クラスのインスタンスを取得します。
	 *
	 * @return クラスのインスタンス
	 */
	public static synchronized DmmAuthData getInstance() {
		return sInstance;
	}

	/**
	 *
	 * ユニークID取得します。
	 *
	 * @return ユニークID
	 */
	public String getUniqueId() {
		return this.mUniqueId;
	}

	/**
	 *
	 * セキュアID取得します。
	 *
	 * @return セキュアID
	 */
	public String getSecureId() {
		return this.mSecureId;
	}

	/**
	 *
	 * インスタンスが使用可能な状態かを返却します。
	 *
	 * @return 使用可能な場合はtrue、使用不可能な場合はfalse
	 */
	public boolean isAvailable() {
		// Both IDs must be non-null and non-empty for the instance to be usable.
		return this.mUniqueId != null && !"".equals(this.mUniqueId) &&
				this.mSecureId != null && !"".equals(this.mSecureId);
	}
}
