// Stand-in for Play in-app billing's helper set (the Play Store can't be had here): a product's store listing.
package com.torrevex.cashewnut.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final String price;
	private final String description;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		price = o.optString("price");
		description = o.optString("description");
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
