// Stand-in for the Sinch SDK (not served; no network): builds a client for one user.
package com.sinch.android.rtc;

import android.content.Context;

public class SinchClientBuilder {
	private Context context;
	private String userId;

	public SinchClientBuilder context(Context context) {
		this.context = context.getApplicationContext();
		return this;
	}

	public SinchClientBuilder userId(String userId) {
		this.userId = userId;
		return this;
	}

	/** There is no Sinch service to present the application's credentials to. */
	public SinchClientBuilder applicationKey(String applicationKey) {
		return this;
	}

	public SinchClientBuilder applicationSecret(String applicationSecret) {
		return this;
	}

	public SinchClientBuilder environmentHost(String environmentHost) {
		return this;
	}

	public SinchClient build() {
		if (context == null) {
			throw new IllegalStateException("SinchClientBuilder needs a context");
		}
		return new SinchClient(context, userId);
	}
}
