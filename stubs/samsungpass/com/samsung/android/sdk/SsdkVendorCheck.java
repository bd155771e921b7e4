// Stand-in for the Samsung SDK's vendor check (not served).
package com.samsung.android.sdk;

import android.os.Build;

public class SsdkVendorCheck {

	public static boolean isSamsungDevice() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}
}
