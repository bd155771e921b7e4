package com.torrevex.cashewnut.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;

import com.torrevex.cashewnut.activities.FingerPrintHelper;

/**
 * Starts a fingerprint scan through FingerPrintHelper (success goes out as
 * NotificationCenter.FingerPrintSucess). When the scan times out, or after a lock-out, it asks
 * the screen's handler (message 1000) to start it again.
 */
@TargetApi(23)
public class FingerPrintClass {
	private static final int MSG_AUTH = 1000;
	private static final long LOCKOUT_MS = 30000;
	private final Context context;

	public FingerPrintClass(Context context) {
		this.context = context;
	}

	public void checkFingerPrint(final Handler handler) {
		FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
		if (manager == null || !manager.isHardwareDetected()) {
			return;
		}
		new FingerPrintHelper(context) {
			@Override
			public void onAuthenticationError(int errMsgId, CharSequence errString) {
				TorrevexLog.i("FingerPrintClass " + errString);
				if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT) {
					handler.sendEmptyMessage(MSG_AUTH);
				} else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
					handler.sendEmptyMessageDelayed(MSG_AUTH, LOCKOUT_MS);
				}
			}
		}.startAuth(manager, null);
	}
}
