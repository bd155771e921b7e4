// Stand-in for Play in-app billing's helper set (the Play Store can't be had here): a purchase as signed by the store.
package com.torrevex.cashewnut.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String sku;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		sku = new JSONObject(jsonPurchaseInfo).optString("productId");
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
