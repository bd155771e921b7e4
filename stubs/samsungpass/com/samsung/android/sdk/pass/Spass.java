// Stand-in for the Samsung Pass SDK (not served): no device here has Samsung Pass, so initialize
// reports it unsupported and no feature can be asked for.
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

public class Spass {
	public static final int DEVICE_FINGERPRINT = 0;

	public void initialize(Context context) throws SsdkUnsupportedException {
		throw new SsdkUnsupportedException(SsdkVendorCheck.isSamsungDevice()
				? "Samsung Pass is not available on this device" : "Vendor is not supported");
	}

	public boolean isFeatureEnabled(int type) {
		throw new UnsupportedOperationException("Samsung Pass is not available on this device");
	}
}
