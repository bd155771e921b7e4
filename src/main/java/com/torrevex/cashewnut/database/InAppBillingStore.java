/*
 * Forwards each call unchanged to the DBInAppMapper singleton and returns its result. Row ids,
 * update counts and bill lookups therefore follow that mapper's rules, and nothing is cached here.
 */
package com.torrevex.cashewnut.database;

import com.torrevex.cashewnut.database.mappers.DBInAppMapper;
import com.torrevex.cashewnut.model.InAppBillingModel;

/**
 * Bills of in-app purchases, keyed by the server's bill id.
 */
public class InAppBillingStore {
	public long saveInAppBillingData(InAppBillingModel model) {
		return DBInAppMapper.getInstance().insert(model);
	}

	public InAppBillingModel getInAppBillingData(String billId) {
		return DBInAppMapper.getInstance().getInAppBillingData(billId);
	}

	/**
	 * The two update methods differ only in which mapper method they call; both pick the row by
	 * billId.
	 */
	public int updateInAppGoogleDataByBillId(InAppBillingModel model, String billId) {
		return DBInAppMapper.getInstance().updateInAppDataToGoogleById(model, billId);
	}

	public int updateInAppSthithiDataByBillId(InAppBillingModel model, String billId) {
		return DBInAppMapper.getInstance().updateInAppDataToSthithiById(model, billId);
	}
}
