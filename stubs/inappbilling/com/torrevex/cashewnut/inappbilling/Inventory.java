// Stand-in for Play in-app billing's helper set (the Play Store can't be had here): owned purchases and known products.
package com.torrevex.cashewnut.inappbilling;

/**
 * What the store told about this account: here it owns nothing and describes no product.
 */
public class Inventory {

	/** Null for a product the store did not describe. */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	/** Null when the product is not owned. */
	public Purchase getPurchase(String sku) {
		return null;
	}
}
