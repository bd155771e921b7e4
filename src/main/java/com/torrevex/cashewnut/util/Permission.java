/*
 * Checks and requests Android runtime permissions for one activity, and reports every permission
 * as granted below API level 23, where permissions are granted at install time. Each is* method
 * answers through checkPermission. The matching request method passes missing permissions to
 * ActivityCompat.requestPermissions with the requestCode chosen at construction, so results reach
 * the activity's onRequestPermissionsResult under that code. The phone request bundles three
 * permissions and shows an OK/Cancel explanation dialog before asking.
 */
package com.torrevex.cashewnut.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutApplication;

import java.util.ArrayList;
import java.util.List;

public class Permission extends ActivityCompat {
    private String TAG = "permission_log";
    /**
     * Request-code values callers can pass to the three-argument constructor; inside this class
     * they also label which permission the two-permission request is missing.
     */
    public static final int REQUEST_PREMISSION_STORAGE = 0;

    public static final int REQUEST_PREMISSION_MICRO_PHONE = 1;

    public static final int REQUEST_PERMISSION_PHONE = 2;

    public static final int REQUEST_PERMISSION_CONTACT = 3;

    private Activity activity;

    private Context context;

    private View view;

    /**
     * Code sent with every request; stays 0 (REQUEST_PREMISSION_STORAGE) when the two-argument
     * constructor is used.
     */
    private int requestCode = 0;

    public Permission(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public Permission(Activity activity, Context context,int requestType) {
        this.activity = activity;
        this.context = context;
        requestCode=requestType;
    }

    /**
     * Returns true only when both audio recording and external-storage write are granted.
     */
    public boolean isMicroPhonePermission(){
        if (android.os.Build.VERSION.SDK_INT > 22) {
            return (checkPermission(Manifest.permission.RECORD_AUDIO)
                    && checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        } else {
            return true;
        }
    }

    public boolean isStoragePermission() {

        if (android.os.Build.VERSION.SDK_INT > 22) {
            return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        } else {
            return true;
        }
    }

    public  boolean isCameraPermission(){
        if (android.os.Build.VERSION.SDK_INT > 22) {
         return  checkPermission(Manifest.permission.CAMERA);
        }
        else {
            return true;
        }
    }
    /**
     * Below API 23 the request methods do nothing, since the checks already report true.
     */
    public void cameraPermission(){
        if (android.os.Build.VERSION.SDK_INT > 22) {
            requestPermission(Manifest.permission.CAMERA);
        }
    }
    public boolean isContactPermission() {

        if (android.os.Build.VERSION.SDK_INT > 22) {
            return checkPermission(Manifest.permission.WRITE_CONTACTS);

        } else {
            return true;
        }
    }

    public boolean isPhonePermission() {

        if (android.os.Build.VERSION.SDK_INT > 22) {
            return checkPermission(Manifest.permission.READ_PHONE_STATE);

        } else {
            return true;
        }
    }

    public void storagePermission() {

        if (android.os.Build.VERSION.SDK_INT > 22) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    public void contactPermission() {

        if (android.os.Build.VERSION.SDK_INT > 22) {
            requestPermission(Manifest.permission.WRITE_CONTACTS);
        }
    }

    public void phonePermission() {

        if (android.os.Build.VERSION.SDK_INT > 22) {
            // Trace: if READ_PHONE_STATE is missing, addPermission returns false because its
            // rationale is ignored, so the flag is set and every missing one of the three is
            // requested; if only a permission with a pending rationale is missing, it is listed
            // but the flag stays false and nothing is requested.
            final List<String> permissionsList = new ArrayList<String>();
            boolean showRationale = false;

            if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE, true))
                showRationale = true;

            if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE, false))
                showRationale = true;

            if (!addPermission(permissionsList, Manifest.permission.READ_CONTACTS, false))
                showRationale = true;


            if (showRationale) {
                String message = CashewnutApplication.app.getResources().getString(R.string.permissions_str);

                requestPermission(permissionsList, showRationale, message);
            }
        }
    }

    public void microPhonePermission() {
        if (android.os.Build.VERSION.SDK_INT > 22) {
            requestPermission(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    public boolean checkPermission(String permission) {
        boolean bool = false;
        // 0 is PackageManager.PERMISSION_GRANTED; any other result, including denied, gives false.
        if (ContextCompat.checkSelfPermission(context, permission) == 0) {
            bool = true;

            return bool;
        }
        return bool;
    }

    private void requestPermission(String permission) {
        // Granted permissions are not requested again; both rationale branches send the same
        // request, so the rationale state does not change what is asked.
        if (!checkPermission(permission)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                ActivityCompat.requestPermissions(activity, new String[]{permission},
                        requestCode);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission},
                        requestCode);
            }
        }
    }

    /**
     * Asks only for whichever of the two permissions is missing, both in one request when neither
     * is granted, and does nothing when both are granted. The rationale is checked against the
     * microphone permission when only it is missing and against storage otherwise; the request
     * code is still the requestCode field.
     */
    private void requestPermission(String microphone, String writeExternalStorage) {
        String[] permission = null;
        boolean isMicrophoneGranted = checkPermission(microphone);
        boolean isWriteGranted = checkPermission(writeExternalStorage);
        int permissionType = 0;
        if (!isMicrophoneGranted && !isWriteGranted) {
            permission = new String[]{microphone, writeExternalStorage};
            permissionType = REQUEST_PREMISSION_MICRO_PHONE;
        } else {
            if (!isWriteGranted) {
                permission = new String[]{writeExternalStorage};
                permissionType = REQUEST_PERMISSION_PHONE;
            } else {
                if (!isMicrophoneGranted) {
                    permission = new String[]{microphone};
                    permissionType = REQUEST_PERMISSION_CONTACT;
                }
            }
        }
        if (permission != null) {
            if (permissionType == REQUEST_PERMISSION_CONTACT) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, microphone)) {
                    ActivityCompat.requestPermissions(activity, permission,
                            requestCode);
                } else {
                    ActivityCompat.requestPermissions(activity, permission,
                            requestCode);
                }
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, writeExternalStorage)) {
                    ActivityCompat.requestPermissions(activity, permission,
                            requestCode);
                } else {
                    ActivityCompat.requestPermissions(activity, permission,
                            requestCode);
                }
            }
        }
    }

    /**
     * An empty list does nothing; with showRationale true the request is sent only after the user
     * taps OK, and Cancel leaves the permissions unrequested.
     */
    private void requestPermission(final List<String> permissionsList, boolean showRationale, String message) {
        if (permissionsList.size() > 0) {
            if (showRationale) {
                showMessageOKCancel(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
                                        requestCode);
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
                        requestCode);
            }

        }
    }


    /**
     * Adds a permission that is not yet granted to the list, then returns false when no rationale
     * is due or ignoreRationale is set; returns true when the permission is already granted, or
     * when a rationale is due and not ignored.
     */
    private boolean addPermission(List<String> permissionsList, String permission, boolean ignoreRationale) {
        if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) || ignoreRationale)
                return false;
        }
        return true;
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // Cancel has no listener, so it only closes the dialog; touches outside the dialog do not
        // dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
