/*
 * Hosts the app's main screen: a tab bar over a view pager of chat, group, contact and, when
 * APPLICATION_TYPE equals VALANTIC, passcode pages, plus a side drawer showing the user's name, id
 * and picture. onCreate builds the pages first, then ties the tabs to them, then sets icons,
 * because tabs come from the adapter's pages. It also starts timers, checks subscription and
 * activation, starts the background service and background tasks, and counts launches for a rating
 * prompt. It registers five NotificationCenter events in onCreate and removes them in onDestroy;
 * didReceivedNotification reacts to them. Results of activities started here are passed on to
 * every fragment.
 */
package com.torrevex.cashewnut.activities;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.LauncherActivity;
import com.torrevex.cashewnut.activities.list.ControlMessageOptions;
import com.torrevex.cashewnut.connection.amqp.CashewService;
import com.torrevex.cashewnut.connection.amqp.RPCClientSender;
import com.torrevex.cashewnut.contacts.ui.SingleContactSearch;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.fragments.ChatsFragment;
import com.torrevex.cashewnut.fragments.OneTimePasscodeFragment;
import com.torrevex.cashewnut.model.AccountsModel;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.receiver.ReceiverHandler;
import com.torrevex.cashewnut.sthithi.connection.SubscriptionHandler;
import com.torrevex.cashewnut.util.ContactPhotoHandler;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.NotificationCenter;
import com.torrevex.cashewnut.util.Permission;
import com.torrevex.cashewnut.util.Utilities;

import java.io.File;

public class MainTabsActivity extends CashewnutActivity implements NavigationView.OnNavigationItemSelectedListener, NotificationCenter.NotificationCenterDelegate {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    ImageView imageView;
    LinearLayout mainLayout;
    TextView nameTextView;
    TextView textView;
    private Toolbar toolbar;
    private static String TAG = "MainTabsActivity";
    private AccountsModel accountModel;
    private TorrevexDataModel torrevexDataModel;
    /**
     * Filled once in onCreate with the screen's width and height in pixels.
     */
    private Point displaySize = new Point();

    /**
     * Read from the "ActivatePreferences" store in onCreate, and only when the internet is on.
     */
    boolean isActivate = false;
    TelephonyManager teleManager;
    /**
     * Stays null when the phone permission is not yet granted on API 23 and up.
     */
    String getDeviceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Display display = getWindowManager().getDefaultDisplay();
        // Before API 13 Display.getSize does not exist, so the older width and height getters are
        // used.
        if (Build.VERSION.SDK_INT < 13) {
            displaySize.set(display.getWidth(), display.getHeight());
        } else {
            display.getSize(displaySize);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        CashewnutApplication.isFromContacts = true;

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter must be set before tabLayout.setupWithViewPager, since the tabs are created
        // from its pages.
        setupViewPager(viewPager);
        ProfileStore profileStore = ProfileStore.getInstance();
        torrevexDataModel = profileStore.getTorrevexData();
        DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
        accountModel = accountsMapper.getAccount();
        tabLayout = (TabLayout) findViewById(R.id.tabs);


        // On API 23 and up the device id is read only if the phone permission is already held;
        // otherwise getPhoneStatePermission shows the request and getDeviceId stays null for this
        // launch.
        if (Build.VERSION.SDK_INT > 22) {
            if (getPhoneStatePermission(2)) {
                teleManager = (TelephonyManager)
                        getSystemService(Context.TELEPHONY_SERVICE);
                getDeviceId = teleManager.getDeviceId();
            }
        } else {
            teleManager = (TelephonyManager)
                    getSystemService(Context.TELEPHONY_SERVICE);
            getDeviceId = teleManager.getDeviceId();
        }

        tabLayout.setupWithViewPager(viewPager);
        // Runs after setupWithViewPager so that getTabAt finds the tabs.
        setupTabIcons();

        // Drawer layout setup

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);

        // Makes the toolbar's drawer icon match whether the drawer is open or closed.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);
        mainLayout = headerView.findViewById(R.id.mainLayout);
        nameTextView = headerView.findViewById(R.id.nameTextView);
        textView = headerView.findViewById(R.id.textView);
        imageView = headerView.findViewById(R.id.imageView);

        //Set profile pic into drawer
        Bitmap bitmap = getGroupProfilePicture(context, accountModel.cashewnutId, torrevexDataModel.getUsername());
        imageView.setImageBitmap(bitmap);

