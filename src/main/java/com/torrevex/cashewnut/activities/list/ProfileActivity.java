/*
 * Shows the profile of the other party in a conversation. onCreate reads the TO and FROM extras,
 * decides which side is the signed-in account and which is the remote contact, then calls setData.
 * setData shows the contact's photo, or a two-initial placeholder, in a collapsing toolbar tinted
 * from that image, wires a favorite toggle, lists participants for multi-recipient messages and
 * builds a horizontal strip of image and video thumbnails. getFilePaths fills the filePaths list
 * and the contentTypes map; the strip's adapter holds the same list object. The adapter takes each
 * thumbnail from ConversationViewActivity's memory cache or decodes it through addBitmap.
 */
package com.torrevex.cashewnut.activities.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.adapter.ParticipentsListAdapter;
import com.torrevex.cashewnut.attachments.ContentType;
import com.torrevex.cashewnut.database.AttachmentStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.model.AttachmentModel;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.util.ContactPhotoHandler;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ProfileActivity extends CashewnutActivity {

    /**
     * Prefix joined straight onto exception messages in log lines, with no separator.
     */
    private static String TAG = "ProfileActivity";
    /**
     * Starts empty, so onCreate always replaces it with the stored account's id before comparing
     * it to the FROM extra.
     */
    String cashewnutId = "";
    private ContactsModel contact = null;
    private ContactsModel localContact = null;
    /**
     * Message type from the intent extra, default 0; only LOCAL_MESSAGE_MULTIPLE_RECIPIENTS
     * switches the screen to the participant list.
     */
    int type = 0;
    ArrayList<String> participentsList = null;
    ParticipentsListAdapter listAdapter;
    ListView listView;

    RecyclerView recyclerView;

    ImageView expandedImage;
    Bitmap bit;
    private Button iconFav;
    private String threadId = "";
    CollapsingToolbarLayout collapsingToolbar;
    AttachmentModel attachmentModel;
    TextView mediaText;
    String contentType = "";
    /**
     * Same list object the HorizontalAdapter reads, so paths appended by getFilePaths show up in
     * the strip after notifyDataSetChanged.
     */
    ArrayList<String> filePaths = new ArrayList<>();
    /**
     * Maps each thumbnail path to its attachment type; addBitmap reads it to choose image or video
     * decoding. A repeated path overwrites its entry while filePaths keeps both copies.
     */
    HashMap<String, String> contentTypes = new HashMap<>();
    HorizontalAdapter horizontalAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profilenew);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        collapsingToolbar.setTitle(getTitle());
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.HeaderTitleStyle);
        collapsingToolbar.setCollapsedTitleTextAppearance(R.style.HeaderTitleStyle);
        threadId = getIntent().getStringExtra("thread");
        setSupportActionBar(toolbar);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        context = this;
        idleTime = System.currentTimeMillis();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        mediaText = (TextView) findViewById(R.id.media);
        iconFav = (Button) findViewById(R.id.icon_fav);
        expandedImage = (ImageView) findViewById(R.id.expandedImage);
        listView = (ListView) findViewById(R.id.list);
        listView.getDrawingCache(false);
        listView.setScrollingCacheEnabled(false);
        listView.setCacheColorHint(Color.TRANSPARENT);
        // The id must be set before the FROM comparison below, or every message would look
        // incoming.
        if (cashewnutId == null || (cashewnutId.trim().equals(""))) {
            cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
        }

        String to = getIntent().getStringExtra("TO");
        String from = getIntent().getStringExtra("FROM");
        type = getIntent().getIntExtra("type", 0);
        participentsList = getIntent().getStringArrayListExtra("participents");

        // If the account sent the message, the sender is the local contact and the recipient is
        // shown; otherwise the roles swap and the sender is shown. The id is set on each model
        // from the extra, whatever the lookup returned.
        if (cashewnutId.equals(from)) {
            localContact = DBContactsMapper.getInstance().getContact(from);
            localContact.setCashewnutId(from);
            contact = DBContactsMapper.getInstance().getContact(to);
            contact.setCashewnutId(to);
        } else {
            localContact = DBContactsMapper.getInstance().getContact(to);
            localContact.setCashewnutId(to);
            contact = DBContactsMapper.getInstance().getContact(from);
            contact.setCashewnutId(from);
        }

        ContactPhotoHandler cph;

        cph = new ContactPhotoHandler();
        contact.setContactPicture(cph.getContactProfilePicture(context,
                contact.getPhone(), contact.getFirstName()));
        localContact.setContactPicture(cph.getContactProfilePicture(context,
                localContact.getPhone(), localContact.getFirstName()));
        // Needs contact, localContact, type and participentsList set first; every view setup below
        // reads them.
        setData();
    }

    /**
     * Walks every header of the thread and collects the paths of image and video attachments that
     * exist on disk, notifying the strip after each addition.
     */
    public void getFilePaths() {
        List<HeaderModel> headerList = DBHeaderMapper.getInstance().getConversationViewHeaders(threadId);
        for (int i = 0; i < headerList.size(); i++) {
            HeaderModel headerModel = headerList.get(i);
            // Only headers with more than two body parts are treated as carrying attachments.
            if (headerModel.getNumberOfBodyparts() > 2) {
                // A header counts only if its first part file exists: the attachment folder path
                // followed by, for local header id 42, "42_0.txt".
                String headerFilePath = Helper.getCashewnutFolderPath("attachment") + headerModel.getLocalHeaderId() + "_0.txt";
                File headFile = new File(headerFilePath);
                if (headFile.exists()) {


                    AttachmentStore store = new AttachmentStore();
                    String attachmentPath = "";
                    File file = null;
                    // The vector holds attachment local ids as Integer values, each resolved to
                    // its model one by one.
                    Vector attachmentPathList = store.getAttachmentsByHeaderLocalId(headerModel.getLocalHeaderId());
                    for (int j = 0; j < attachmentPathList.size(); j++) {
                        attachmentModel = store.getAttachmentByAttachmentLocalId((Integer) attachmentPathList.elementAt(j));
                        attachmentPath = attachmentModel.getAttachmentOriginalFilePath();
                        // Prefers the sender's original file; null means it is unusable and the
                        // decrypted copy is tried instead.
                        file = getOriganlAttachment(headerModel, attachmentModel);
                        if (file == null) {
                            // Fall back to the decrypted copy of the attachment
                            String name = attachmentModel.getAttachmentName();
                            // For header 42 and attachment name "a.jpg" this builds "42_0_a.jpg";
                            // a restricted value of 3 selects the other decrypt folder through the
                            // boolean flag.
                            String pathFileName = headerModel.getLocalHeaderId() + "_" + "0" + "_" + name;
                            attachmentPath = Helper.getAttachmentDecryptFolderPath(headerModel.getRestricted() == 3? true : false) + pathFileName;
                            file = new File(attachmentPath);
                        }

                        // Skips attachments with a blank path or no file on disk, so each strip
                        // entry points at a file that existed at scan time.
                        if (attachmentPath != null && !attachmentPath.equals("") && file != null && file.exists()) {
                            // addBitmap looks up the type recorded for each path to choose between
                            // image and video decoding.
                            contentType = attachmentModel.getAttachmentType();
                            // Attachments of any other type are left out of the strip.
                            if (ContentType.isImageType(contentType) || ContentType.isVideoType(contentType)) {
                                contentTypes.put(attachmentPath, contentType);
                                filePaths.add(attachmentPath);
                                // The adapter already exists because setData creates it before
                                // calling this method.
                                horizontalAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Returns the original file only when getMessageFromThisDevice is above 1, the original path
     * is non-blank, the file exists and its length equals the recorded size. A recorded size of
     * 2048 with 2000 bytes on disk gives null. Any exception is logged and also gives null.
     */
    private File getOriganlAttachment(HeaderModel headerModel, AttachmentModel attachmentModel) {
        try {
            if (headerModel.getMessageFromThisDevice() > 1 && attachmentModel.getAttachmentOriginalFilePath() != null && !attachmentModel.getAttachmentOriginalFilePath().trim().equalsIgnoreCase("")) {
                File file = new File(attachmentModel.getAttachmentOriginalFilePath());
                if (file.exists() && file.length() == attachmentModel.getAttachmentSize()) {
                    return file;
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        return null;
    }
    /**
     * Decodes a thumbnail for one strip cell and caches it by path in ConversationViewActivity.
     * The next bind of that path then skips decoding. The work runs through runOnUiThread; when
     * called from the main thread, as during binding, it runs at once.
     */
    private void addBitmap(final ImageView v, final String attchmentPath) {
        runOnUiThread(new Runnable() {
            public void run() {
                BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                // Sample size 4 divides each dimension by four, so a 4000x3000 photo decodes as
                // 1000x750.
                bfOptions.inSampleSize = 4;
                Bitmap finalImaBitmap = null;
                // A path missing from the map matches neither branch and leaves the bitmap null.
                String contentType = contentTypes.get(attchmentPath);
                try {
                    if (ContentType.isImageType(contentType)) {
                        ExifInterface ei = new ExifInterface(attchmentPath);
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED);
                        Bitmap img = BitmapFactory.decodeFile(attchmentPath, bfOptions);
                        // EXIF orientation is applied so rotated camera photos display upright.
                        img = Utilities.rotateBitmap(img, orientation);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        img.compress(Bitmap.CompressFormat.PNG, 90, out);
                        finalImaBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
                    } else if (ContentType.isVideoType(contentType)) {
                        // MINI_KIND asks the platform for its smaller video frame thumbnail.
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(attchmentPath, MediaStore.Images.Thumbnails.MINI_KIND);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
                        finalImaBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
                    }
                    // The media label appears only once the strip has at least one path.
                    if (filePaths.size() > 0) {
                        mediaText.setVisibility(View.VISIBLE);
                        v.setImageBitmap(finalImaBitmap);
                    } else {
                        mediaText.setVisibility(View.GONE);
                    }
                    ConversationViewActivity.addBitmapToMemoryCache(attchmentPath, finalImaBitmap);
                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
            }
        });
    }
    private void setData() {

        TextView cashewnutIdView = (TextView) findViewById(R.id.cashewnutId);
        ImageView iconView = (ImageView) findViewById(R.id.icon);
        TextView participentsView = (TextView) findViewById(R.id.participents);
        ArrayList<ContactsModel> list = new ArrayList<ContactsModel>();
        cashewnutIdView.setText(contact.getCashewnutId());
        // Favorite state is read fresh from the database each time the screen is set up, not taken
        // from the cached contact.
        contact.setFavorite(DBContactsMapper.getInstance().getFavoriteStatus(contact.getCashewnutId()));
        collapsingToolbar.setTitle(contact.getFirstName());
        if (contact.isFavorite()) {
            iconFav.setBackgroundResource(R.drawable.favorite_button_selected);
            iconFav.setText("REMOVE FAVORITE");
        } else {
            iconFav.setBackgroundResource(R.drawable.favorite_button_unselected);
            iconFav.setText("ADD AS FAVORITE");
        }
        // Flips the flag between "yes" and "no", saves it for the contact's id, then redraws the
        // button from the new state.
        iconFav.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (contact.isFavorite()) {
                    contact.setFavorite("no");
                } else {
                    contact.setFavorite("yes");
                }
                DBContactsMapper.getInstance().updateFavorite(contact.getFavorite(), contact.getCashewnutId());
                if (contact.isFavorite()) {
                    iconFav.setBackgroundResource(R.drawable.favorite_button_selected);
                    iconFav.setText("REMOVE FAVORITE");
                } else {
                    iconFav.setBackgroundResource(R.drawable.favorite_button_unselected);
                    iconFav.setText("ADD AS FAVORITE");
                }
            }
        });

        // Photo lookup by phone number; a null result falls through to the initials placeholder.
        bit = new ContactPhotoHandler().getUserImage(context, contact.getPhone(),true);

        if (bit == null) {
            // No photo: build a placeholder from up to two initials
            String name = "";
            if (contact.getFirstName() != null && !contact.getFirstName().equals("")) {
                // Strips the characters - + . ^ : and , first, so "Mary-Ann Lee" becomes "MaryAnn
                // Lee".
                name = contact.getFirstName().replaceAll("[-+.^:,]", "");
            } else {
                name = contact.getCashewnutId().replaceAll("[-+.^:,]", "");
            }
            // Splitting on whitespace can give a leading empty piece, such as " Ann Lee"; the
            // empty check below skips it.
            String[] namearray = name.split("\\s+");
            name = "";
            int count = 0;
            for(String str : namearray){
                // At most two initials: "MaryAnn Lee Smith" gives "ML".
                if(!str.equals("") && count < 2) {
                    name += str.substring(0, 1).toUpperCase();
                    count++;
                }
            }
            // The material generator picks the colour from the initials string, so the same
            // initials always get the same colour.
            int color = ColorGenerator.MATERIAL.getColor(name);
            TextDrawable drawable = TextDrawable.builder().buildRect(name, color);
            // Rendered to a 200x200 bitmap so the palette step and the header image work on one
            // bitmap type.
            bit = Utilities.convertToBitmap(drawable,200,200);
        }

        // The palette is built asynchronously; until it finishes, the toolbar keeps its default
        // colours. The theme's primary and dark primary colours are used when a swatch is missing.
        Palette.from(bit)
                .generate(new Palette.PaletteAsyncListener() {
                    public void onGenerated(Palette palette) {
                        int color = palette.getMutedColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                        int colorStatusBar = palette.getDarkMutedColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
                        collapsingToolbar.setContentScrimColor(color);
                        collapsingToolbar.setStatusBarScrimColor(colorStatusBar);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The window status bar colour needs API 21 or later, so older devices
                            // only get the scrim colours.
                            getWindow().setStatusBarColor(color);
                        }
                    }
        });
        expandedImage.setImageBitmap(bit);


        // Participants come from the intent's id list; each id is looked up and the id is stamped
        // onto the returned model.
        if (type == MessageModel.LOCAL_MESSAGE_MULTIPLE_RECIPIENTS) {
            if (participentsList != null) {
                for (int i = 0; participentsList.size() > i; i++) {
                    ContactsModel model = DBContactsMapper.getInstance().getContact(participentsList.get(i));
                    model.setCashewnutId(participentsList.get(i));
                    list.add(model);
                }
            }
            // With no participants the section keeps the visibility set in the layout.
            if (list.size() > 0) {
                participentsView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
            }
        }
        else {
            participentsView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            // In a one-to-one chat the hidden list still gets the local contact, so the adapter
            // never starts empty.
            list.add(localContact);
        }
        listAdapter = new ParticipentsListAdapter(this, list);
        listView.setAdapter(listAdapter);
        // Created before getFilePaths runs, because that method calls notifyDataSetChanged on it.
        horizontalAdapter = new HorizontalAdapter(filePaths, getApplication());

        // Setting layout manager as LinearLayoutManager
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(ProfileActivity.this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // setData runs on the main thread, so runOnUiThread calls getFilePaths at once. The
        // thread's disk and database scan finishes here, before the adapter is attached.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getFilePaths();

            }
        });

        // Attached after the scan, so the first layout already sees every collected path.
        recyclerView.setAdapter(horizontalAdapter);
        // Covers paths added while the adapter was not yet attached to the RecyclerView.
        horizontalAdapter.notifyDataSetChanged();
    }


    /**
     * The up arrow finishes the screen with RESULT_OK. Other items return false, ignoring the
     * value returned by the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        super.onOptionsItemSelected(mi);
        switch (mi.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_OK);
                finish();
                return true;

            default:
                break;
        }

        return false;
    }

    /**
     * Feeds the horizontal thumbnail strip from the activity's shared path list. It uses the
     * activity's addBitmap, mediaText and threadId, so it only works inside a ProfileActivity.
     */
    public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.MyViewHolder> {

        private ArrayList<String> imagePaths;
        Context context;

        /**
         * Keeps the caller's list itself, not a copy; later additions to filePaths change what
         * this adapter shows.
         */
        public HorizontalAdapter(ArrayList<String> filePaths, Context context) {
            this.imagePaths = filePaths;
            this.context = context;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reccleview_list_item, parent, false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Cache hits are shown at once; misses go through addBitmap, which fills the cache for
            // later binds.
            String path = imagePaths.get(position);
            Bitmap bitmap = ConversationViewActivity.getBitmapFromMemCache(path);
            if (bitmap == null) {
                addBitmap(holder.imageView, path);
            } else {
                if (imagePaths.size() > 0) {
                    mediaText.setVisibility(View.VISIBLE);
                    holder.imageView.setImageBitmap(bitmap);
                } else {
                    mediaText.setVisibility(View.GONE);
                }
            }
            // The click reads the path again from the list at the bound position and opens the
            // gallery with that path and the thread id.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String path = imagePaths.get(position);
                    Intent intent = new Intent(ProfileActivity.this, ImageGalleryActivity.class);
                    intent.putExtra("path", path);
                    intent.putExtra("thread", threadId);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Follows the shared list's current size, so new paths appear after each
            // notifyDataSetChanged.
            return imagePaths.size();
        }

        /**
         * Holds the looked-up image view so binding does not search the item layout again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            ImageView imageView;

            public MyViewHolder(View view) {
                super(view);
                imageView = (ImageView) view.findViewById(R.id.imageview);
            }
        }
    }
}
