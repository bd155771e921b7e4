// Stand-in for Play in-app billing's helper set (the Play Store can't be had here): the outcome of a billing step.
package com.torrevex.cashewnut.inappbilling;

public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message == null || message.trim().length() == 0 ? IabHelper.getResponseDesc(response)
				: message + " (response: " + IabHelper.getResponseDesc(response) + ")";
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
