/*
 * Maps numeric payment status codes to constants, and valueOf treats any unknown code as Error, so
 * 3 gives Cancel and 7 gives Error.
 */
package com.galratix.android.api.opensocial.payment;

public enum DmmPaymentStatus {

	Created(1), Complete(2), Cancel(3), Error(4);

	private int mStatus;

	private DmmPaymentStatus(final int status) {
		this.mStatus = status;
	}

	static DmmPaymentStatus valueOf(final int status) {
		DmmPaymentStatus result = Error;

		for(DmmPaymentStatus s : DmmPaymentStatus.values()) {
			if(s.mStatus == status) {
				result = s;
				break;
			}
		}

		return result;
	}
}
