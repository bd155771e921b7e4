/*
 * Shows the signed-in user's profile: name, email, account id and mobile number, plus a profile
 * picture in a collapsing toolbar whose scrim colours are taken from that picture. Profile values
 * come from ProfileStore and DBAccountsMapper through setUserData, which runs in onCreate and
 * again in onResume. To change the picture, the options menu opens selectImage, which starts the
 * camera or a gallery picker; onActivityResult then hands the result to a handler that writes an
 * upright JPEG, and setProfilePicture reloads it, refreshes the memory cache and posts a profile
 * update. Result code 100 from a child screen starts UpdateFormDataTask, whose server status
 * decides whether the screen refreshes, asks for device activation or blocks with a dialog.
 * cashewid, currentPicturePath and dataModel are shared across these steps.
 */
package com.torrevex.cashewnut.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.sthithi.connection.SubscriptionHandler;
import com.torrevex.cashewnut.util.ContactPhotoHandler;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.NotificationCenter;
import com.torrevex.cashewnut.util.Permission;
import com.torrevex.cashewnut.util.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends CashewnutActivity implements OnClickListener {
    /**
     * Log calls join this tag directly to the exception message, with no separator between them.
     */
    private static String TAG = "ReportActivity";

    TextView registration_details, lomentid, editUserName, editMobileNumber, primary_name, primary_email, mobileNumber, cashewnutId;
    CollapsingToolbarLayout collapsingToolbar;
    private FloatingActionButton fab;
    ImageView expandedImage;
    AppBarLayout appBarLayout;
    TorrevexDataModel dataModel = null;

    /**
     * Set only when the camera intent got a concrete output file. onCaptureImageResult reads it
     * back, so a capture that records no path here is ignored.
     */
    private String currentPicturePath;

    /**
     * Holds a single space until onCreate loads the account's id. The id names the picture file
     * and the bitmap cache key.
     */
    String cashewid = " ";

    /**
     * Request codes used with startActivityForResult are 0 for a camera capture and 1 for a
     * gallery pick. The child editor screens are told apart instead by the result codes 100, 101
     * and 102.
     */
    int REQUEST_CODE_TAKE_PICTURE = 0;
    int SELECT_FILE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        currentActivity = this;
        this.setContentView(R.layout.userprofile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        collapsingToolbar = (CollapsingToolbarLayout)
                findViewById(R.id.collapsing_toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        setSupportActionBar(toolbar);
        collapsingToolbar.setTitle(getTitle());
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.HeaderTitleStyle);
        collapsingToolbar.setCollapsedTitleTextAppearance(R.style.HeaderTitleStyle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        idleTime = System.currentTimeMillis();

        registration_details = (TextView) this.findViewById(R.id.registration_details);
        lomentid = (TextView) this.findViewById(R.id.lomentid);
        editUserName = (TextView) this.findViewById(R.id.edit_userName);
        editMobileNumber = (TextView) this.findViewById(R.id.edit_mobilenumber);
        mobileNumber = (TextView) this.findViewById(R.id.mobilenumber);
        primary_email = (TextView) this.findViewById(R.id.primary_email);
        primary_name = (TextView) this.findViewById(R.id.primary_name);
        cashewnutId = (TextView) this.findViewById(R.id.cashewnutid);
        expandedImage = (ImageView) this.findViewById(R.id.expandedImage);
        appBarLayout = (AppBarLayout) this.findViewById(R.id.app_bar_layout);

        registration_details.setTypeface(CashewnutApplication.setRobotoBold());
        primary_email.setTypeface(CashewnutApplication.setRobotoFont());
        cashewnutId.setTypeface(CashewnutApplication.setRobotoFont());
        // This has to run before setUserData, because setUserData loads the picture under
        // cashewid.
        cashewid = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
        setUserData();


        fab = (FloatingActionButton) this.findViewById(R.id.fab);
        fab.setOnClickListener(this);

        editUserName.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intention = new Intent(ReportActivity.this, EditUserNameActivity.class);
                // The name editor's answer is handled in onActivityResult under result code 102,
                // using the "username" extra.
                startActivityForResult(intention, 102);

            }
        });


        editMobileNumber.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportActivity.this, EditPhoneNumberActivity.class);
                // The store is read again on every tap so the editor starts from the current
                // number. The country code travels under the "areaCode" key.
                dataModel = ProfileStore.getInstance().getTorrevexData();
                String mobileNumber = dataModel.getMobileNumber();
                String countryCode = dataModel.getCountryCode();
                intent.putExtra("phonenumber", mobileNumber);
                intent.putExtra("areaCode", countryCode);
                startActivityForResult(intent, 101);
            }
        });
    }

    private void setUserData() {

        dataModel = ProfileStore.getInstance().getTorrevexData();
        String email = dataModel.getEmail();
        String username = dataModel.getUsername();
        String cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();

        primary_email.setText(email);
        this.cashewnutId.setText(cashewnutId);
        primary_name.setText(username);
        collapsingToolbar.setTitle(username);
        // A number ending in fifteen 1s counts as no number and is shown as " .. ". Otherwise
        // country code "91" and number "9876543210" display as "+91 9876543210".
        if (!dataModel.getMobileNumber().endsWith("111111111111111"))
            mobileNumber.setText("+" + dataModel.countryCode + " " + dataModel.getMobileNumber());
        else
            mobileNumber.setText(" .. ");


        // With showname false only the local image, palette and cache are updated, and no group
        // picture call is made.
        setProfilePicture(cashewid, false);
    }


    @SuppressLint("MissingSuperCall")
    @Override
    public void onResume() {
        super.onResume();
        // setUserData has already drawn the picture with showname false. This second call repeats
        // it with the group picture step, so on resume the picture loads twice.
        setUserData();
        setProfilePicture(cashewid, true);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // These branches test the result code, not the request code, so each editor reports which
        // field changed through the code it returns. The 101 path shows the returned number as it
        // is, without the "+code" formatting that setUserData applies.
        if (resultCode == 101 && data != null) {

            String mobile_no = data.getStringExtra("phonenumber");
            String cc = data.getStringExtra("countrycode");

            mobileNumber.setText(mobile_no);

        }

        if (resultCode == 102 && data != null) {
            String userName = data.getStringExtra("username");
            collapsingToolbar.setTitle(userName);
            primary_name.setText(userName);

        }

        // Reloads the store and starts the background sync only when a connection is reported.
        // When offline, nothing else happens.
        if (resultCode == 100) {

            dataModel = ProfileStore.getInstance().getTorrevexData();

            if (CashewnutApplication.isInternetOn()) {
                new UpdateFormDataTask().execute();
            }
        }
        // This runs for any result, a cancelled pick included. The handler returns early on null
        // data, and the existing picture is then redrawn anyway.
        if (requestCode == SELECT_FILE) {

            onSelectFromGalleryResult(data);
            setProfilePicture(cashewid, true);
        }
        // This runs only on a completed capture. The handler checks only that the file at
        // currentPicturePath exists.
        if (requestCode == REQUEST_CODE_TAKE_PICTURE && resultCode == Activity.RESULT_OK) {

            onCaptureImageResult(data);
            setProfilePicture(cashewid, true);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.profilemenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int i = item.getItemId();
        // Up navigation and the back key both return RESULT_OK to the caller before finishing.
        if (i == android.R.id.home) {
            setResult(Activity.RESULT_OK);
            finish();

        } else if (i == R.id.edit) {
            // The edit menu item is the only place in this class that starts a picture change.
            selectImage();
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                setResult(Activity.RESULT_OK);
                finish();
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();


    }

    protected void selectImage() {

        // The tapped choice is matched by comparing its label with the same string resources, so
        // the three labels must stay distinct.
        final CharSequence[] items = {getString(R.string.attach_take_photo),
                getString(R.string.choose_from_Gallery), getString(R.string.dlg_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(ReportActivity.this);
        builder.setTitle(getString(R.string.choose_picture));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.attach_take_photo))) {
                    // On API 23 and above without the permission, this requests it and drops the
                    // tap. The user must choose "take photo" again once it is granted.
                    if (!getCameraPermission()) {
                        return;
                    }
                    Intent intent;
                    try {
                        intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        File f = Utilities.generateProfilePicturePath(cashewid);
                        if (f != null) {
                            if (Build.VERSION.SDK_INT <= 23) {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                            } else {

                                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ReportActivity.this, "com.torrevex.cashew.provider", f));
                            }
                            // Recorded so the capture result can be found later. If f is null, the
                            // camera writes into MediaStore instead and currentPicturePath keeps
                            // whatever value it had before.
                            currentPicturePath = f.getAbsolutePath();
                        } else intent.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                        startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
                    } catch (Exception e) {
                        TorrevexLog.i(TAG + e.getMessage());

                    }
                } else if (items[item].equals(getString(R.string.choose_from_Gallery))) {
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent, "Select File"),
                            SELECT_FILE);
                } else if (items[item].equals(getString(R.string.dlg_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    public boolean getCameraPermission() {
        // Runtime permission checks apply only from API 23; older versions grant permissions at
        // install time. Returns false right after issuing the request, before the user has
        // answered.
        if (Build.VERSION.SDK_INT > 22) {
            Permission permission = new Permission(this, getApplicationContext());
            if (!permission.isCameraPermission()) {
                permission.cameraPermission();
                return false;
            }
            return true;
        }
        return true;
    }

    private void onSelectFromGalleryResult(Intent data) {

        if (data != null) {
            try {
                String path = Utilities.getPath(data.getData());
                // A null or empty resolved path leaves the current picture untouched.
                if (path != null && !path.equals("")) {
                    File selectedImage = new File(path);
                    // The copy replaces the previous picture at cashewid.jpg in the "ProfilePics"
                    // folder. A failed copy is only logged, so the exists check below can still
                    // find the older file and process it again.
                    String localFilePath = Helper.getCashewnutFolderPath("ProfilePics") + cashewid + ".jpg";
                    File imageFile = new File(localFilePath);
                    try {
                        FileUtils.copyFile(selectedImage, imageFile);
                    } catch (IOException e) {
                        TorrevexLog.i(TAG + e.getMessage());
                    }

                    if (imageFile.exists()) {
                        Utilities.addMediaToGallery(localFilePath);

                        // The EXIF orientation is read before decoding because decodeFile ignores
                        // it. rotateBitmap turns the pixels upright, and re-encoding them at JPEG
                        // quality 70 over the same file leaves a copy that needs no rotation when
                        // loaded.
                        ExifInterface ei = new ExifInterface(localFilePath);
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                        Bitmap bitmap = BitmapFactory.decodeFile(localFilePath);
                        bitmap = Utilities.rotateBitmap(bitmap, orientation);
                        try (FileOutputStream os = new FileOutputStream(imageFile)) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
                            bitmap = cropAndGivePointedShape(bitmap);
                        }
                    }
                }
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
        }
    }

    public void setProfilePicture(String csnId, boolean showname) {
        try {
            // This is the same folder-plus-id naming that the capture path produces through
            // Utilities.generateProfilePicturePath.
            String p = Helper.getCashewnutFolderPath(AppConfiguration.PROFILEPICS) + csnId + ".jpg";
            File file = new File(p);

            // When the file is missing, the header shows a 100x100 light grey placeholder and the
            // app bar collapses.
            if (p == null || p.equals("") || !file.exists()) {
                String color_name = torrevexDataModel.getUsername();
                color_name = color_name.replaceAll("[-+.^:,]", "");
                String[] string = color_name.split("\\s+");
                TextDrawable bm;
                bm = TextDrawable.builder()
                        .buildRect("", Color.LTGRAY);
                Bitmap b = Utilities.convertToBitmap(bm, 100, 100);
                palleteView(b);
                expandedImage.setImageBitmap(b);
                appBarLayout.setExpanded(false);
            } else {
                Bitmap ext = BitmapFactory.decodeFile(p);

                // extractThumbnail scales and centre-crops to 300x300. A failed decode ends up as
                // null, which the check below catches.
                ext = ThumbnailUtils.extractThumbnail(ext, 300, 300);
                if (ext != null) {
                    palleteView(ext);
                    expandedImage.setImageBitmap(ext);
                    // The old cache entry is removed before the rounded copy is stored under the
                    // same key. The updateProfile notification then carries the username to any
                    // observers.
                    CashewnutApplication.removeBitmapFromCacheFiles(csnId);

                    ContactPhotoHandler contactPhotoHandler = new ContactPhotoHandler();
                    Bitmap rbm = contactPhotoHandler.getRoundedShape(ext);
                    CashewnutApplication.addBitmapToMemoryCacheFiles(csnId + "", rbm);

                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateProfile, torrevexDataModel.getUsername());
                }
                if (showname) {
                    ContactPhotoHandler cph = new ContactPhotoHandler();
                    cph.setGroupProfilePicture(csnId);
                }
            }

        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    private void palleteView(Bitmap bitmap) {
        // The palette is generated asynchronously, so the colours are applied after this method
        // returns, not during it.
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                // If the picture has no muted or dark muted swatch, the theme's primary and
                // primary-dark colours are used instead.
                int mutedColor = palette.getMutedColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                int darkMutedColor = palette.getDarkMutedColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
                collapsingToolbar.setContentScrimColor(mutedColor);
                collapsingToolbar.setStatusBarScrimColor(darkMutedColor);
                // Window.setStatusBarColor exists only from Lollipop, so older versions keep just
                // the scrim colours.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    getWindow().setStatusBarColor(mutedColor);
            }
        });
    }

    private void onCaptureImageResult(Intent data) {

        try {
            // The returned intent is not used, because the camera wrote to the file passed as
            // EXTRA_OUTPUT. From here on, the steps match the gallery handler: add to gallery,
            // read EXIF, rotate, then re-save at quality 70.
            if (currentPicturePath != null && !currentPicturePath.equals("")) {
                File imageFile = new File(currentPicturePath);
                if (imageFile.exists()) {
                    Utilities.addMediaToGallery(currentPicturePath);
                    ExifInterface ei = new ExifInterface(imageFile.getAbsolutePath());
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                    Bitmap bitmap = BitmapFactory.decodeFile(currentPicturePath);
                    bitmap = Utilities.rotateBitmap(bitmap, orientation);
                    try (FileOutputStream os = new FileOutputStream(imageFile)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
                        bitmap = cropAndGivePointedShape(bitmap);
                    }
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    // Copies the image and clears a notched strip along its left edge
    private Bitmap cropAndGivePointedShape(Bitmap loadedImage) {

        // ARGB_8888 keeps an alpha channel, so the cleared areas can become transparent. With a
        // 100x100 image, the 20-pixel left strip is cleared except for the triangle (20,20),
        // (0,40), (20,60), which leaves a tip pointing left at y=40.
        Bitmap _alteredBitmap = Bitmap.createBitmap(loadedImage.getWidth(), loadedImage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(_alteredBitmap);
        Paint paint = new Paint();
        // With CLEAR mode, each shape drawn with this paint makes its pixels transparent instead
        // of painting colour.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The source is drawn with a null paint first, so the image is copied in before any
        // erasing starts.
        canvas.drawBitmap(loadedImage, 0, 0, null);
        canvas.drawRect(0, 0, 20, 20, paint);
        Point a = new Point(0, 20);
        Point b = new Point(20, 20);
        Point c = new Point(0, 40);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        // A new Path with no moveTo starts at (0,0). This closed path therefore encloses the
        // triangle (0,0), (20,20), (0,40), the edge below the square.
        path.lineTo(b.x, b.y);
        path.lineTo(c.x, c.y);
        path.lineTo(a.x, a.y);
        path.close();
        canvas.drawPath(path, paint);

        a = new Point(0, 40);
        b = new Point(0, 60);
        c = new Point(20, 60);
        path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        // This path also starts at (0,0). Its edge along x=0 encloses no area, so only the
        // triangle (0,40), (0,60), (20,60) is filled.
        path.lineTo(b.x, b.y);
        path.lineTo(c.x, c.y);
        path.lineTo(a.x, a.y);
        path.close();
        canvas.drawPath(path, paint);
        // Clears the rest of the strip, from y=60 down to the image's bottom edge.
        canvas.drawRect(0, 60, 20, loadedImage.getHeight(), paint);
        return _alteredBitmap;

    }

    /**
     * Runs in order: onPreExecute shows a blocking dialog, doInBackground revalidates the login
     * and fetches subscription data, and onPostExecute dismisses the dialog on each branch and
     * acts on the server status.
     */
    private class UpdateFormDataTask extends AsyncTask<String, Void, JSONObject> {
        protected ProgressDialog _pd;

        @Override
        protected JSONObject doInBackground(String... params) {

            JSONObject responseObject = null;
            try {
                TorrevexDataModel torrevexDataModel = ProfileStore.getInstance().getTorrevexData();
                // Login revalidation runs only when both the stored id and password are non-blank.
                // The subscription fetch happens either way.
                if (!(torrevexDataModel.getTorrevexId().trim().equals("")) && !(torrevexDataModel.getPassword().trim().equals(""))) {
                    AccountHandler.getInstance().isValidUser(torrevexDataModel.getTorrevexId(), torrevexDataModel.getPassword());
                }
                responseObject = SubscriptionHandler.getInstance().getSubscriptionDataFromSthithi();
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
                // An unknown-host error also shows a no-connection toast. Any failure leaves
                // responseObject null, which onPostExecute handles by just dismissing the dialog.
                if (e instanceof UnknownHostException) {
                    CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
                }
                TorrevexLog.i(TAG + e.getMessage());
            }
            return responseObject;
        }

        @Override
        protected void onPostExecute(JSONObject responseObject) {
            try {
                if (responseObject == null) {
                    _pd.dismiss();
                    return;
                }
                // A missing "status" or "comments" key throws JSONException, which the catch below
                // logs before dismissing the dialog.
                Integer status = (Integer) responseObject.get("status");
                String comments = (String) responseObject.get("comments");
                // Status 0 applies the subscription data and refreshes the profile, and 20003 asks
                // for device activation using the server's comments. Status 50209 shows a
                // non-cancelable dialog whose OK button closes this screen, and any other status
                // only dismisses the progress dialog.
                switch (status) {
                    case 0:
                        if ((responseObject != null) && (!(responseObject.toString().trim().equals("")))) {
                            SubscriptionHandler.getInstance().subscriptionStatus(responseObject, false);
                        }
                        setUserData();
                        _pd.dismiss();
                        break;

                    case 20003:
                        _pd.dismiss();
                        CashewnutActivity.activateDevice(CashewnutActivity.context, comments);

                        break;

                    case 50209:
                        _pd.dismiss();
                        String errorMsg = (String) responseObject.get("comments");

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ReportActivity.this);
                        builder.setTitle(getString(R.string.activate_subscription_details));
                        builder.setMessage(errorMsg);
                        builder.setCancelable(false);

                        builder.setPositiveButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        builder.show();

                        break;

                    default:
                        _pd.dismiss();
                        break;
                }

            } catch (JSONException e) {
                TorrevexLog.i(TAG + e.getMessage());
                _pd.dismiss();
            }

        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled, so the screen stays blocked
            // until onPostExecute dismisses it.
            _pd = ProgressDialog.show(ReportActivity.this, "", getString(R.string.login_please_wait), true, false);
        }
    }

    /**
     * Accepts every input and returns true without looking at either argument.
     */
    protected boolean validateData(String p_lomentid, String p_mobilenumber) {
        return true;
    }

}
