/*
 * Shows the details of one stored message: server id, sender, timestamps, attachment, expiry,
 * restriction and schedule settings, and, for group threads, the members who have read or
 * acknowledged it. onCreate reads the local message id from the launching intent, loads the header
 * and fills each section, hiding the ones that do not apply. The attachment goes through
 * getAttachment, which picks a personal or group message key, and then getAttachmentData, which
 * reuses the sender's original file or decrypts a local copy. The file is then shown as a bitmap,
 * or as a type icon from getDefaultBitmap. Read and acknowledgement members are gathered into two
 * lists that the inner ReadStatusListAdapter renders.
 */
package com.torrevex.cashewnut.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.activities.list.ConversationPrimer;
import com.torrevex.cashewnut.attachments.ContentType;
import com.torrevex.cashewnut.crypto.CashewnutMessageCrypter;
import com.torrevex.cashewnut.database.AttachmentStore;
import com.torrevex.cashewnut.database.HeaderStore;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.database.mappers.DBRecipientMapper;
import com.torrevex.cashewnut.enc.Key;
import com.torrevex.cashewnut.model.AttachmentModel;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.model.RecipientModel;
import com.torrevex.cashewnut.util.ContactPhotoHandler;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.Utility;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;

public class MessagesDetailsActivity extends CashewnutActivity {
    private static String TAG = "MessagesDetailsActivity";