        // Open the report activity from the drawer header
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, ReportActivity.class);
                // Request code 110; its result reaches the fragments through onActivityResult.
                startActivityForResult(intent, 110);
            }
        });


        //Set text drawer
        nameTextView.setText(torrevexDataModel.getUsername());
        textView.setText(accountModel.cashewnutId);


        // Failures while starting the scheduled-message, expiry and idle timers are only logged,
        // so the screen still opens.
        try {
            //Message Header Handler
            ControlMessageOptions ebMessageSharedpreferenceInstance = null;
            ebMessageSharedpreferenceInstance = ControlMessageOptions.getInstance();
            ebMessageSharedpreferenceInstance.getScheduleMessagesFromHeaderStore();
            ebMessageSharedpreferenceInstance.startMessageExpiraryTimer();
            ebMessageSharedpreferenceInstance.startIdleTimer();
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }


        if (CashewnutApplication.isInternetOn()) {
            /*
            * Check subscription
            * */
            SubscriptionHandler.getInstance().checkSubscription();


            /**
             * Activate device if an activation request is stored
             * */
            try {

                // The stored flag and comment are read only while online; when the flag is false
                // nothing is sent and the comment is ignored.
                SharedPreferences preferences = context.getSharedPreferences("ActivatePreferences", Context.MODE_PRIVATE);
                isActivate = preferences.getBoolean("ISACTIVATE", false);
                String msg = preferences.getString("ACTIVATE_COMMENT", "");

                if (isActivate) {
                    activateDevice(context, msg);
                }

            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
        }

        // The client is started with cashewnutId only when the interface exists and is not already
        // started, so a repeat onCreate does not start it twice.
        if (getSinchServiceInterface() != null)
            if (!getSinchServiceInterface().isStarted()) {
                getSinchServiceInterface().startClient(cashewnutId);

            }

        try {

            // isServiceRunning looks for the heartbeat service class; CashewService is started
            // only when that class is not found among running services.
            if (!isServiceRunning()) {

                Intent serviceIntent = new Intent(CashewnutApplication.context, CashewService.class);
                CashewnutApplication.context.startService(serviceIntent);
            }


        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }


        // Each of these five registrations has a matching removeObserver in onDestroy; keep the
        // two lists the same when adding an event.
        NotificationCenter.getInstance().addObserver(MainTabsActivity.this, NotificationCenter.updateProfile);
        NotificationCenter.getInstance().addObserver(MainTabsActivity.this, NotificationCenter.networkUpdate);
        NotificationCenter.getInstance().addObserver(MainTabsActivity.this, NotificationCenter.completeLogout);
        NotificationCenter.getInstance().addObserver(MainTabsActivity.this, NotificationCenter.remoteWipe);
        NotificationCenter.getInstance().addObserver(MainTabsActivity.this, NotificationCenter.updateSubscription);

        CashewnutApplication.loadLanguage();

        try {
            // Below 20 MB of free space a warning toast is shown, but startup goes on.
            if (Utilities.getAvailableSpaceInMB() < 20) {
                CashewnutApplication.showLongToast(context, "Storage space running out. Some functions may not work.");
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        try {
            if (CashewnutApplication.isNetworkConnected()) {
                // Both tasks run on the thread pool executor, so they run alongside each other
                // instead of one after the other.
                CheckPasswordTask checkPassword = new CheckPasswordTask();
                checkPassword.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{torrevexDataModel.getTorrevexId(), torrevexDataModel.getPassword()});

                GetVersionCode version = new GetVersionCode();
                version.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }

        // Launches are counted up to 25; from then on the count is no longer raised and the rating
        // dialog shows on every launch until one of its buttons resets the count.
        if (getAppLaunchCount() >= 25) {
            showRateDialogForRate(context);
        } else {
            saveAppLaunchCount(getAppLaunchCount() + 1);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity as the current one in the base class field each time it comes to
        // the front.
        this.currentActivity = MainTabsActivity.this;
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.getInstance().removeObserver(MainTabsActivity.this, NotificationCenter.updateProfile);
        NotificationCenter.getInstance().removeObserver(MainTabsActivity.this, NotificationCenter.networkUpdate);
        NotificationCenter.getInstance().removeObserver(MainTabsActivity.this, NotificationCenter.completeLogout);
        NotificationCenter.getInstance().removeObserver(MainTabsActivity.this, NotificationCenter.remoteWipe);
        NotificationCenter.getInstance().removeObserver(MainTabsActivity.this, NotificationCenter.updateSubscription);
        super.onDestroy();
    }

    /**
     * Returns true on API 22 and below, for any code other than 2, or when the phone permission is
     * already held. Returns false only after asking for it, so the caller must not use the phone
     * service on that run.
     */
    public boolean getPhoneStatePermission(int permission) {
        if (Build.VERSION.SDK_INT > 22) {
            Permission showPermission = new Permission(MainTabsActivity.this, MainTabsActivity.this);
            if (permission == 2) {
                if (!showPermission.isPhonePermission()) {
                    showPermission.phonePermission();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the drawer picture from the file named id + ".jpg" in the profile pictures folder. It
     * uses a cached bitmap for that id, or else decodes the file, crops it to a 100 by 100
     * thumbnail and rounds it.
     */
    private Bitmap getGroupProfilePicture(Context context, String fromID, String fName) {

        String baseFolder = Helper.getCashewnutFolderPath(AppConfiguration.PROFILEPICS);
        String fileName = fromID + ".jpg";
        String pathName = baseFolder + fileName;
        Bitmap bitmap = null;
        try {
            File file = new File(pathName);
            if (pathName != null && !pathName.equals("")) {
                if (file.exists()) {
                    //Here we first check if bitmap present in app cache
                    bitmap = CashewnutApplication.getBitmapFromMemCacheFiles(fromID);
                    if (bitmap == null) {
                        //If bitmap not present in app cache, we decode thumbnail
                        Bitmap mbitmap = BitmapFactory.decodeFile(pathName);
                        bitmap = ThumbnailUtils.extractThumbnail(mbitmap, 100, 100);
                        //Once we receive the bitmap, we convert it into round shaped bitmap
                        ContactPhotoHandler handler = new ContactPhotoHandler();
                        bitmap = handler.getRoundedShape(bitmap);
                    }
                }
            }

            // With no picture, a round gray 100 by 100 avatar shows the first letter in upper
            // case; for username "user" it shows "U". An empty username makes substring throw,
            // which is logged, and null is returned.
            if (bitmap == null) {
                String firstChar = fName.substring(0, 1).toUpperCase();
                TextDrawable drawableRound = TextDrawable.builder()
                        .buildRound(firstChar, Color.GRAY);

                return Utilities.convertToBitmap(drawableRound, 100, 100);

            } else {
                return bitmap;
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        return bitmap;
    }

    /**
     * Asks for all running services (Integer.MAX_VALUE as the limit) and matches on the full class
     * name string, so renaming that class breaks this check.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.torrevex.cashewnut.connection.amqp.CashewHeartBeat".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Icon order follows the fragment order in setupViewPager: chats, groups, contacts, then
     * passcode.
     */
    private void setupTabIcons() {
        int[] imageResId = {
                R.drawable.ic_action_message,
                R.drawable.ic_people_white_24dp,
                R.drawable.ic_contacts_black_24dp,
                R.drawable.ic_one_time_code
        };
        tabLayout.getTabAt(0).setIcon(imageResId[0]);
        tabLayout.getTabAt(1).setIcon(imageResId[1]);
        tabLayout.getTabAt(2).setIcon(imageResId[2]);
        // The fourth tab exists only in the VALANTIC build, so getTabAt(3) is only called there;
        // both places must test the same condition.
        if(AppConfiguration.APPLICATION_TYPE == AppConfiguration.VALANTIC)
        tabLayout.getTabAt(3).setIcon(imageResId[3]);
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new ChatsFragment());
        adapter.addFragment(new com.torrevex.cashewnut.fragments.GroupFragment());
        adapter.addFragment(new com.torrevex.cashewnut.fragments.ContactsFragment());
        // The offscreen limit covers every page, 4 with the passcode page and 3 without, so no
        // fragment is destroyed when swiping between tabs.
        if(AppConfiguration.APPLICATION_TYPE == AppConfiguration.VALANTIC) {
            adapter.addFragment(new OneTimePasscodeFragment());
            viewPager.setOffscreenPageLimit(4);
        } else
            viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions match the order of addFragment calls; case 3 is reached only when the
                // passcode page was added.
                switch (position) {
                    case 0:
                        setTitle(getString(R.string.app_name));
                        break;
                    case 1:
                        setTitle(getString(R.string.diagnosis_Groups));
                        break;
                    case 2:
                        setTitle(getString(R.string.contacts));
                        break;
                    case 3:
                        setTitle("Passcode");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Each drawer item opens its screen with its own request code (107, 108, 101, 105, 106);
        // logout asks for confirmation first.
        if (id == R.id.searchcontact) {
            startActivityForResult(new Intent(this, SingleContactSearch.class), 107);
        } else if (id == R.id.invitefriends) {
            startActivityForResult(new Intent(this, InviteFriendsActivity.class), 108);
        } else if (id == R.id.showtutorial) {
            Intent intent = new Intent().setClass(this, TipsActivity.class);
            startActivityForResult(intent, 101);
        } else if (id == R.id.settings) {
            startActivityForResult(new Intent(this, MainSettingsActivity.class), 105);
        } else if (id == R.id.aboutus) {
            startActivityForResult(new Intent(this, AboutUs.class), 106);
        } else if (id == R.id.logout) {
            onLogoutSelected();
        }

        // The drawer is closed for every item, and true marks the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Set by the first back press and cleared 4000 ms later; a second press within that time
     * exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    public void onLogoutSelected() {
        /*
        * Logout selected by pressing signout from drawer navigation
        * A popup appears to confirm the logout before signing out
        * */
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.signout_popup_msg);
        // Confirming saves the login status before logOut leaves the screen; the null negative
        // listener only closes the dialog.
        alertDialogBuilder.setCancelable(true).setPositiveButton(R.string.signout_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveLoginStatus();
                        logOut();
                    }
                });

        alertDialogBuilder.setNegativeButton(R.string.signout_cancel, null);
        // show alert
        alertDialogBuilder.show();
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press, so the exit snackbar never shows while the drawer
        // is open.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            showSnackBar(getString(R.string.tap_back_to_exit), drawer);

            // Example: a press at 0 ms shows the snackbar; a press at 3000 ms exits; a press at
            // 5000 ms only shows the snackbar again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 4000);
        }
    }


    /**
     * Clears notifications, opens LauncherActivity and finishes this screen.
     */
    public void logOut() {

        CashewnutApplication.clearNotofication();
        Intent intent = new Intent(this, LauncherActivity.class);
        startActivity(intent);
        finish();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Each result is passed to every fragment in the support fragment manager, so each
        // fragment must check requestCode itself.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void didReceivedNotification(int id, final Object... args) {

        if (id == NotificationCenter.completeLogout) {
            // finish is sent to the UI thread because the notification may arrive on another
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });

        } else if (id == NotificationCenter.networkUpdate) {
            // The network snackbar is shown only when this activity is the current one, and only
            // if args[0] is a Boolean.
            if (this.getCurrentRunningActivity().getClass().equals(MainTabsActivity.class)) {
                DrawerLayout coordinatorLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (args[0] instanceof Boolean) {
                    Boolean isConnected = (Boolean) args[0];
                    if (isConnected)
                        showSnackBar(getString(R.string.network_snack_connected), coordinatorLayout);
                    else
                        showSnackBar(getString(R.string.network_snack_disconnected), coordinatorLayout);
                }
            }
        } else if (id == NotificationCenter.updateProfile) {

            // The name shown comes from args[0], but the picture is rebuilt from the stored
            // account id and username, so a missing picture file still shows the stored username's
            // first letter.
            if (args[0] instanceof String && torrevexDataModel != null) {
                String name = (String) args[0];
                nameTextView.setText(name);
                Bitmap bitmap1 = getGroupProfilePicture(context, accountModel.cashewnutId, torrevexDataModel.getUsername());
                imageView.setImageBitmap(bitmap1);
            }

        } else if (id == NotificationCenter.remoteWipe) {
            completeLogout();
        } else if (id == NotificationCenter.updateSubscription) {
            if (CashewnutApplication.isInternetOn()) {
                // Sending and syncing run on a new thread so they stay off the main thread, and
                // only when the internet is on.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        RPCClientSender.getInstance().send(null);
                        ReceiverHandler.getInstance().syncMessages();
                    }
                });
                thread.start();
            }
        }
    }


    /**
     * Static, so it takes a context instead of using this activity.
     */
    public static void showRateDialogForRate(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.rate_this_app)
                .setMessage(R.string.rta_dialog_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (context == null) {
                            return;
                        }
                        // "Rate now" sets the count to 0, so the next prompt comes after 25 more
                        // launches.
                        saveAppLaunchCount(0);
                        Uri uri = android.net.Uri.parse("market://details?id=" + context.getPackageName());
                        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // These flags open the store in its own task and keep it out of the back
                        // history, so back returns to the app.
                        myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            context.startActivity(myAppLinkToMarket);
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                        }

                    }
                })
                .setNegativeButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Remind me later" sets the count to 10, so the prompt returns after 15
                        // more launches; closing the dialog any other way leaves the count at 25
                        // or more, and it shows again next launch.
                        saveAppLaunchCount(10);
                    }
                });

        builder.show();

    }
}
