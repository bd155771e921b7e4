package com.torrevex.cashewnut.sthithi.connection;

import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.model.InAppBillingModel;
import com.torrevex.cashewnut.util.TorrevexLog;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Bills of in-app purchases on the account server: a bill is opened before the purchase and the
 * store's signed purchase is handed in against it. All calls are blocking.
 */
public class SthithiInAppBillingHandler {
	private static final String TAG = SthithiInAppBillingHandler.class.getSimpleName() + " ";
	private static SthithiInAppBillingHandler instance = null;

	public static synchronized SthithiInAppBillingHandler getInstance() {
		if (instance == null) {
			instance = new SthithiInAppBillingHandler();
		}
		return instance;
	}

	private SthithiInAppBillingHandler() {
	}

	private static String email() {
		return ProfileStore.getInstance().getTorrevexData().getTorrevexId();
	}

	/** Opens a bill for the product of this app; the reply text, "" when there is none. */
	public String getBillIdDetailsForPurchase() {
		return AccountHandler.getInstance().post(email(), "bill/new", "password", AccountHandler.storedPassword(),
				"cashew_id", DBAccountsMapper.getInstance().getAccount().getCashewnutId(),
				"product_id", AppConfiguration.PRODUCT_ID);
	}

	/** The bill of a bill/new answer; the whole answer is kept as the request details. */
	public static InAppBillingModel parseBillIdDetailsForPurchase(String response) {
		try {
			JSONObject json = new JSONObject(response);
			InAppBillingModel model = new InAppBillingModel();
			model.setSthithiBillId(json.getString("bill_id"));
			model.setSthithiBillDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
			model.setSthithiBillRequestDetails(response);
			return model;
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return null;
	}

	public String sendPurchaseBillDetails(String billId, JSONObject purchase, String signature) {
		return AccountHandler.getInstance().post(email(), "bill/" + billId + "/purchase", "password", AccountHandler.storedPassword(),
				"purchase", purchase.toString(), "signature", signature);
	}
}