    /**
     * The two lists sit inside the scrolling detail layout, so they are made non-focusable and
     * later sized to their full content height.
     */
    ListView listReadStatus, ackStatusList;
    ConversationPrimer primer = new ConversationPrimer();
    ContactsModel contactsModel = null;
    /**
     * Filled only for group threads; each list becomes the backing data of its own adapter, so it
     * must be complete before setAdapter is called.
     */
    ArrayList<ContactsModel> readStatus = new ArrayList<>();
    ArrayList<ContactsModel> ackStatus = new ArrayList<>();
    ImageView imageView;
    private final boolean isViewTimeStamp = true;
    String contentType = "";
    TextView serverId, from, creationTime, lastUpdateTime, readByTextView, ackMember, expiryTime, scheduleTime;
    RelativeLayout expiryLayout, scheduleLayout, lastUpdateTimeLayout;
    TextView attachmentType, attachmentSize, attachmentname, restricted;
    /**
     * Local header id of the message; it stays 0 when the intent carries no "messageId" extra.
     */
    int messageId;
    LinearLayout attachmentnamelayout;
    View readView, ackView, attachmentCardView;
    RelativeLayout restrictedLayout;
    CardView readCardView, ackCardView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_status);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The header and recipient lookups below all key on this id, so it must be read before any
        // of them.
        try {
            messageId = getIntent().getIntExtra("messageId", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        serverId = (TextView) findViewById(R.id.serverId);
        listReadStatus = (ListView) findViewById(R.id.listView1);
        ackStatusList = (ListView) findViewById(R.id.listView2);
        listReadStatus.setFocusable(false);
        ackStatusList.setFocusable(false);


        attachmentnamelayout = (LinearLayout) findViewById(R.id.attachmentnamelayout);
        expiryLayout = (RelativeLayout) findViewById(R.id.expiryLayout);
        restrictedLayout = (RelativeLayout) findViewById(R.id.restrictedLayout);
        scheduleLayout = (RelativeLayout) findViewById(R.id.scheduleLayout);
        lastUpdateTimeLayout = (RelativeLayout) findViewById(R.id.lastUpdateTimeLayout);

        attachmentType = (TextView) findViewById(R.id.attchementtype);
        attachmentSize = (TextView) findViewById(R.id.attachmentsize);
        attachmentname = (TextView) findViewById(R.id.attachmentname);
        imageView = (ImageView) findViewById(R.id.imageView3);
        readView = findViewById(R.id.readListDivider);
        ackView = findViewById(R.id.ackListDivider);

        expiryTime = (TextView) findViewById(R.id.expiryTime);
        scheduleTime = (TextView) findViewById(R.id.scheduleTime);
        restricted = (TextView) findViewById(R.id.restrict);
        from = (TextView) findViewById(R.id.from);
        creationTime = (TextView) findViewById(R.id.creationTime);
        lastUpdateTime = (TextView) findViewById(R.id.lastUpdateTime);
        readByTextView = (TextView) findViewById(R.id.readbymember);
        ackMember = (TextView) findViewById(R.id.ackmember);

        ackCardView = (CardView) findViewById(R.id.ackCardView);
        readCardView = (CardView) findViewById(R.id.readCardView);
        attachmentCardView = (CardView) findViewById(R.id.attachmentCardView);

        HeaderStore headerStore = new HeaderStore();
        // When no header is found, every section keeps the state declared in the layout and
        // nothing is filled in.
        HeaderModel header = headerStore.getHeaderById(messageId, true);

        if (header != null) {
            // A server id that is null or -1 is shown as "-".
            if (header.getServerMessageId() != null && header.getServerMessageId() != -1)
                serverId.setText(header.getServerMessageId() + "");
            else
                serverId.setText("-");
            from.setText(header.getMessageFrom());
            creationTime.setText(getTimeString(header.getCreationTime()));

            // A thread id containing "GRP" marks a group thread; only one-to-one threads use this
            // branch for the last-update time.
            if (!header.getThreadId().contains("GRP")) {

                lastUpdateTimeLayout.setVisibility(View.VISIBLE);
                lastUpdateTime.setText(getTimeString(header.getLastUpdateTime()));
                Vector<RecipientModel> RecipientModelVector = DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(messageId);
                int messageAck = header.getMessageAck();
                // Each recipient overwrites the visibility, so the last recipient in the vector
                // decides it: the time stays visible only if that recipient's read status is 1.
                // With no recipients, the visibility set just above is kept.
                for (int j = 0; j < RecipientModelVector.size(); j++) {
                    RecipientModel model = RecipientModelVector.elementAt(j);
                    if (model.getReceipientReadStatus() == 1) {
                        lastUpdateTimeLayout.setVisibility(View.VISIBLE);
                        lastUpdateTime.setText(getTimeString(header.getLastUpdateTime()));
                    } else {
                        lastUpdateTimeLayout.setVisibility(View.GONE);
                    }
                }
            }

            // The attachment card is shown only when the header has more than two body parts;
            // otherwise its visibility is left as the layout declares.
            if (header.getNumberOfBodyparts() > 2) {
                attachmentCardView.setVisibility(View.VISIBLE);
                AttachmentModel attachmentModel = getAttachment(header);
                // The card is hidden again when no attachment could be loaded or its name is null
                // or empty.
                if (attachmentModel != null && attachmentModel.getAttachmentName() != null && !attachmentModel.getAttachmentName().equals("")) {
                    String attachmentName11 = attachmentModel.getAttachmentName();
                    String attachmentType1 = attachmentModel.getAttachmentType();
                    long atachmentSize11 = attachmentModel.getAttachmentSize();
                    String atachmentPath = attachmentModel.getAttachmentFilePath();

                    // The byte count is divided by 1024 twice and given two decimals, e.g. 1572864
                    // bytes gives 1536 KB, then 1.50, shown as "1.50 MB ".
                    double aadhar_val = ((double) atachmentSize11);
                    DecimalFormat formatdecimal = new DecimalFormat("0.00");
                    double a1 = aadhar_val / 1024.0;
                    double a3 = a1 / 1024.0;
                    String attachmentSizeInMB = formatdecimal.format(a3) + " MB ";

                    this.attachmentType.setText(attachmentType1);
                    this.attachmentSize.setText(attachmentSizeInMB);
                    this.attachmentname.setText(attachmentName11);
                    // decodeFile returns null for files that are not decodable images, and that
                    // null is what sends non-image attachments to the icon fallback.
                    Bitmap image = BitmapFactory.decodeFile(atachmentPath);

                    contentType = attachmentModel.getAttachmentType();

                    if (image != null) {
                        imageView.setImageBitmap(image);
                    } else {
                        getDefaultBitmap(atachmentPath, contentType, imageView);
                    }
                } else {
                    attachmentCardView.setVisibility(View.GONE);
                }
            }

            // Expiry is shown as the raw stored value followed by the minutes label; zero or
            // negative hides the row.
            if (header.getExpiry() > 0) {
                expiryLayout.setVisibility(View.VISIBLE);
                expiryTime.setText(header.getExpiry() + getString(R.string.dialog_mins));
            } else {
                expiryLayout.setVisibility(View.GONE);
            }

            if (header.getRestricted() > 0) {
                restrictedLayout.setVisibility(View.VISIBLE);
                restricted.setText(getString(R.string.yes));
            } else {
                restrictedLayout.setVisibility(View.GONE);
            }

            // A schedule time of zero or less counts as not scheduled.
            if (header.getScheduleTime() > 0) {
                scheduleLayout.setVisibility(View.VISIBLE);
                scheduleTime.setText(getTimeString(header.getScheduleTime()));
            } else {
                scheduleLayout.setVisibility(View.GONE);
            }
            // Group threads look up each recipient's contact to build the read and acknowledgement
            // lists.
            if (header.getThreadId().contains("GRP")) {
                Vector<RecipientModel> RecipientModelVector = DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(messageId);
                int messageAck = header.getMessageAck();
                for (int j = 0; j < RecipientModelVector.size(); j++) {
                    RecipientModel model = RecipientModelVector.elementAt(j);


                    // A read status of 1 adds the contact to the read list. Any non-null contact
                    // is added, with or without a first name; recipients with no stored contact
                    // are skipped.
                    if (model.getReceipientReadStatus() == 1) {

                        // The recipient's id is copied onto the contact so that the adapter can
                        // show it in the id column.
                        contactsModel = DBContactsMapper.getInstance().getContact(model.getRecepientCashewnutId());
                        if (contactsModel != null)
                            contactsModel.setCashewnutId(model.getRecepientCashewnutId());

                        if (contactsModel != null && contactsModel.getFirstName() != null && !contactsModel.getFirstName().equals(""))
                            readStatus.add(contactsModel);
                        else if (contactsModel != null) {
                            readStatus.add(contactsModel);
                        }
                    }
                    // Acknowledgements count only when the message itself asked for them
                    // (messageAck 1) and the recipient's ack flag is also 1.
                    if (messageAck == 1 && model.getReceipientAck() == 1) {
                        contactsModel = DBContactsMapper.getInstance().getContact(model.getRecepientCashewnutId());
                        if (contactsModel != null)
                            contactsModel.setCashewnutId(model.getRecepientCashewnutId());
                        if (contactsModel != null && contactsModel.getFirstName() != null && !contactsModel.getFirstName().equals(""))
                            ackStatus.add(contactsModel);
                        else if (contactsModel != null) {
                            ackStatus.add(contactsModel);
                        }
                    }
                }

                // Empty lists hide their whole card instead of showing an empty list.
                if (readStatus.size() > 0) {
                    readCardView.setVisibility(View.VISIBLE);
                } else {
                    readCardView.setVisibility(View.GONE);
                }

                if (ackStatus.size() > 0) {
                    ackCardView.setVisibility(View.VISIBLE);
                } else {
                    ackCardView.setVisibility(View.GONE);
                }

                listReadStatus.setAdapter(new ReadStatusListAdapter(MessagesDetailsActivity.this, R.layout.list_status_iem, readStatus));
                ackStatusList.setAdapter(new ReadStatusListAdapter(MessagesDetailsActivity.this, R.layout.list_status_iem, ackStatus));

                // Called after setAdapter, because the height is computed from the adapter's rows.
                Utility.setListViewHeightBasedOnChildren(listReadStatus);
                Utility.setListViewHeightBasedOnChildren(ackStatusList);
            }
        }
    }

    /**
     * Picks a placeholder icon for an attachment that could not be decoded as a bitmap. The
     * content type is checked first for audio, image and video. After that, the file path's ending
     * picks the document icon, and anything else gets the generic file icon. Failures, such as a
     * null path reaching endsWith, are logged and leave the view unchanged.
     */
    public void getDefaultBitmap(String filePath, String contentType, ImageView imageView) {
        try {
            if (imageView != null) {
                // An image type reaches this branch when its file could not be decoded, so it gets
                // the generic picture icon.
                if (ContentType.isAudioType(contentType)) {

                    Picasso.with(context).load(R.drawable.documentaudio).into(imageView);
                } else if (ContentType.isImageType(contentType)) {

                    Picasso.with(context).load(R.drawable.documentpicture).into(imageView);
                } else if (ContentType.isVideoType(contentType)) {

                    Picasso.with(context).load(R.drawable.documentvideo).into(imageView);
                } else if (filePath.endsWith("pdf")) {

                    Picasso.with(context).load(R.drawable.documentpdf).into(imageView);
                } else if (filePath.endsWith("doc") || filePath.endsWith("docx")) {

                    Picasso.with(context).load(R.drawable.documentdoc).into(imageView);
                } else if (filePath.endsWith("html")) {

                    Picasso.with(context).load(R.drawable.documenthtml).into(imageView);
                } else if (filePath.endsWith("xls") || filePath.endsWith("xlsx")) {

                    Picasso.with(context).load(R.drawable.documentexcel).into(imageView);
                } else if (filePath.endsWith("ppt") || filePath.endsWith("pptx")) {

                    Picasso.with(context).load(R.drawable.documentppt).into(imageView);
                } else if (filePath.endsWith("txt")) {

                    Picasso.with(context).load(R.drawable.documenttxt).into(imageView);
                } else {

                    Picasso.with(context).load(R.drawable.ic_file).into(imageView);
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Always reports the item as handled. The home (up) button returns RESULT_OK to the caller and
     * closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        if (item.getItemId() == android.R.id.home) {

            setResult(RESULT_OK);
            finish();
        }
        return true;
    }

    /**
     * Renders each contact as a row with first name, id and profile picture from the
     * list_status_iem layout. The context is cast to Activity in getView, so the adapter must be
     * built with an Activity.
     */
    public class ReadStatusListAdapter extends ArrayAdapter {

        private Context context;
        private ArrayList<ContactsModel> list = null;
        private TextView name, cashewId;
        private ImageView contactImage;
        private LayoutInflater inflater;
        /**
         * Builds contact pictures on demand from phone number and first name; each result is
         * cached on the contact model.
         */
        ContactPhotoHandler cph = new ContactPhotoHandler();

        public ReadStatusListAdapter(Context context, int layoutResourceId, ArrayList<ContactsModel> list) {
            super(context, layoutResourceId, list);
            this.context = context;
            this.list = list;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused and only their contents are replaced.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_status_iem, null);
            }
            name = (TextView) convertView.findViewById(R.id.textView3);
            cashewId = (TextView) convertView.findViewById(R.id.textView);
            contactImage = (ImageView) convertView.findViewById(R.id.icon);
            name.setText(list.get(position).getFirstName());
            cashewId.setText(list.get(position).getCashewnutId());

            // fetch and set contact picture
            ContactsModel contactsModel = list.get(position);
            if (contactsModel != null) {
                // The picture is built once per contact and stored on the model, so later calls
                // for the same row reuse it.
                if (contactsModel.getContactPicture() == null) {
                    contactsModel.setContactPicture(cph.getContactProfilePicture(getContext(), contactsModel.getPhone(), contactsModel.getFirstName()));
                }
            }
            contactImage.setImageBitmap(contactsModel.getContactPicture());
            return convertView;
        }
    }

    /**
     * The long is taken as milliseconds since the epoch and formatted as two-digit day, short
     * month name, four-digit year and 12-hour time with an AM/PM marker, in the device's default
     * locale and time zone.
     */
    public String getTimeString(long timeStamp) {
        return new SimpleDateFormat("dd MMM yyyy hh:mm a").format(timeStamp);
    }


    /**
     * Returns the message's first attachment with a readable file path, or null if there is none
     * or any step throws; exceptions are logged, not rethrown.
     */
    public AttachmentModel getAttachment(HeaderModel header) {

        AttachmentModel attachmentModel = null;

        try {
            Vector<RecipientModel> recModels = DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(header.getLocalHeaderId());
            Key messageKey;

            // Without a group id, the key is derived from the header's recipients (personal key).
            // With one, the trimmed group id is used and no recipient list is passed.
            if (header.getGroupId() == null || header.getGroupId().equals("")) {
                messageKey = CashewnutMessageCrypter.getMessageKey(header.getHeaderVersion(), header.getMessageFrom(), header.getSubject(), recModels, ""); // return personal message keys.
            } else {

                messageKey = CashewnutMessageCrypter.getMessageKey(header.getHeaderVersion(), header.getMessageFrom(), header.getSubject(), null, header.getGroupId().trim()); // group key
            }
            attachmentModel = getAttachmentData(header, messageKey);

        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        return attachmentModel;
    }

    /**
     * Only the first attachment stored for the header is used. The original file is preferred when
     * it still exists at the recorded size; otherwise the stored copy is decrypted with
     * messageKey. Null means no attachments or a failed decryption.
     */
    private AttachmentModel getAttachmentData(HeaderModel header, Key messageKey) {

        AttachmentStore attStore = new AttachmentStore();
        Vector attMap = attStore.getAttachmentsByHeaderLocalId(header.getLocalHeaderId());
        if (attMap.size() > 0) {

            // The store returns attachment local ids, which are looked up one at a time to get the
            // full model.
            int atlocalID = (Integer) attMap.elementAt(0);
            AttachmentModel model = attStore.getAttachmentByAttachmentLocalId(atlocalID);
            String attachmentName = model.getAttachmentName();
            long attachmentSize = model.getAttachmentSize();
            int padding = model.getPadding();
            String attachmentOriginalPath = model.getAttachmentOriginalFilePath();
            try {
                // The original path is tried only when getMessageFromThisDevice is above 1 and the
                // path is non-blank. A matching byte length is the only check that the file is the
                // same.
                if (header.getMessageFromThisDevice()>1 && attachmentOriginalPath != null && !attachmentOriginalPath.trim().equalsIgnoreCase("")) {
                    File att = new File(attachmentOriginalPath);
                    if (att.exists() && att.length() == attachmentSize) {

                        // The returned model's file path points at the plaintext original, so no
                        // decryption takes place.
                        model.setAttachmentFilePath(attachmentOriginalPath);
                        return model;
                    }
                }

            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            // The output name is the local header id plus "_0", e.g. header 42 gives "42_0". A
            // restricted value of exactly 3 passes true; any other value passes false.
            String attachmentPath = attStore.decryptAttachmentAndSaveLocalFolderPath(attachmentName, (header.getLocalHeaderId() + "_0"), messageKey, padding,header.getRestricted()==3?true:false );

            if (attachmentPath != null) {
                model.setAttachmentFilePath(attachmentPath);
                return model;
            }
        }

        // Reached when the header has no attachments or decryption returned no path.
        return null;
    }

}
