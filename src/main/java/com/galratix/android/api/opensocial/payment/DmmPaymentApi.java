/*
 * Builds the request URL for the payment command by appending path segments to the endpoint.
 */
package com.galratix.android.api.opensocial.payment;

import android.support.annotation.NonNull;

import com.galratix.android.api.opensocial.DmmOpenSocialEndpoint;
import com.galratix.android.api.opensocial.impl.DmmOpenSocialApiImpl;

public final class DmmPaymentApi extends DmmOpenSocialApiImpl {

	private final static String COMMAND = "payment";

	@Override
	protected String buildUrl(@NonNull final DmmOpenSocialEndpoint endpoint) {
		StringBuilder builder = new StringBuilder(endpoint.getEndpoint());

		builder.append('/').append(COMMAND);
		builder.append('/').append(mGuid);
		builder.append('/').append(mSelector);
		builder.append('/').append("@app");

		// Only the first id is appended, so an endpoint E with one id X yields
		// E/payment/mGuid/mSelector/@app/X.
		if(!mIds.isEmpty()) {
			builder.append('/').append(mIds.get(0));
		}

		return builder.toString();
	}

	protected DmmPaymentApi() {
		super();
	}

}
