/*
 * Shows one group's profile (picture, name, participants) and lets the user act on the group
 * according to their role. onCreate reads GROUP_ID from the intent, loads the group through
 * Helper, may ask the server for fresh details, and calls setGroupData. setGroupData recomputes
 * the role flags, rebuilds the participant list, sets which controls are visible and registers the
 * context menu. Member actions, renaming and the feature switch each build a new GroupModel
 * carrying the server group ID and an operation number, and pass it to SenderHandler. The screen
 * does not edit its list locally. It waits for NotificationCenter.updateGroup, which
 * processGroupMessage turns into another setGroupData call. Camera and gallery results are rotated
 * by EXIF, rewritten as JPEG and redrawn by setProfilePicture.
 */
package com.torrevex.cashewnut.activities.list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.activities.EditGroupNameActivity;
import com.torrevex.cashewnut.activities.GroupCreateActivity;
import com.torrevex.cashewnut.adapter.GroupParticipentsListAdapter;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.mappers.DBGroupsMapper;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.model.GroupModel;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.sender.SenderHandler;
import com.torrevex.cashewnut.util.ContactPhotoHandler;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.NotificationCenter;
import com.torrevex.cashewnut.util.Permission;
import com.torrevex.cashewnut.util.ProgressController;
import com.torrevex.cashewnut.util.ThreadIdGenerator;
import com.torrevex.cashewnut.util.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupProfileActivity extends CashewnutActivity implements NotificationCenter.NotificationCenterDelegate {

	/**
	 * Rebuilt from arraylist on every setGroupData run, so nothing else should hold on to an older
	 * instance.
	 */
	GroupParticipentsListAdapter listAdapter;
	/**
	 * The group on screen. It is replaced by the GROUP_OPERATION result and by matching update
	 * notifications. setGroupData and setGroupNameContainer read its status even when given
	 * another model.
	 */
	GroupModel groupModel;
	/**
	 * Read only when the toolbar home button is pressed, to decide whether the GROUP_OPERATION
	 * result is set before finishing.
	 */
	boolean isChange;
	/**
	 * Stays null until onCreateOptionsMenu runs. setGroupData checks for null before toggling the
	 * add item, because group data can arrive before the menu exists.
	 */
	private Menu menu = null;

    ImageView groupPicture;
    TextView groupImageChange, name;
    ListView listView;
    Button exit;
    SharedPreferences sharedPreferences;
    /**
     * Used as the request code for the rename and add-member screens, and as the result code this
     * screen returns when it closes.
     */
    public static final int  GROUP_OPERATION = 12;
    RelativeLayout not_group_member;

    /**
     * Server group ID from the GROUP_ID extra. It is also the file name of the group picture, and
     * it is sent as the server group ID in every outgoing request.
     */
    private String groupId = "";
     /**
      * Request code for the one-to-one conversation started from openConversationView.
      */
     private static final int VIEW_ID = 100;
  
     /**
      * Message model passed in with the SELECTED_MESSAGE extra.
      */
     private HeaderModel header;

    RelativeLayout features4Layout = null;
    SwitchCompat feature4 = null;

    /**
     * Rows backing the list view. A context-menu position indexes straight into it, so it must
     * stay in the same order as the adapter.
     */
    ArrayList<ContactsModel> arraylist = new ArrayList<ContactsModel>();

    /**
     * Absolute path of the file handed to the camera. onCaptureImageResult reads it back, because
     * the result intent is not used to locate the photo.
     */
    private String currentPicturePath;
    /**
     * Role flags set by setGroupData. isMainAdmin and isAdmin are never both true, because the
     * owner check runs first in an if/else.
     */
    boolean isGroupMember = false, isMainAdmin = false, isAdmin = false, isFeatureEnabled = false;
    /**
     * Request codes that onActivityResult compares against to tell a camera result from a gallery
     * result.
     */
    int REQUEST_CODE_TAKE_PICTURE = 0, SELECT_FILE = 1;
    private double MAX_ATTACHMENT_SIZE = 1.572864E07;

    /**
     * Prefix for log lines. It is joined directly to the exception message with no separator.
     */
    private static String TAG = "GroupProfileActivity";
 
	/**
	 * Builds the views, loads the group, fills the screen and registers for group updates. If the
	 * group is unknown locally, only the views and the observer are set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context and currentActivity are inherited fields that other helpers read, so they are
        // set before any work that may use them.
        context = this;
        currentActivity = this;
         setContentView(R.layout.group_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        groupPicture = (ImageView) findViewById(R.id.icon);

        sharedPreferences = context.getSharedPreferences(
                "data", Context.MODE_PRIVATE);
        groupImageChange = (TextView) findViewById(R.id.editimage);

		listView = (ListView) findViewById(R.id.list);
		// Turns off scrolling and drawing caches and sets a transparent cache colour hint, so the
		// list rows are drawn without a cached background while scrolling.
		listView.getDrawingCache(false);
		listView.setScrollingCacheEnabled(false);
		listView.setCacheColorHint(0x00000000);
        name = (TextView) findViewById(R.id.name);

        exit = (Button) findViewById(R.id.exit);
        not_group_member = (RelativeLayout) findViewById(R.id.not_group_member);
        features4Layout = (RelativeLayout) findViewById(R.id.features4Layout);
        feature4 = (SwitchCompat) findViewById(R.id.feature4);

        // The picture chooser opens only for members and admins. Other users tapping the label
        // only clear the picture view's click listener.
        groupImageChange.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                if(isMainAdmin || isAdmin || isGroupMember) {
                        selectImage();
                }else
                    groupPicture.setOnClickListener(null);
            }
        });

        idleTime = System.currentTimeMillis();
        groupId = getIntent().getStringExtra("GROUP_ID");
        header = (HeaderModel)getIntent().getSerializableExtra("SELECTED_MESSAGE");
        // May be null when the group is not stored locally, which skips all of the group-dependent
        // setup below.
        groupModel = Helper.getGroupDetails(groupId);

        // Asks the server for fresh details only for a stored group the user belongs to, with the
        // group feature on and a status that is empty or "available". The reply comes back through
        // didReceivedNotification.
        if(groupModel != null && isGroupMember(groupId) && CashewnutActivity.isGroupFeatureEnable && (groupModel.getStatus() == null || groupModel.getStatus().equalsIgnoreCase("") ||
                groupModel.getStatus().equalsIgnoreCase(getString(R.string.group_available)))) {
            getGroupDetailsFromServer(groupModel);
        }

		if (groupModel != null) {
            boolean groupUpdate = false;
            // With GROUP_TYPE6, null admin or feature arrays are replaced by empty ones and saved
            // in a single update. Later code such as changeAsAdmin and enableOrDisableFeature
            // calls methods on these arrays.
            if(AppConfiguration.GROUP_TYPE6) {
                if (groupModel.getAdmins() == null) {
                    groupModel.setAdmins(new JSONArray());
                    groupUpdate = true;
                }

                if (groupModel.getFeature() == null) {
                    groupModel.setFeature(new JSONArray());
                    groupUpdate = true;
                }

                if (groupUpdate)
                    DBGroupsMapper.getInstance().updateGroup(groupModel, true);
            }
			setGroupData(groupModel);

            // The exit button hands the user's own ID to changeAsMember when they are an admin,
            // and otherwise asks for confirmation before leaving. setGroupData hides this button
            // for the main admin.
            exit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    try {
                        if (!CashewnutApplication.isNetworkConnected()) {
                            CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
                            return;
                        }

                        // The request carries the user's own ID as a single-entry list, which is
                        // the shape that the member operations expect.
                        ContactsModel contact = new ContactsModel();
                        contact.setCashewnutId(cashewnutId);
                        ArrayList<ContactsModel> contactList = new ArrayList<ContactsModel>();
                        contactList.add(contact);

                        if (isAdmin) {
                            changeAsMember(contactList);
                        } else
                            confirmExitFromGroup(contactList);
                    } catch (Exception exception) {
                        TorrevexLog.i(TAG+exception.getMessage());
                    }   //End of Catch //
                }
            });
        }
        // Paired with removeObserver in onDestroy. Updates for every group arrive here and are
        // filtered by server group ID in processGroupMessage.
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateGroup);
    }   //End of OnCreate()//

    /**
     * Offers camera, gallery or cancel. The choice is matched by comparing the tapped label text
     * with the same string resources, so the labels in items must stay unique.
     */
    protected void selectImage() {
        final CharSequence[] items = {getString(R.string.attach_take_photo), getString(R.string.choose_from_Gallery), getString(R.string.dlg_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(GroupProfileActivity.this);
        builder.setTitle(getString(R.string.choose_picture));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.attach_take_photo))) {
                    // On API 23 and above, a missing camera permission triggers a permission
                    // request and nothing else. The user has to choose "take photo" again after
                    // granting it.
                    if(getCameraPermission() == false)
                        return;
                    try {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File photoFile = Utilities.generateProfilePicturePath(groupId);
                        if (photoFile != null) {
                            if(Build.VERSION.SDK_INT <= 23)
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            else
                                intent.putExtra(MediaStore.EXTRA_OUTPUT,FileProvider.getUriForFile(GroupProfileActivity.this, "com.torrevex.cashew.provider", photoFile));
                            currentPicturePath = photoFile.getAbsolutePath();
                        } else {
                            // Without a target file, the camera is pointed at the shared media
                            // collection and currentPicturePath keeps its previous value.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        }
                        startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
                    } catch (Exception exception) {
                        TorrevexLog.i(TAG+exception.getMessage());
                    }
                } //End of isImageCapture//
                else if (items[item].equals(getString(R.string.choose_from_Gallery))) {
                    // Picks any image type from external media. The result comes back under
                    // SELECT_FILE.
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");

                    startActivityForResult(
                            Intent.createChooser(intent, "Select File"),
                            SELECT_FILE);
                } //End of IsGallary//
                else if (items[item].equals(getString(R.string.dlg_cancel))) {
                    dialog.dismiss();
                }
            }   //End of OnClick//
        });    //End of OnClickListener//
        builder.show();
    }   //End of selectImage()//

    /**
     * Example: IDs "a1", "A1", "b2" give a set with the first and third contacts. A contact with a
     * null ID throws, which setGroupData's outer catch absorbs.
     */
    public Set removeDuplicates(List<ContactsModel> contactList) {
        // List order is kept. An element is dropped when its ID equals, ignoring case, the ID of
        // an earlier element; the first such entry stays.
        Set s = new LinkedHashSet();
        Set<String> seenIds = new HashSet<String>();
        for (ContactsModel contact : contactList) {
            if (seenIds.add(contact.getCashewnutId().toLowerCase(Locale.ROOT)))
                s.add(contact);
        }
        return s;
    }

    /**
     * Returns true when the camera may be used now. Below API 23 permission is granted at install
     * time, so no check is made.
     */
    public boolean getCameraPermission() {
        if (Build.VERSION.SDK_INT > 22) {
            Permission permission = new Permission(this, getApplicationContext());
            boolean cameraPermission = permission.isCameraPermission();
            if(!cameraPermission) {
                permission.cameraPermission();
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the stored group picture as a round 300-pixel thumbnail. If isgroupUpdate is true, it
     * also passes the group ID to ContactPhotoHandler. When the file is missing it returns before
     * either step.
     */
    public void setProfilePicture(String groupId, boolean isgroupUpdate) {
        try {
            String path = Helper.getCashewnutFolderPath(AppConfiguration.PROFILEPICS) + groupId + ".jpg";
            File file = new File(path);
            if (path == null || path.equals("") || !file.exists())
                return;

            Bitmap profilePic = BitmapFactory.decodeFile(path);
            // extractThumbnail scales and centre-crops to 300 by 300. A file that fails to decode
            // gives a null bitmap, and the view is left unchanged.
            Bitmap bitmap = ThumbnailUtils.extractThumbnail(profilePic, 300, 300);
            if (bitmap != null) {
                ContactPhotoHandler helper = new ContactPhotoHandler();
                Bitmap circleBitmap = helper.getRoundedShape(bitmap);
                groupPicture.setImageBitmap(circleBitmap);
            }

            // Only the picture-result paths in onActivityResult pass true. setGroupData passes
            // false and only redraws.
            if (isgroupUpdate) {
                ContactPhotoHandler helper = new ContactPhotoHandler();
                helper.setGroupProfilePicture(groupId);
            }
        } catch (Exception exception) {
            TorrevexLog.i(TAG+exception.getMessage());
        }
    }   //End of setProfilePicture()//

    /**
     * Marks the given model, which is the screen's shared groupModel, with operation 1, the sender
     * ID and the status-message flag, then sends it. Offline, nothing is sent.
     */
    private void getGroupDetailsFromServer(final GroupModel groupModel) {
        if (!CashewnutApplication.isNetworkConnected()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    groupModel.setOperation(1);
                    groupModel.setFrom(cashewnutId);
                    groupModel.setStatusMessage(true);
                    SenderHandler.getInstance().sendGroup(groupModel);
                } catch (Exception exception) {
                    TorrevexLog.i(TAG+exception.getMessage());
                }
            }
        });
    }

    /**
     * Sets the switch from the group's feature array and opens featureDialog on each tap. By the
     * time the click arrives the switch has already toggled, so isChecked is the requested new
     * state.
     */
    protected void setFeatureContainer(final GroupModel gModel) {
        try {
            // The check looks at the array's JSON text, so the switch is on whenever the character
            // 4 appears anywhere in it.
            if (gModel.getFeature() != null && gModel.getFeature().toString().contains("4"))
                feature4.setChecked(true);
            else
                feature4.setChecked(false);

            feature4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (feature4.isChecked()) {
                            featureDialog(gModel, true);
                        } else
                            featureDialog(gModel, false);
                    } catch (Exception exception) {
                        TorrevexLog.i(TAG+exception.getMessage());
                    }
                }
            });
        } catch (Exception exception) {
            TorrevexLog.i(TAG+exception.getMessage());
        }
    }   //End of setFeatureContainer()//

    // True if the user's Cashewnut ID is an active entry of the group's member array, or if the group is unknown.
    public boolean isGroupMember(String groupId) {
        // Looks the group up again instead of using the field, so it can run before groupModel is
        // assigned.
        GroupModel groupModel = Helper.getGroupDetails(groupId);
        if (groupModel == null)
            return true;

        try {
            JSONArray memberArray = groupModel.getMembers();
            for (int i = 0; i < memberArray.length(); i++) {
                // Member entries are either plain ID strings, which count with no status, or
                // objects with cashew_id and status. An object counts only when its status is
                // above 0. Example: {"cashew_id":"u1","status":"2"} matches user u1; status "0"
                // does not.
                if (memberArray.get(i) instanceof  String) {
                    if (cashewnutId != null && cashewnutId.trim().equals((memberArray.getString(i))))
                        return true;
                } else{
                    JSONObject memberObject = (JSONObject)memberArray.get(i);
                    if (memberObject.has("cashew_id")) {
                        String memberId = memberObject.getString("cashew_id");
                        int memberStatus = Integer.parseInt(memberObject.getString("status"));
                        if (memberStatus > 0 && cashewnutId != null && cashewnutId.trim().equals(memberId))
                            return true;
                    }
                }
            }
        } catch (JSONException exception) {
            TorrevexLog.i(TAG+exception.getMessage());
        }
        return false;
    }

    /**
     * Rebuilds all role-dependent state on the UI thread. It is called from onCreate, after a
     * GROUP_OPERATION result and from processGroupMessage, each time with the groupModel field
     * itself. Status checks below therefore read the field, while member data comes from gModel.
     */
    private void setGroupData(final GroupModel gModel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Flags and rows are reset first so a later update with fewer rights or
                    // members leaves nothing stale behind.
                    isGroupMember = false;
                    isMainAdmin = false;
                    isAdmin = false;
                    arraylist.clear();
                    // Unregistered here and registered again near the end only for admins of an
                    // active group, so a user who loses admin rights loses the context menu.
                    unregisterForContextMenu(listView);

                    if (gModel.getOwner() != null && gModel.getOwner().trim().equals(cashewnutId)) {
                        isMainAdmin = true;
                    } else if (AppConfiguration.GROUP_TYPE6 && gModel.getAdmins() != null && getStringIndexOfJSONArray(gModel.getAdmins(), cashewnutId) > -1) {
                        isAdmin = true;
                    }

                    ContactsModel contactsModel = null;
                    try {
                        JSONArray memberArray = gModel.getMembers();
                        for (int i = 0; i < memberArray.length(); i++) {

                            // Plain string entries are always listed. Object entries are listed
                            // only with a status above 0, so an object without a status key
                            // (status stays 0) is left out.
                            if(memberArray.get(i) instanceof  String) {

                                contactsModel = new ContactsModel();
                                contactsModel.setCashewnutId(memberArray.getString(i));

                                if (gModel.getOwner() != null && gModel.getOwner().trim().equals(memberArray.getString(i))) {
                                    contactsModel.setType("(Main Admin)");
                                    contactsModel.setMemberType(1);
                                    contactsModel.setMemberStatus(getString(R.string.group_available));
                                }
                                else if(AppConfiguration.GROUP_TYPE6) {
                                    JSONArray adminArray = gModel.getAdmins();
                                    if(adminArray != null){
                                        for (int j = 0; j < adminArray.length(); j++) {
                                            if (adminArray.getString(j).equalsIgnoreCase(memberArray.getString(i))) {
                                                contactsModel.setType("(Admin)");
                                                contactsModel.setMemberType(2);
                                                contactsModel.setMemberStatus(getString(R.string.group_available));
                                            }
                                        }
                                    }
                                }else{
                                     contactsModel.setType("  ");
                                     contactsModel.setMemberType(3);
                                }

                                // Being the owner makes the user a member once any entry is
                                // processed, even if their own ID is not in the member array.
                                if ((cashewnutId.trim().equals(memberArray.getString(i))) || (cashewnutId.equals(gModel.getOwner())))
                                    isGroupMember = true;

                                arraylist.add(contactsModel);
                            }else{
                                JSONObject memberObject = memberArray.getJSONObject(i);
                                String memberId = null, memberStatus = null;

                                if(memberObject.has("cashew_id"))
                                    memberId = memberObject.getString("cashew_id");

                                // Object statuses map through getStatus. Example: status "2" gives
                                // the busy label and status "3" the unavailable label.
                                int status = 0;
                                if(memberObject.has("status")){
                                    status = Integer.parseInt(memberObject.getString("status"));
                                    memberStatus = getStatus(status);
                                }

                                if (status > 0) {
                                    contactsModel = new ContactsModel();
                                    contactsModel.setCashewnutId(memberId);
                                    contactsModel.setMemberStatus(memberStatus);

                                    if (gModel.getOwner() != null && gModel.getOwner().trim().equals(memberId)) {
                                        contactsModel.setType("(Main Admin)");
                                        contactsModel.setMemberType(1);
                                        contactsModel.setMemberStatus(memberStatus);
                                    }
                                    else if(AppConfiguration.GROUP_TYPE6) {
                                        JSONArray adminArray = gModel.getAdmins();
                                        if(adminArray != null){
                                            for (int j = 0; j < adminArray.length(); j++) {
                                                if (adminArray.getString(j).equalsIgnoreCase(memberId)) {
                                                    contactsModel.setType("(Admin)");
                                                    contactsModel.setMemberType(2);
                                                    contactsModel.setMemberStatus(memberStatus);
                                                }
                                            }
                                        }
                                    }else{
                                        contactsModel.setType("  ");
                                        contactsModel.setMemberType(3);
                                        contactsModel.setMemberStatus(memberStatus);
                                    }

                                    if ((cashewnutId.trim().equals(memberId)) || (cashewnutId.equals(gModel.getOwner())))
                                        isGroupMember = true;

                                    // The user's own row shows the group's status, not the status
                                    // from their member entry.
                                    if(cashewnutId.trim().equals(memberId))
                                        contactsModel.setMemberStatus(gModel.getStatus());

                                    arraylist.add(contactsModel);
                                }
                            }   //End of Else//
                        }

                        // Duplicate IDs are dropped ignoring case before the adapter is rebuilt.
                        // The adapter also receives the check-in feature preference.
                        Set newSet = removeDuplicates(arraylist);
                        arraylist.clear();
                        arraylist.addAll(newSet);

                        listAdapter = new GroupParticipentsListAdapter(context, arraylist, getCheckInFeatureStausPreferences());
                        listView.setAdapter(listAdapter);
                        listAdapter.notifyDataSetChanged();
                    }
                    catch (JSONException exception) {
                        TorrevexLog.i(TAG+exception.getMessage());
                    }

                    setGroupNameContainer(gModel);
                    // Visibility rules. For a member of a group whose status is neither empty nor
                    // "available", the banner, feature row and exit button are all hidden. For a
                    // member of an active group, the main admin gets the feature row (GROUP_TYPE6
                    // only) and no exit button. Other members get an exit button labelled for
                    // demotion or exit. Non-members see the not-a-member banner only.
                    if (isGroupMember) {
                        if((groupModel.getStatus() != null && !groupModel.getStatus().equalsIgnoreCase("") && !groupModel.getStatus().equalsIgnoreCase(getString(R.string.group_available)))) {
                            not_group_member.setVisibility(View.GONE);
                            features4Layout.setVisibility(View.GONE);
                            exit.setVisibility(View.GONE);
                        }else {
                            not_group_member.setVisibility(View.GONE);

                            if (isMainAdmin) {
                                exit.setVisibility(View.GONE);

                                if (AppConfiguration.GROUP_TYPE6)
                                    features4Layout.setVisibility(View.VISIBLE);
                            } else {
                                features4Layout.setVisibility(View.GONE);
                                 if(isAdmin)
                                    exit.setText(getString(R.string.change_to_member));
                                else
                                    exit.setText(getString(R.string.exit_group));

                                exit.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else {  //If user is not in participant array.//
                        not_group_member.setVisibility(View.VISIBLE);
                        features4Layout.setVisibility(View.GONE);
                        exit.setVisibility(View.GONE);
                    }

                    if(AppConfiguration.GROUP_TYPE6)
                        setFeatureContainer(gModel);

                    setProfilePicture(groupId, false);       //To get Group Profile Pic from the local path.//

                    // The context menu is available only to admins of an active group, which keeps
                    // the management actions away from everyone else.
                    if ((isMainAdmin || isAdmin) && (groupModel.getStatus() == null || groupModel.getStatus().equalsIgnoreCase("")
                            || groupModel.getStatus().equalsIgnoreCase(getString(R.string.group_available))))
                        registerForContextMenu(listView);    //To manage participants of the group//

                    if(menu != null){
                        MenuItem item = menu.findItem(R.id.add);
                        if(isGroupMember && (groupModel.getStatus() == null || groupModel.getStatus().equalsIgnoreCase("") ||
                                groupModel.getStatus().equalsIgnoreCase(getString(R.string.group_available)))){
                            // The add item is shown to admins, or to any member when the feature
                            // array contains 4, and only while the group is active.
                            if(isMainAdmin || isAdmin || (groupModel.getFeature() != null && groupModel.getFeature().toString().contains("4")))
                                item.setVisible(true);
                            else
                                item.setVisible(false);
                        }else
                            item.setVisible(false);
                    }
                } catch (Exception exception) {
                    TorrevexLog.i(TAG+exception.getMessage());
                }
            }
        });
    }   //End of Set GroupData()//

    /**
     * Sets the group name label and, only for admins of an active group, makes it open
     * EditGroupNameActivity. Status is read from the groupModel field. The text comes from model,
     * so editGroupName can pass a model that holds only the new name.
     */
    private void setGroupNameContainer(GroupModel model) {
        if((groupModel.getStatus() != null && !groupModel.getStatus().equalsIgnoreCase("") && !groupModel.getStatus().equalsIgnoreCase(getString(R.string.group_available))))
            name.setOnClickListener(null);
        else if (isMainAdmin || isAdmin) {
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(GroupProfileActivity.this, EditGroupNameActivity.class);
                    intent.putExtra("CashewID", cashewnutId);
                    intent.putExtra("GroupID", groupId);
                    // Names are stored with Java escapes, so they are unescaped both for the
                    // editor extra and for the label.
                    intent.putExtra("GroupName", StringEscapeUtils.unescapeJava(groupModel.getGroupName()));
                    startActivityForResult(intent, GROUP_OPERATION);
                }
            });
        } else
            name.setOnClickListener(null);

        if (model.getGroupName() != null && !model.getGroupName().trim().equals(""))
            name.setText(StringEscapeUtils.unescapeJava(model.getGroupName()));
        else    //If Group name is empty or null.//
            name.setText("  ..  ");
    }      //End of setGroupNameContainer()//

    /**
     * Lists the actions for the long-pressed row. The user's own row and the owner's row get no
     * actions with GROUP_TYPE6. The order argument sorts the items: remove, make main admin, make
     * admin, change to member.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ContactsModel contactsModel = arraylist.get(info.position);

        if(isGroupMember && (groupModel.getStatus() == null || groupModel.getStatus().equalsIgnoreCase("") ||
                groupModel.getStatus().equalsIgnoreCase(getString(R.string.group_available)))) {
            boolean isSelectedAdmin = false;
            try {
                // Admin membership of the selected row is checked ignoring case, unlike the exact
                // match in getStringIndexOfJSONArray.
                if (groupModel.getAdmins() != null) {
                    for (int j = 0; j < groupModel.getAdmins().length(); j++) {
                        if (groupModel.getAdmins().getString(j).equalsIgnoreCase(contactsModel.getCashewnutId()))
                            isSelectedAdmin = true;
                    }
                }
            } catch (JSONException exception) {
                TorrevexLog.i(TAG + exception.getMessage());
            }

            // Example with GROUP_TYPE6: the main admin long-pressing a plain member sees remove,
            // make main admin and make admin. On an admin's row they see make main admin and
            // change to member. Without GROUP_TYPE6 every other row offers remove and make main
            // admin.
            if (isMainAdmin) {
                if(AppConfiguration.GROUP_TYPE6) {
                    if (!cashewnutId.trim().equals(contactsModel.getCashewnutId()) && !groupModel.getOwner().equals(contactsModel.getCashewnutId())) {
                        if(isSelectedAdmin) {
                            menu.add(0, v.getId(), 2, getString(R.string.Make_Main_Admin));
                            menu.add(0, v.getId(), 4, getString(R.string.change_to_member));
                        }else {
                            menu.add(0, v.getId(), 0, getString(R.string.remove_member));
                            menu.add(0, v.getId(), 2, getString(R.string.Make_Main_Admin));
                            menu.add(0, v.getId(), 3, getString(R.string.make_admin));
                        }
                    }
                }else{
                    if (!cashewnutId.trim().equals(contactsModel.getCashewnutId())) {
                        menu.add(0, v.getId(), 0, getString(R.string.remove_member));
                        menu.add(0, v.getId(), 2, getString(R.string.Make_Main_Admin));
                    }
                }
            } else if (isAdmin) {
                if (!cashewnutId.trim().equals(contactsModel.getCashewnutId()) && !groupModel.getOwner().equals(contactsModel.getCashewnutId())) {
                    if (isSelectedAdmin == false) {
                        try {
                            menu.add(0, v.getId(), 0, getString(R.string.remove_member));
                        } catch (Exception exception) {
                            TorrevexLog.i(TAG + exception.getMessage());
                        }
                    }
                }
            }
        }
    }       //End of Context Menu//

    /**
     * Opens a one-to-one conversation with the given contact and closes this screen. The thread ID
     * is derived from the user's ID and a one-member vector, and an empty groupId marks the
     * conversation as not a group.
     */
    protected void openConversationView(ContactsModel contactsModel) {
        Intent intent = new Intent(this, ConversationViewActivity.class);

        List<String> list = new ArrayList<String>();
        list.add(contactsModel.getCashewnutId());

        Vector<String> members = new Vector<String>();
        members.add(contactsModel.getCashewnutId());
        String threadId = ThreadIdGenerator.getThreadId(cashewnutId, members);

        intent.putExtra("from", cashewnutId);
        intent.putExtra("to", (ArrayList<String>) list);
        intent.putExtra("threadId", threadId);
        intent.putExtra("groupId", "");

        startActivityForResult(intent, VIEW_ID);
        finish();
    }   //End of openConversationView()//

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Actions are told apart by title text, so these strings must match the ones added in
        // onCreateContextMenu exactly. A title matching none of them falls through and returns
        // true.
        String identifier = (String) item.getTitle();

        if(!identifier.equals(getString(R.string.contextual_view))) {
            if (identifier.equals(getString(R.string.remove_member))) {
                try {
                    // Every branch returns false when offline, after posting a toast. Otherwise it
                    // sends the request and shows a progress dialog, which processGroupMessage
                    // dismisses when the updated group arrives.
                    if (!CashewnutApplication.isNetworkConnected()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
                            }
                        });
                        return false;
                    }

                    // info.position indexes arraylist directly, which holds because the adapter
                    // was built from this same list.
                    ContactsModel contactsModel = arraylist.get(info.position);
                    ArrayList<ContactsModel> contactList = new ArrayList<ContactsModel>();
                    contactList.add(contactsModel);
                    deleteMember(contactList, false);
                    ProgressController.showProgressDialog(GroupProfileActivity.this);

                } catch (Exception exception) {
                    TorrevexLog.i(TAG+exception.getMessage());
                }
            } else if (identifier.equals(getString(R.string.Make_Main_Admin))) {
                try {
                    if (!CashewnutApplication.isNetworkConnected()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
                            }
                        });
                        return false;
                    }

                    ContactsModel contactsModel = arraylist.get(info.position);
                    ArrayList<ContactsModel> contactsModelList = new ArrayList<ContactsModel>();
                    contactsModelList.add(contactsModel);
                    setAsAdmin(contactsModelList);
                    ProgressController.showProgressDialog(GroupProfileActivity.this);

                } catch (Exception exception) {
                    TorrevexLog.i(TAG+exception.getMessage());
                }
            }else if (identifier.equals(getString(R.string.make_admin))) {
                try {
                    if (!CashewnutApplication.isNetworkConnected()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
                            }
                        });
                        return false;
                    }

                    ContactsModel contactsModel = arraylist.get(info.position);
                    ArrayList<ContactsModel> contactsModelList = new ArrayList<ContactsModel>();
                    contactsModelList.add(contactsModel);
                    changeAsAdmin(contactsModelList);
                    ProgressController.showProgressDialog(GroupProfileActivity.this);

                } catch (Exception exception) {
                    TorrevexLog.i(TAG+exception.getMessage());
                }
            }else if (identifier.equals(getString(R.string.change_to_member))) {
                try {
                    if (!CashewnutApplication.isNetworkConnected()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
                            }
                        });
                        return false;
                    }

                    ContactsModel contactsModel = arraylist.get(info.position);
                    ArrayList<ContactsModel> contactsModelList = new ArrayList<ContactsModel>();
                    contactsModelList.add(contactsModel);
                    changeAsMember(contactsModelList);
                    ProgressController.showProgressDialog(GroupProfileActivity.this);

                } catch (Exception exception) {
                    TorrevexLog.i(TAG+exception.getMessage());
                }
            }
        }

        return true;
    }   //End of Context//

    /**
     * Sends a member-removal request for the given IDs. isExitGroup chooses operation 10 and
     * otherwise 3. Both calls in this screen, a removal from the menu and the confirmed exit, pass
     * false.
     */
    public void deleteMember(final ArrayList <ContactsModel> contactList, final boolean isExitGroup) {
        if (!CashewnutApplication.isNetworkConnected()) {
            CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
            return;
        }

        if (contactList == null || contactList.size() < 0)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (groupId == null || groupId.trim().equalsIgnoreCase(""))
                        return;

                    // The stored group provides the local group ID. A missing group or a negative
                    // local ID stops the request.
                    GroupModel groupModel = DBGroupsMapper.getInstance().getGroup(groupId, true);
                    if (groupModel == null || !(groupModel.getGroupId() > -1))
                        return;

                    int len = groupModel.getMembers().length();
                    // Only the IDs of the affected contacts are sent in the members field, not the
                    // full member list.
                    JSONArray names = new JSONArray();
                    for (int i = 0; i < contactList.size(); ++i)
                        names.put(contactList.get(i).getCashewnutId());

                    GroupModel gModel = new GroupModel();
                    gModel.setGroupId(groupModel.getGroupId());
                    gModel.setServerGroupId(groupId);
                    gModel.setFrom(cashewnutId);
                    gModel.setMembers(names);

                    if (isExitGroup)
                        gModel.setOperation(10);
                    else
                        gModel.setOperation(3);
                    
                    SenderHandler.getInstance().sendGroup(gModel);
                } catch (Exception exception) {
                    TorrevexLog.i(TAG+exception.getMessage());
                }
            }   //End of Run()///
        });
        return;
    }   //End of Delete Member()//

     /**
      * Returns the index of the first entry equal to str, whether the entry is a plain string or
      * an object's cashew_id, or -1 if there is none. Example: ["a", {"cashew_id":"b"}] with "b"
      * gives 1. The match is case-sensitive. Entries that throw are logged and skipped.
      */
     int getStringIndexOfJSONArray(JSONArray array, String str)
    {
         for (int i = 0; i < array.length(); i++)
             try {
                 if(array.get(i) instanceof String){
                     if (str.equals(array.get(i)))
                         return i;
                 }else{
                     JSONObject memberObject = array.getJSONObject(i);
                     if (memberObject.has("cashew_id") &&  str.equals(memberObject.getString("cashew_id")))
                         return i;
                 }
             } catch (JSONException exception) {
                 TorrevexLog.i(TAG+exception.getMessage());
             }
         return -1;
     }

    /**
     * Sends operation 6 with the chosen IDs in the admins field. Repeated IDs in the input are
     * sent once, using getStringIndexOfJSONArray on the array being built.
     */
    public void changeAsAdmin(final ArrayList<ContactsModel> contactList) {
        if (!CashewnutApplication.isNetworkConnected()) {
            CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
            return;
        }

        if(contactList == null || contactList.size() < 0)
              return;

          runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  try {
                      if (groupId == null || groupId.trim().equalsIgnoreCase(""))
                          return;

                      GroupModel groupModel = DBGroupsMapper.getInstance().getGroup(groupId, true);
                      JSONArray names = new JSONArray();
                      if (groupModel == null || !(groupModel.getGroupId() > -1))
                          return;

                      int len = groupModel.getAdmins().length();
                      for (int i = 0; i < contactList.size(); ++i){
                          if(getStringIndexOfJSONArray(names, contactList.get(i).getCashewnutId()) < 0)
                            names.put(contactList.get(i).getCashewnutId());
                      }

                      GroupModel gModel = new GroupModel();
                      gModel.setGroupId(groupModel.getGroupId());
                      gModel.setServerGroupId(groupId);
                      gModel.setAdmins(names);
                      gModel.setFrom(cashewnutId);
                      gModel.setOperation(6);
                      SenderHandler.getInstance().sendGroup(gModel);

                  } catch (Exception exception) {
                      TorrevexLog.i(TAG+exception.getMessage());
                  }
              }   //End of Run()///
          });
          return;
      }       //End of Change As Admin()//

    /**
     * Sends operation 7 with the chosen IDs in the admins field. The exit button calls it with the
     * user's own ID when that user is an admin.
     */
    public void changeAsMember(final ArrayList<ContactsModel> contactList) {
        if (!CashewnutApplication.isNetworkConnected()) {
            CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
            return;
        }

        if(contactList == null || contactList.size() < 0)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (groupId == null || groupId.trim().equalsIgnoreCase(""))
                        return;

                    GroupModel groupModel = DBGroupsMapper.getInstance().getGroup(groupId, true);
                    if (groupModel == null || !(groupModel.getGroupId() > -1))
                        return;

                    JSONArray names = new JSONArray();
                    for (int i = 0; i < contactList.size(); ++i)
                        names.put(contactList.get(i).getCashewnutId());

                    GroupModel gModel = new GroupModel();
                    gModel.setGroupId(groupModel.getGroupId());
                    gModel.setServerGroupId(groupId);
                    gModel.setAdmins(names);
                    gModel.setFrom(cashewnutId);
                    gModel.setOperation(7);
                    SenderHandler.getInstance().sendGroup(gModel);
                } catch (Exception exception) {
                    TorrevexLog.i(TAG+exception.getMessage());
                }
            }   //End of Run()///
        });
        return;
    }   //End of Change As member()//

    /**
     * Sends operation 4 with the owner set to the chosen contact. The owner is overwritten in the
     * loop, so with several contacts only the last one is sent. Example: [u1, u2] sends owner u2.
     */
    public void setAsAdmin(final ArrayList<ContactsModel> contactList) {
        if (!CashewnutApplication.isNetworkConnected()) {
            CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
            return;
        }

        if(contactList == null || contactList.size() < 0)
            return;

          runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  try {
                      if (groupId == null || groupId.trim().equalsIgnoreCase(""))
                          return;

                      GroupModel groupModel = DBGroupsMapper.getInstance().getGroup(groupId, true);
                      if (groupModel == null || !(groupModel.getGroupId() > -1))
                          return;

                      String owner = groupModel.getOwner();

                      GroupModel gModel = new GroupModel();
                      gModel.setGroupId(groupModel.getGroupId());
                      gModel.setFrom(cashewnutId);
                      gModel.setServerGroupId(groupId);

                       for (int i = 0; i < contactList.size(); ++i)
                          gModel.setOwner(contactList.get(i).getCashewnutId());

                      gModel.setOperation(4);
                      SenderHandler.getInstance().sendGroup(gModel);

                  } catch (Exception exception) {
                      TorrevexLog.i(TAG+exception.getMessage());
                  }
              }   //End of Run()///
          });
          return;
      }//End of setAsAdmin()//

    /**
     * Checks the name, network and stored group before sending operation 5 with only the new name.
     * It then passes that same partial model to setGroupNameContainer so the label shows the new
     * name straight away.
     */
    public void editGroupName(final String groupName) {
        try {
            if (!CashewnutApplication.isNetworkConnected()) {
                CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
                return;
            }

            if (groupName == null || groupName.trim().equals(""))
                return;

            if (groupId == null || groupId.trim().equalsIgnoreCase(""))
                       return;

            GroupModel groupModel = DBGroupsMapper.getInstance().getGroup(groupId, true);
            if (groupModel == null || !(groupModel.getGroupId() > -1))
                      return;

            String oldName = groupModel.getGroupName();

            final GroupModel gModel = new GroupModel();
            gModel.setGroupId(groupModel.getGroupId());
            gModel.setFrom(cashewnutId);
            gModel.setServerGroupId(groupId);
            gModel.setGroupName(groupName);
            gModel.setOperation(5);

          // The request is built on the calling thread. Only sending and the label update run on
          // the UI thread.
          runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  try {
                      SenderHandler.getInstance().sendGroup(gModel);
                      Thread.sleep(1000);
                      setGroupNameContainer(gModel);

                  } catch (Exception exception) {
                      TorrevexLog.i(TAG+exception.getMessage());
                  }
              }   //End of Run()//
          });
        } catch (Exception exception) {
            TorrevexLog.i(TAG+exception.getMessage());
        }
    }   //End of editGroupName()//

    /**
     * Keeps the menu for setGroupData and applies the same add-item rule. If the rule's conditions
     * fail here, the item keeps the visibility defined in the menu resource until setGroupData
     * next runs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.group_profile_menu, menu);
        this.menu = menu;
        super.onCreateOptionsMenu(menu);
        if(isGroupMember && (groupModel.getStatus() == null || groupModel.getStatus().equalsIgnoreCase("") ||
                groupModel.getStatus().equalsIgnoreCase(getString(R.string.group_available))) && menu != null) {
            MenuItem item = menu.findItem(R.id.add);
            if(isMainAdmin || isAdmin || (groupModel.getFeature() != null && groupModel.getFeature().toString().contains("4")))
                item.setVisible(true);
            else
                item.setVisible(false);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from picking or taking a picture redraws the picture and hands it to
        // ContactPhotoHandler.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                onSelectFromGalleryResult(data);
                setProfilePicture(groupId, true);       //To get Group Profile Pic from the local path.//
            } else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
                onCaptureImageResult(data);
                setProfilePicture(groupId, true);       //To get Group Profile Pic from the local path.//
            }
        }

        // Rename and add-member screens return RESULT_OK under GROUP_OPERATION. The group is then
        // reloaded from local storage and the screen is redrawn.
        if(requestCode == GROUP_OPERATION && resultCode == RESULT_OK) {
            groupModel = Helper.getGroupDetails(groupId);
            if (groupModel != null)
                setGroupData(groupModel);
        }
    } //End of onActivityResult()//

    /**
     * Reads the photo from currentPicturePath, adds it to the gallery, and rotates it by its EXIF
     * orientation. It then overwrites the same file as a JPEG at quality 70. Any failure is logged
     * and leaves the file unchanged.
     */
    private void onCaptureImageResult(Intent data) {
        try {
            if (currentPicturePath == null || currentPicturePath.equals(""))
                return;

            File imageFile = new File(currentPicturePath);
            if (!imageFile.exists())
                return;
            Utilities.addMediaToGallery(currentPicturePath);

            ExifInterface exif = new ExifInterface(currentPicturePath);
            // Without an orientation tag the value is ORIENTATION_UNDEFINED, which is passed to
            // rotateBitmap as is.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            Bitmap bitmap = BitmapFactory.decodeFile(currentPicturePath);
            bitmap = Utilities.rotateBitmap(bitmap, orientation);

            // Opening the stream truncates the file, so the bitmap is decoded and rotated before
            // this point. The try-with-resources block closes the stream even if compress throws.
            try (FileOutputStream out = new FileOutputStream(imageFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);

                cropAndGivePointedShape(bitmap);
            }
        } catch (Exception exception) {
            TorrevexLog.i(TAG+exception.getMessage());
        }   //Catch//
    }   //Ends onCaptureImageResult //

    /**
     * Returns a copy of the bitmap with parts of a 20-pixel-wide strip on the left erased to
     * transparency. The input bitmap is not changed.
     */
    private Bitmap cropAndGivePointedShape(Bitmap inputBitmap) {
        //The bitmap to draw from.
        Bitmap sourceBitmap = inputBitmap;

        //Create an empty Bitmap called outputBitmap with same size of sourceBitmap.
        Bitmap outputBitmap = Bitmap.createBitmap(
                sourceBitmap.getWidth(),
                sourceBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        //Create a Paint that will be used to draw the rectangle and the triangles.
        final Paint paint = new Paint();
        // CLEAR mode makes every shape drawn with this paint erase the covered pixels to
        // transparent instead of painting colour.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        //createa Canvas that will first draw sourceBitmap,
        // and then draw the rectangle and the triangles.
        Canvas canvas = new Canvas(outputBitmap);

        //Draw the sourceBitmap first.
        canvas.drawBitmap(sourceBitmap, 0, 0, null);

        //Draw the upper left corner point.
        canvas.drawRect(0,0, 20, 20, paint);
        Point point1_p2 = new Point(0, 20);
        Point point2_p2 = new Point(20, 20);
        Point point3_p2 = new Point(0, 40);

        // Neither path calls moveTo, so each starts at (0,0). This path is the polygon
        // (0,0),(20,20),(0,40),(0,20), and path3 below is (0,0),(0,60),(20,60),(0,40).
        Path path2 = new Path();
        path2.setFillType(Path.FillType.EVEN_ODD);
        path2.lineTo(point2_p2.x, point2_p2.y);
        path2.lineTo(point3_p2.x, point3_p2.y);
        path2.lineTo(point1_p2.x, point1_p2.y);
        path2.close();
        canvas.drawPath(path2, paint);

        //Draw the lower left corner point.
        Point point1_p3 = new Point(0, 40);
        Point point2_p3 = new Point(0, 60);
        Point point3_p3 = new Point(20, 60);

        Path path3 = new Path();
        path3.setFillType(Path.FillType.EVEN_ODD);
        path3.lineTo(point2_p3.x, point2_p3.y);
        path3.lineTo(point3_p3.x, point3_p3.y);
        path3.lineTo(point1_p3.x, point1_p3.y);
        path3.close();
        canvas.drawPath(path3, paint);
        // Clears the remaining strip from y=60 to the bottom. On a bitmap shorter than 60 pixels
        // this rectangle is empty.
        canvas.drawRect(0,60, 20, sourceBitmap.getHeight(), paint);

        return outputBitmap;
    }       //Ends cropAndGivePointedShape()//

    /**
     * Copies the picked image into ProfilePics/<groupId>.jpg, then applies the same gallery
     * registration, EXIF rotation and JPEG rewrite as the camera path. A null intent or an
     * unresolved path ends it without changes.
     */
    private void onSelectFromGalleryResult(Intent data) {
        if(data == null)
            return;
        try {
            String path = Utilities.getPath(data.getData());
            if (path == null || path.equals(""))
                return;

            File tempFile = new File(path);

            String imagePath = Helper.getCashewnutFolderPath("ProfilePics") + groupId + ".jpg";
            File imageFile = new File(imagePath);
            try {
                // A failed copy is only logged. The existence check below then stops the run when
                // no earlier picture exists, or goes on using the old file when one does.
                FileUtils.copyFile(tempFile, imageFile);
            } catch (IOException e) {
                TorrevexLog.i(TAG+e.getMessage());
            }

            if (!imageFile.exists())
                return;

            Utilities.addMediaToGallery(imagePath);
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            bitmap = Utilities.rotateBitmap(bitmap, orientation);

            try (FileOutputStream out = new FileOutputStream(imageFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);

                cropAndGivePointedShape(bitmap);
            }
        } catch (Exception exception) {
            TorrevexLog.i(TAG+exception.getMessage());
        }
    }   //Ends onSelectFromGalleryResult()//

    /**
     * The add item opens GroupCreateActivity with status 2 and this group's ID, and its result
     * reloads the group. Home returns the GROUP_OPERATION result only when isChange is set. The
     * method always returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();

        switch (id){
            case R.id.add :
                Intent intent = new Intent(this, GroupCreateActivity.class);
                intent.putExtra("status", 2);
                intent.putExtra("group_id", groupId);
                startActivityForResult(intent, GROUP_OPERATION);
                break;

            case android.R.id.home :
                if (isChange){
                    setResult(GROUP_OPERATION);
                }
                finish();           //Closing of Current activity.//
                break;
        }   //End of Switch//

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always returns the GROUP_OPERATION result before finishing, unlike the home
        // button, and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                setResult(GROUP_OPERATION);
                finish();
            } catch (Exception exception) {
                TorrevexLog.i(TAG+exception.getMessage());
            }
            return true;
        }   //End of if KeyCode//
        return super.onKeyDown(keyCode, event);
    }   //End of onKeyDown()//

    /**
     * Rename dialog. OK with empty text does nothing. When offline, OK neither sends nor closes
     * the dialog, so the user can try again.
     */
    public void changeGroupName() {
        try{
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.change_group_name);
            dialog.setTitle(getString(R.string.change_group_name_hint));
            final EditText editName = (EditText) dialog.findViewById(R.id.name);
            editName.setTypeface(CashewnutApplication.setRobotoFont());

            Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            final Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);

            ProfileStore.getInstance().getTorrevexData();
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String groupName = editName.getText().toString();
                    if (groupName.equals(""))
                        return;

                    if (CashewnutApplication.isNetworkConnected()) {
                        editGroupName(groupName);
                        dialog.dismiss();
                    }
                }
            });
        }catch (Exception exception){
            TorrevexLog.i(TAG+exception.getMessage());
        }
    }   //End of changeGroupName()//

    /**
     * Yes sends a removal request for the given contacts with isExitGroup false. No closes this
     * whole screen, not just the dialog.
     */
    public void confirmExitFromGroup(final ArrayList<ContactsModel> contactList){
        try {
            AlertDialog.Builder exitAlert = new AlertDialog.Builder(this);
            exitAlert.setTitle(R.string.exit_group);
            exitAlert.setMessage(R.string.want_to_exit_from_group);

            exitAlert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    deleteMember(contactList, false);
                }
            });

            exitAlert.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            });
            exitAlert.create().show();
        } catch (Exception exception) {
            TorrevexLog.i(TAG+exception.getMessage());
        }   //Catch//
    }   //Ends of confirmExitFromGroup()//

     /**
      * Asks the user to confirm a feature change. When offline it shows a toast and returns before
      * the dialog is shown, leaving the switch in its toggled state. Cancel and the back key set
      * the switch back to !isChecked, so the switch only keeps the new state when OK sends the
      * request.
      */
     public void featureDialog(final GroupModel model, final boolean isChecked) {
            try {
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.feature4);
                dialog.setTitle(getString(R.string.confirm));
                dialog.setCanceledOnTouchOutside(false);

                final TextView editName = (TextView) dialog.findViewById(R.id.name);
                editName.setTypeface(CashewnutApplication.setRobotoFont());
                if(!CashewnutApplication.isNetworkConnected()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
                        }
                    });
                    return;
                }

                if(isChecked)
                    editName.setText(getString(R.string.feature4_enable));
                else
                    editName.setText(getString(R.string.feature4_disable));
                final Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
                Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        feature4.setChecked(!isChecked);
                        dialog.dismiss();
                    }

                });
                dialog.show();

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The text was set to one of the two confirmation strings above, so this
                        // check passes whenever those resources are not empty.
                        String groupName = editName.getText().toString();
                        if (groupName.equals(""))
                            return;

                        if (CashewnutApplication.isNetworkConnected()) {
                            enableOrDisableFeature(isChecked);
                            dialog.dismiss();
                        }
                    }
                });

                // The listener returns true for every key, so keys other than back are consumed
                // with no effect while the dialog is open.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            feature4.setChecked(!isChecked);
                            dialog.dismiss();
                        }
                        return true;
                    }
                });
           }catch (Exception exception){
               TorrevexLog.i(TAG+exception.getMessage());
           }
     }   //End of featureDialog()//

    /**
     * Sends the full feature array instead of a change. Example: enabling sends ["2","4"] with
     * operation 8, and disabling sends ["2"] with operation 9. The switch shows the result once
     * the updated group comes back.
     */
    public void enableOrDisableFeature(final boolean state) {
        if(!CashewnutApplication.isNetworkConnected()) {
            CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
              try{
                  if (groupId == null || groupId.trim().equalsIgnoreCase(""))
                      return;

                  GroupModel groupModel = DBGroupsMapper.getInstance().getGroup(groupId, true);
                  if (groupModel == null || !(groupModel.getGroupId() > -1))
                      return;
                  groupModel.getFeature().toString();
                  GroupModel gModel = new GroupModel();
                  gModel.setGroupId(groupModel.getGroupId());
                  gModel.setServerGroupId(groupId);
                  gModel.setFrom(cashewnutId);
                  JSONArray feature = new JSONArray();
                  if (state) {
                      feature.put("2");
                      feature.put("4");
                      gModel.setOperation(8);
                      gModel.setFeature(feature);
                  }else {
                      feature.put("2");
                      gModel.setOperation(9);
                      gModel.setFeature(feature);
                  }

                  SenderHandler.getInstance().sendGroup(gModel);
              }catch (Exception exception){
                  TorrevexLog.i(TAG+exception.getMessage());
              }
            }   //End of Run()

        });

    }

    @Override
    protected void onDestroy() {
        // Matches the addObserver in onCreate, so a destroyed activity no longer receives group
        // updates.
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateGroup);
        super.onDestroy();
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        GroupModel groupModel = null;
        // Only a GroupModel in the first argument is handled. Other payloads are ignored.
        if(args[0] instanceof GroupModel) {
            groupModel = (GroupModel)args[0];
            processGroupMessage(groupModel);
        }
    }

    private void processGroupMessage(GroupModel groupModel){
         // Updates for other groups are ignored. A match replaces the shared model, redraws the
         // screen and closes any progress dialog opened by a context-menu action.
         if(this.groupModel != null && this.groupModel.getServerGroupId().equals(groupModel.getServerGroupId())){
            this.groupModel = groupModel;
            setGroupData(this.groupModel);
            ProgressController.dismissProgressDialog();
        }
    }

    /**
     * Maps a member status number to its label. 1 and any unknown value give "available". Statuses
     * of 0 or below never get here because setGroupData drops those entries first.
     */
    private String getStatus(int value) {
        switch(value) {
            case 1:
                return getString(R.string.group_available);
            case 2:
                return getString(R.string.group_busy);
            case 3:
                return getString(R.string.group_unavailable);
            default:
                return getString(R.string.group_available);
        }
    }
}       //End of GroupProfileActivity Class//
