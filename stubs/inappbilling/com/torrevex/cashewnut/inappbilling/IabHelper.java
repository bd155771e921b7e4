// Stand-in for Play in-app billing's IabHelper (the Play Store can't be had here). It answers as a
// device without Play billing for purchases: setup succeeds, nothing is owned, no product can be
// described or bought, and nothing can be consumed. Results come on the main looper, one operation at a time.
package com.torrevex.cashewnut.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean setupDone;
	private boolean disposed;
	private String asyncOperation;

	/** The key would check the store's signatures; no signed purchase ever reaches this helper. */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	static String getResponseDesc(int response) {
		switch (response) {
		case BILLING_RESPONSE_RESULT_OK:
			return "OK";
		case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
			return "Billing Unavailable";
		case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
			return "Item unavailable";
		case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
			return "Item not owned";
		default:
			return "Unknown response " + response;
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (setupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		setupDone = true;
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/** Nothing is owned; asking for product details fails, as the store describes no product. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final boolean describe = querySkuDetails && moreSkus != null && !moreSkus.isEmpty();
		startAsync("refresh inventory", new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(describe
						? new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Error refreshing inventory (querying prices of items).")
						: new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		startAsync("launchPurchaseFlow", new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Unable to buy item " + sku), null);
			}
		});
	}

	/** No purchase flow ever waits for an activity result here. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		startAsync("consume", new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
						"Error consuming sku " + (purchase != null ? purchase.getSku() : null)));
			}
		});
	}

	public void dispose() {
		disposed = true;
		handler.removeCallbacksAndMessages(null);
	}

	/** Like the helper it stands for: one operation at a time, after setup; the result comes later. */
	private void startAsync(final String operation, final Runnable result) {
		checkNotDisposed();
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
		if (asyncOperation != null) {
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation ("
					+ asyncOperation + ") is in progress.");
		}
		asyncOperation = operation;
		handler.post(new Runnable() {
			public void run() {
				asyncOperation = null;
				result.run();
			}
		});
	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}
}
