/*
 * Handles fingerprint authentication on API 23 and later. startAuth checks the USE_FINGERPRINT
 * permission and, when granted, starts FingerprintManager with this object as the callback. A
 * finger that isn't recognised shows a toast. A match posts FingerPrintSucess through
 * NotificationCenter with the stored context. Error and help callbacks do nothing.
 */
package com.torrevex.cashewnut.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.util.NotificationCenter;

//FingerprintManager.AuthenticationCallback- for reading fingerprint

@TargetApi(23)
public class FingerPrintHelper extends FingerprintManager.AuthenticationCallback {

    private CancellationSignal cancellationSignal;
    private Context context;

    public FingerPrintHelper(Context context) {
        this.context = context;
    }

    public void startAuth(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        // A new signal is made on each call, so each session can be cancelled on its own.
        cancellationSignal = new CancellationSignal();

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {
            // Without the permission it returns quietly and no callback will ever fire.
            return;
        }
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {

    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, final CharSequence helpString) {

    }

    @Override
    public void onAuthenticationFailed() {
        // Runs for a finger that doesn't match; the sensor stays active for another try.
        CashewnutApplication.showFingerPrintToast(context, context.getString(R.string.Fingerprint_error));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.FingerPrintSucess,context);
    }
}
