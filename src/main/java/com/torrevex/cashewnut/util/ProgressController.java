package com.torrevex.cashewnut.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.torrevex.cashew.R;

/**
 * One app-wide "please wait" dialog for tasks started from a screen.
 */
public class ProgressController {
	private static final String TAG = "ProgressController ";
	private static ProgressDialog progressDialog;

	public static void showProgressDialog(Context context) {
		dismissProgressDialog();
		progressDialog = ProgressDialog.show(context, "", context.getString(R.string.login_please_wait), true, false);
	}

	/** Safe when nothing is shown or the screen is already gone. */
	public static void dismissProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		progressDialog = null;
	}
}
