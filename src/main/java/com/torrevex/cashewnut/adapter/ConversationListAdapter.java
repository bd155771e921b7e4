/*
 * Renders one list row per conversation, using each ConversationPrimer's latest message header.
 * getView first fills in a blank group name or contact name on the primer. It then reuses or
 * inflates a row with a cached ViewHolder and dispatches on the header's message type to one of
 * four builders: event/call/payment rows, incoming rows, sent rows and welcome rows. Each builder
 * sets the title, icon, body text, time and the status icons for priority, restricted,
 * acknowledge, expiry, attachment and sent state. The account id read in the constructor decides
 * "you" labels and whether a row is incoming or sent. filter refills the shared list from a full
 * copy by substring search.
 */
package com.torrevex.cashewnut.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.activities.list.ConversationPrimer;
import com.torrevex.cashewnut.attachments.ContentType;
import com.torrevex.cashewnut.database.AttachmentStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.model.AttachmentModel;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.model.GroupModel;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.model.MessageControlParameters;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.model.RecipientModel;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class ConversationListAdapter extends BaseAdapter {
    /**
     * The constructor stores the caller's ArrayList itself, so filter's clear and addAll also
     * change the caller's list object.
     */
    private ArrayList<ConversationPrimer> list = null;
    /**
     * Read once in the constructor and compared with sender and recipient ids to choose "you"
     * labels and to split incoming rows from sent rows. A later change of account is not picked
     * up.
     */
    String cashewnutId = "";
    /**
     * Shared by every row builder and replaced on each bind, so it only holds the most recently
     * built bold title.
     */
    SpannableString s = null;

    private Activity activity;
    private LayoutInflater vi;


    public ConversationListAdapter(Activity activity, ArrayList<ConversationPrimer> list) {
        this.activity = activity;
        this.list = list;
        vi = LayoutInflater.from(activity);
        // The account comes from the DBAccountsMapper singleton at construction, so an account
        // must already exist when the adapter is created.
        cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
    }


    public int getCount() {
        return list.size();
    }

    /**
     * Returns the boxed position rather than the ConversationPrimer, so callers that need the
     * conversation must index the list themselves.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the findViewById results for one inflated row and is stored as the row's tag, so
     * recycled rows skip the lookups.
     */
    private class ViewHolder {
        ImageView icon;
        ImageView favIcon;

        TextView name;
        TextView message;
        TextView count;
        TextView timeView;

        ImageView priority;
        ImageView restricted;
        ImageView acknowledge;
        ImageView expiry;
        ImageView attachment;
        ImageView sentStatus;
    }

    /**
     * Builds or recycles the row for one position. Any exception is logged and v is returned as it
     * stands. That may be a recycled row still showing an earlier conversation, or null if the
     * failure happened before inflation.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        try {
            ViewHolder holder;
            //Check if the message is Group message
            ConversationPrimer conversationPrimer = list.get(position);
            HeaderModel latestHeader = conversationPrimer.getLatestMessage();
            // Lazy completion: a blank group name triggers fetchGroup, and a blank first name on
            // the first contact triggers fetchContacts. The result is stored back on the primer,
            // so later binds skip the fetch.
            if (isGroupMessage(latestHeader.getGroupId())) {
                if (conversationPrimer.getGroup().getGroupName() == null || conversationPrimer.getGroup().getGroupName().equals("")) {
                    conversationPrimer.setGroup(conversationPrimer.fetchGroup(latestHeader, activity));
                }
            } else {
                if (((ContactsModel) conversationPrimer.getContactsList().get(0)).getFirstName() == null || ((ContactsModel) conversationPrimer.getContactsList().get(0)).getFirstName().equals("")) {
                    conversationPrimer.setContactsList(conversationPrimer.fetchContacts(latestHeader, cashewnutId, activity));
                }
            }
            // A recycled row already carries its ViewHolder as tag from the inflate branch below.
            if (v != null) {
                holder = (ViewHolder) v.getTag();
            } else {
                // Inflated without a parent. Fonts and tag are set once here, so recycled rows
                // keep them.
                v = vi.inflate(R.layout.list_item, null);
                holder = new ViewHolder();

                holder.icon = (ImageView) v.findViewById(R.id.icon);
                holder.favIcon = (ImageView) v.findViewById(R.id.icon_fav);

                holder.name = (TextView) v.findViewById(R.id.name);
                holder.message = (TextView) v.findViewById(R.id.message);
                holder.priority = (ImageView) v.findViewById(R.id.priority);
                holder.restricted = (ImageView) v.findViewById(R.id.restricted);
                holder.acknowledge = (ImageView) v.findViewById(R.id.acknowledge);
                holder.expiry = (ImageView) v.findViewById(R.id.expiry);
                holder.attachment = (ImageView) v.findViewById(R.id.attachment);
                holder.count = (TextView) v.findViewById(R.id.count);
                holder.timeView = (TextView) v.findViewById(R.id.date);
                holder.sentStatus = (ImageView) v.findViewById(R.id.sentStatus);

                holder.name.setTypeface(CashewnutApplication.setRobotoFont());
                holder.message.setTypeface(CashewnutApplication.setRobotoFont());
                holder.count.setTypeface(CashewnutApplication.setRobotoFont());
                holder.timeView.setTypeface(CashewnutApplication.setRobotoFont());

                // The holder is attached as the tag so the recycle branch above can retrieve it.
                v.setTag(holder);
            }

            // These six message types share the event-style row. Types matched by no branch fall
            // through and return v unchanged, which on a fresh row means the layout defaults.
            if (latestHeader.getMessageType() == MessageModel.MESSAGE_TYPE_DATE || latestHeader.getMessageType() == MessageModel.MESSAGE_TYPE_NEW_GROUPSMESSAGE || latestHeader.getMessageType() == MessageModel.MESSAGE_TYPE_SCREENSHOT
                    || latestHeader.getMessageType() == MessageModel.MESSAGE_TYPE_CALL || latestHeader.getMessageType() == MessageModel.LOCAL_MESSAGE_CALL_DURATION || latestHeader.getMessageType() == MessageModel.MESSAGE_TYPE_PAYMENT) {
                return setMiddleMessageView(conversationPrimer, holder, v);

            } else if (latestHeader.getMessageType() == MessageModel.MESSAGE_TYPE_CASHEWNUT) {
                // A CASHEWNUT message from any id other than the own account is incoming. One from
                // the own id, including one sent from another device, is shown as sent.
                if (!latestHeader.getMessageFrom().equals(cashewnutId))
                    return getInMessageView(conversationPrimer, holder, v);
                else
                    return getSentMessageView(conversationPrimer, holder, v);
            } else if (latestHeader.getMessageType() == MessageModel.MESSAGE_TYPE_WELCOME) {
                return welComeMessageView(conversationPrimer, holder, v);
            }

        } catch (Exception e) {
            TorrevexLog.i(CashewnutApplication.TAG + e.getMessage());
        }
        return v;
    }

    /**
     * Builds rows for date, group-event, screenshot, call, call-duration and payment headers. All
     * flag icons are hidden and a gray priority icon is shown unless a call type replaces it. The
     * body text is then chosen per type, and the icon comes from the group picture or the first
     * contact's picture.
     */
    private View setMiddleMessageView(ConversationPrimer conversationPrimer, ViewHolder holder, View v) {
        try {
            HeaderModel latestHeader = conversationPrimer.getLatestMessage();
            long timestamp = latestHeader.getCreationTime();

            // Sets the defaults first, so a recycled row never keeps flag icons from a message row
            // it showed before.
            setPriority(holder, 3);
            holder.acknowledge.setVisibility(View.GONE);
            holder.attachment.setVisibility(View.GONE);
            holder.expiry.setVisibility(View.GONE);
            holder.restricted.setVisibility(View.GONE);
            holder.priority.setVisibility(View.VISIBLE);
            holder.sentStatus.setVisibility(View.GONE);
            GroupModel groupModel = null;
            Bitmap bitmap = null;

            if (isGroupMessage(latestHeader.getGroupId())) {
                // priority 5: group was renamed, reload it
                if (latestHeader.getPriority() == 5) {
                    // A rename event refetches the group so the row's picture comes from current
                    // data. The fetched group is used only here and is not stored on the primer.
                    groupModel = conversationPrimer.fetchGroup(latestHeader, activity);
                } else {
                    groupModel = conversationPrimer.getGroup();
                }
            }

            String body = "";
            if (latestHeader.getMessageType() == MessageModel.MESSAGE_TYPE_SCREENSHOT) {
                // Screenshot rows prefix the body with "you", the sender's first name, or the raw
                // sender id when the contact is missing or has a blank name.
                if (latestHeader.getMessageFrom().equals(cashewnutId)) {
                    body = getStringName(R.string.you) + " " + latestHeader.getBody();
                } else {
                    ContactsModel model = DBContactsMapper.getInstance().getContact(latestHeader.getMessageFrom());
                    if (model != null && model.getFirstName() != null && !model.getFirstName().equals("")) {
                        body = model.getFirstName() + " " + latestHeader.getBody();
                    } else {
                        body = latestHeader.getMessageFrom() + " " + latestHeader.getBody();
                    }
                }

            } else if (latestHeader.getMessageType() == MessageModel.MESSAGE_TYPE_PAYMENT) {

                // Example: body "25" from the own id gives "You requested payment of:$25" (with
                // the resource text for you). From another sender it gives "Name requested payment
                // of :$25", with the space before the colon.
                if (latestHeader.getMessageFrom().equals(cashewnutId)) {//IF Comes From Self ,also from another Phone
                    body = getStringName(R.string.you) + " " + "requested payment of:" + "$" + latestHeader.getBody();
                } else {
                    ContactsModel model = DBContactsMapper.getInstance().getContact(latestHeader.getMessageFrom());
                    if (model == null || model.getFirstName() == null || model.getFirstName().equals("")) {
                        body = latestHeader.getMessageFrom() + " " + "requested payment of :" + "$" + latestHeader.getBody();
                    } else {
                        body = model.getFirstName() + " " + "requested payment of :" + "$" + latestHeader.getBody();
                    }
                }


            } else if (latestHeader.getMessageType() == MessageModel.MESSAGE_TYPE_CALL) {
                // Call rows use the subject as text, and the header priority chooses the call
                // icon: 5 missed, 6 dialed, 7 received, per setPriority.
                body = latestHeader.getSubject();
                setPriority(holder, latestHeader.getPriority());
            } else if (latestHeader.getMessageType() == MessageModel.LOCAL_MESSAGE_CALL_DURATION) {
                body = latestHeader.getSubject();
                setPriority(holder, latestHeader.getPriority());
            } else if (latestHeader.getPriority() > -1 && latestHeader.getMessageType() == MessageModel.MESSAGE_TYPE_NEW_GROUPSMESSAGE) {
                body = getNewGroupMessage(latestHeader, body);
            } else {
                body = latestHeader.getSubject();
            }

            // groupModel is assigned only for group ids, and this check uses the same
            // isGroupMessage test, so the group branch always has it set.
            if (isGroupMessage(latestHeader.getGroupId())) {
                bitmap = groupModel.getGroupPicture();
                holder.icon.setImageBitmap(bitmap);
            } else {
                ContactsModel contactModel = (ContactsModel) conversationPrimer.getContactsList().get(0);
                bitmap = contactModel.getContactPicture();
                holder.icon.setImageBitmap(bitmap);
            }

            // The title is the primer's stored title name plus a trailing space, made bold across
            // its full length.
            String titleName = conversationPrimer.getTitleName();
            s = new SpannableString(titleName + " ");
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
            // The unread badge shows the count only when it is above zero, and is hidden otherwise
            // so recycled rows do not show stale counts.
            if (conversationPrimer.getUnReadCount() > 0) {
                holder.count.setText(conversationPrimer.getUnReadCount() + "");
                holder.count.setVisibility(View.VISIBLE);
            } else
                holder.count.setVisibility(View.GONE);

            holder.timeView.setText(getTimeString(latestHeader, timestamp));
            holder.name.setText(s);
            holder.message.setText(body);
            holder.message.setTextColor(Color.GRAY);
            // Event rows never show the favorite star, and INVISIBLE keeps its space in the
            // layout.
            holder.favIcon.setVisibility(View.INVISIBLE);

        } catch (Exception e) {
            TorrevexLog.i(CashewnutApplication.TAG + e.getMessage());
        }
        return v;

    }

    // Builds the text of a group event message; the header priority tells the kind of event
    private String getNewGroupMessage(HeaderModel latestHeader, String body) throws JSONException {
        // The header priority selects the event kind. 0 means created, 2 members added, 3 member
        // removed or left, 4 main admin, 5 renamed, 6 made admins, 7 made members, 8 and 9 feature
        // added or removed, 10 member left. For 2, 3, 6, 7 and 10 the subject is parsed as a JSON
        // array of ids. A JSONException is logged and the incoming body, "" from the caller, is
        // returned, as it is for unlisted priorities.
        try {
            DBContactsMapper db = DBContactsMapper.getInstance();
            String name = "";
            if (latestHeader.getPriority() == 0) {
                if (latestHeader.getMessageFrom().equals(cashewnutId)) {
                    name = getStringName(R.string.you);
                } else {
                    ContactsModel model = db.getContact(latestHeader.getMessageFrom());
                    if (model.getFirstName() != null && !model.getFirstName().equals("")) {
                        name = name + model.getFirstName();
                    } else {
                        name = name + latestHeader.getMessageFrom();
                    }

                }
                // Example: creator Alice with subject Trip gives: Alice + newGroupCreated text +
                // "Trip" in double quotes.
                body = name + " " + getStringName(R.string.newGroupCreated) + " " + "\"" + latestHeader.getSubject() + "\"";
            } else if (latestHeader.getPriority() == 2) {
                StringBuilder added = new StringBuilder();
                // Each id becomes "you", the contact's first name, or the raw id, and the entries
                // are joined with ", ". Example: ["a1","own"] with a1 named Alice gives "Alice,
                // You".
                JSONArray recipientList = new JSONArray(latestHeader.getSubject());
                for (int i = 0; i < recipientList.length(); i++) {
                    String recipient = "" + recipientList.get(i);
                    if (cashewnutId.equals(recipient)) {
                        if (added.length() > 0)
                            added.append(", ");
                        added.append(getStringName(R.string.you));
                    } else {
                        ContactsModel model = db.getContact(recipient);
                        if (added.length() > 0)
                            added.append(", ");
                        if (model != null && model.getFirstName() != null && !model.getFirstName().equals("")) {
                            added.append(model.getFirstName());
                        } else {
                            added.append(recipient);
                        }
                    }
                }

                String messageFrom = "";
                if (latestHeader.getMessageFrom().equals(cashewnutId)) {
                    messageFrom = getStringName(R.string.you);
                } else {
                    ContactsModel model = db.getContact(latestHeader.getMessageFrom());
                    if (model.getFirstName() != null && !model.getFirstName().equals(""))
                        messageFrom = model.getFirstName();
                    else {
                        messageFrom = latestHeader.getMessageFrom();

                    }
                }

                body = messageFrom + " " + getStringName(R.string.newMemberAdded) + " " + added.toString();
            } else if (latestHeader.getPriority() == 3) {
                String messageFrom = "";
                if (latestHeader.getMessageFrom().equals(cashewnutId)) {
                    messageFrom = getStringName(R.string.you);
                } else {
                    ContactsModel model = db.getContact(latestHeader.getMessageFrom());
                    if (model.getFirstName() != null && !model.getFirstName().equals("")) {
                        messageFrom = model.getFirstName();
                    } else {
                        messageFrom = latestHeader.getMessageFrom();
                    }
                }

                String memberRemoved = "";
                JSONArray recipientList = new JSONArray(latestHeader.getSubject());
                // Only the first array element is used. When it equals the sender (after
                // trimming), the member-exit text is shown instead of "removed".
                String remove = recipientList.get(0) + "";
                if (remove.equals(cashewnutId)) {
                    memberRemoved = getStringName(R.string.you);
                } else {
                    ContactsModel model = db.getContact(remove);
                    if (model.getFirstName() != null && !model.getFirstName().equals("")) {
                        memberRemoved = model.getFirstName();
                    } else {
                        memberRemoved = remove;
                    }
                }
                // Example: sender a1 with subject ["a1"] gives "Alice " + memberExit text. Sender
                // a1 with ["b2"] gives "Alice " + memberRemoved + " Bob".
                if (latestHeader.getMessageFrom().equals(remove.trim())) {
                    body = messageFrom + " " + getStringName(R.string.memberExit);
                } else {
                    body = messageFrom + " " + getStringName(R.string.memberRemoved) + " " + memberRemoved;
                }


            } else if (latestHeader.getPriority() == 5) {
                String messageFrom = "";
                if (latestHeader.getMessageFrom().equals(cashewnutId)) {
                    messageFrom = getStringName(R.string.you);
                } else {
                    ContactsModel model = db.getContact(latestHeader.getMessageFrom());
                    if (model.getFirstName() != null && !model.getFirstName().equals("")) {
                        messageFrom = model.getFirstName();

                    } else {
                        messageFrom = latestHeader.getMessageFrom();
                    }
                }

                body = messageFrom + " " + getStringName(R.string.changeGroupName) + " " + "\"" + latestHeader.getSubject() + "\"";

            } else if (latestHeader.getPriority() == 4) {
                String messageFrom = "";
                // For priority 4 the subject is a single id, not a JSON array, and names the new
                // main admin.
                String cashewPerson = latestHeader.getSubject() + "";
                ContactsModel model = db.getContact(cashewPerson);
                if (model.getFirstName() == null || model.getFirstName().equals("")) {
                    messageFrom = cashewPerson + "";
                } else {
                    messageFrom = model.getFirstName();
                }

                // The own account gets the "you are" string, and anyone else gets the "is now"
                // string with their name or id.
                if (cashewPerson.equals(cashewnutId)) {
                    body = getStringName(R.string.you) + " " + getStringName(R.string.arenowanmainAdmin);
                } else {
                    body = messageFrom + " " + getStringName(R.string.isnowanmainAdmin);
                }


            } else if (latestHeader.getPriority() == 6) {
                StringBuilder added = new StringBuilder();
                // This uses the same join as priority 2, except that the contact lookup runs
                // before the own-id check.
                JSONArray recipientList = new JSONArray(latestHeader.getSubject());
                for (int i = 0; i < recipientList.length(); i++) {
                    String recipient = "" + recipientList.get(i);
                    ContactsModel model = db.getContact(recipient);
                    if (added.length() > 0)
                        added.append(", ");
                    if (cashewnutId.equals(recipient)) {
                        added.append(getStringName(R.string.you));
                    } else {
                        if (model.getFirstName() != null && !model.getFirstName().equals("")) {
                            added.append(model.getFirstName());
                        } else {
                            added.append(recipient);
                        }
                    }
                }

                String messageFrom = "";
                if (latestHeader.getMessageFrom().equals(cashewnutId)) {
                    messageFrom = getStringName(R.string.you);
                } else {
                    ContactsModel model = db.getContact(latestHeader.getMessageFrom());
                    if (model.getFirstName() != null && !model.getFirstName().equals(""))
                        messageFrom = model.getFirstName();
                    else {
                        messageFrom = latestHeader.getMessageFrom();

                    }
                }

                // The result reads: sender, made text, then the names inside quotes with a space
                // before the closing quote, then the admin text.
                body = messageFrom + " " + getStringName(R.string.made) + " " + "\"" + added.toString() + " \" " + getStringName(R.string.anAdmin);
            } else if (latestHeader.getPriority() == 7) {
                StringBuilder added = new StringBuilder();
                JSONArray recipientList = new JSONArray(latestHeader.getSubject());
                for (int i = 0; i < recipientList.length(); i++) {
                    String recipient = "" + recipientList.get(i);
                    ContactsModel model = db.getContact(recipient);
                    if (added.length() > 0)
                        added.append(", ");
                    if (cashewnutId.equals(recipient)) {
                        added.append(getStringName(R.string.you));
                    } else {
                        if (model.getFirstName() != null && !model.getFirstName().equals(""))
                            added.append(model.getFirstName());
                        else {
                            added.append(recipient);
                        }
                    }
                }

                String messageFrom = "";
                if (latestHeader.getMessageFrom().equals(cashewnutId)) {
                    messageFrom = getStringName(R.string.you);
                } else {
                    ContactsModel model = db.getContact(latestHeader.getMessageFrom());
                    if (model.getFirstName() != null && !model.getFirstName().equals(""))
                        messageFrom = model.getFirstName();
                    else {
                        messageFrom = latestHeader.getMessageFrom();

                    }
                }


                body = messageFrom + " " + getStringName(R.string.changed) + " " + "\"" + added.toString() + " \" " + getStringName(R.string.to_a_member);

            } else if (latestHeader.getPriority() == 8) {
                // Feature added and feature removed use fixed strings with no sender or subject.
                body = getStringName(R.string.feature_added) + "";
            } else if (latestHeader.getPriority() == 9) {
                body = getStringName(R.string.feature_removed) + "";
            } else if (latestHeader.getPriority() == 10) {
                String memberRemoved = "";
                JSONArray recipientList = new JSONArray(latestHeader.getSubject());
                // An empty array leaves the name empty, so the text starts with a space before
                // memberExit. A non-own id with a blank first name stays as the raw id.
                if (recipientList.length() > 0) {
                    memberRemoved = recipientList.get(0) + "";
                    if (memberRemoved.equals(cashewnutId)) {
                        memberRemoved = getStringName(R.string.you);
                    } else {
                        ContactsModel model = db.getContact(memberRemoved);
                        if (model.getFirstName() != null && !model.getFirstName().equals(""))
                            memberRemoved = model.getFirstName();
                    }
                }
                body = memberRemoved + " " + getStringName(R.string.memberExit);
            }

        } catch (JSONException e) {
            TorrevexLog.i(CashewnutApplication.TAG + e.getMessage());
        }
        return body;
    }

    /**
     * Welcome row: the title is the first contact's first name, or its id when blank. The icon is
     * the app launcher image and the body is the header body unchanged. Badge, sent status and
     * flag icons are hidden, and the priority icon is gray.
     */
    private View welComeMessageView(ConversationPrimer conversationPrimer, ViewHolder holder, View v) {
        try {
            HeaderModel latestHeader = conversationPrimer.getLatestMessage();
            ContactsModel contactsModel = (ContactsModel) conversationPrimer.getContactsList().get(0);
            String titleName = contactsModel.getFirstName();
            if (titleName == null || titleName.equals("")) {
                titleName = contactsModel.getCashewnutId();
            }
            setPriority(holder, 3);
            holder.attachment.setVisibility(View.GONE);
            holder.acknowledge.setVisibility(View.GONE);
            holder.expiry.setVisibility(View.GONE);
            holder.restricted.setVisibility(View.GONE);
            String body = latestHeader.getBody();
            long timestamp = latestHeader.getCreationTime();
            // The launcher bitmap is decoded from resources on every bind of a welcome row.
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
            holder.icon.setImageBitmap(bitmap);
            holder.sentStatus.setVisibility(View.GONE);

            s = new SpannableString(titleName);
            holder.count.setVisibility(View.GONE);
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
            holder.name.setText(s);
            holder.favIcon.setVisibility(View.INVISIBLE);
            holder.message.setText(body);
            holder.timeView.setText(getTimeString(latestHeader, timestamp));
        } catch (Exception e) {
            TorrevexLog.i(CashewnutApplication.TAG + e.getMessage());
        }
        return v;
    }

    /**
     * Incoming row. It reads this account's own ack state from the recipient list, builds the
     * title from the group or the contacts, and substitutes a type label for empty attachment
     * bodies. It then picks the shown text by ack and expiry state and sets the flag icons from
     * the header fields.
     */
    private View getInMessageView(ConversationPrimer conversationPrimer, ViewHolder holder, View v) {
        try {
            HeaderModel latestHeader = conversationPrimer.getLatestMessage();
            String cashewPerson = latestHeader.getMessageFrom();
            StringBuilder titleName = new StringBuilder("");
            int ack = -1;

            // ack stays -1 when the own id is not among the recipients. If the id appears more
            // than once, the last match wins.
            Vector<RecipientModel> allRecipient = conversationPrimer.getRecipientsList();
            for (int i = 0; i < allRecipient.size(); i++) {
                RecipientModel recipientModel = allRecipient.elementAt(i);
                if (cashewnutId.equals(recipientModel.getRecepientCashewnutId())) {
                    ack = recipientModel.getReceipientAck();
                    int receipentreadstatus = recipientModel.getReceipientReadStatus();
                }
            }


            String body = latestHeader.getBody();
            long timestamp = latestHeader.getCreationTime();

            int priority = latestHeader.getPriority();
            int restricted = latestHeader.getRestricted();
            int acknowledge = latestHeader.getMessageAck();
            int expiry = latestHeader.getExpiry();
            long expiryStartTime = latestHeader.getExpiryStartTime();
            holder.message.setTextColor(Color.GRAY);

            // Stays false here in practice, since getView routes own-id senders to the sent view,
            // but it guards the ack texts below.
            boolean messageSelf = false;
            if (cashewnutId.equals(cashewPerson))
                messageSelf = true;
            if (isGroupMessage(latestHeader.getGroupId())) {
                GroupModel groupModel = conversationPrimer.getGroup();
                if (groupModel.getGroupName() == null || groupModel.getGroupName().equals("")) {
                    titleName.append(getStringName(R.string.group));
                } else {
                    titleName.append(StringEscapeUtils.unescapeJava(groupModel.getGroupName()));
                }

                Bitmap bitmap = groupModel.getGroupPicture();
                holder.icon.setImageBitmap(bitmap);
                holder.favIcon.setVisibility(View.INVISIBLE);
            } else {
                ContactsModel contactModel = null;
                // With several contacts, every name is followed by ", ", so Alice and Bob give
                // "Alice, Bob, " before the trailing space. The icon and favorite come from the
                // last contact in the loop.
                if (conversationPrimer.getContactsList().size() > 1) {
                    for (int k = 0; conversationPrimer.getContactsList().size() > k; k++) {
                        contactModel = (ContactsModel) conversationPrimer.getContactsList().get(k);
                        if (contactModel.getFirstName() == null || contactModel.getFirstName().equals("")) {
                            titleName.append(contactModel.getCashewnutId() + ", ");
                        } else {
                            titleName = titleName.append(contactModel.getFirstName() + ", ");
                        }
                    }

                } else {
                    contactModel = (ContactsModel) conversationPrimer.getContactsList().get(0);
                    if (contactModel.getFirstName() == null || contactModel.getFirstName().equals("")) {
                        titleName.append(contactModel.getCashewnutId());
                    } else {
                        titleName = titleName.append(contactModel.getFirstName());
                    }
                }
                Bitmap bitmap = contactModel.getContactPicture();
                holder.icon.setImageBitmap(bitmap);
                // The favorite state is reread from the database on each bind and stored on the
                // primer before the star is shown.
                updateFavoritePremier(contactModel, conversationPrimer);
                if (conversationPrimer.isFavorite()) {
                    holder.favIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.favIcon.setVisibility(View.INVISIBLE);
                }

            }


            s = new SpannableString(titleName.toString() + " ");

            try {
                // When there are more than two body parts and the body is empty, the body is
                // replaced by a label chosen in this order: audio, image, supported video, else
                // "(Attachment)". With no attachment the body stays empty. Failures here are
                // logged without aborting the row.
                if (latestHeader.getNumberOfBodyparts() > 2 && (body == null || body.trim().equals(""))) {
                    AttachmentModel attachmentModel = conversationPrimer.getAttachment();
                    if (attachmentModel != null) {
                        String attachmentType = attachmentModel.getAttachmentType();
                        if (ContentType.isAudioType(attachmentType))
                            body = "AUDIO";
                        else if (ContentType.isImageType(attachmentType))
                            body = "IMAGE";
                        else if (ContentType.isSupportedVideoType(attachmentType)) {
                            body = "VIDEO";
                        } else {
                            body = "(Attachment)";
                        }
                    }

                }
            } catch (Exception e) {
                TorrevexLog.i(CashewnutApplication.TAG + e.getMessage());
            }
            if (conversationPrimer.getUnReadCount() > 0) {
                holder.count.setText(conversationPrimer.getUnReadCount() + "");
                holder.count.setVisibility(View.VISIBLE);
            } else
                holder.count.setVisibility(View.GONE);
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
            holder.name.setText(s);

            // Only restricted value 3 shows the restricted icon.
            if (restricted == 3) {
                holder.restricted.setVisibility(View.VISIBLE);
            } else {
                holder.restricted.setVisibility(View.GONE);
            }
            // When the message needs acknowledgement, the lock shows unlocked if this account's
            // recipient ack is 1 and closed otherwise, including when ack is -1.
            if (acknowledge == 1) {
                if (ack == 1)
                    holder.acknowledge.setImageResource(R.drawable.unlock_gray);
                else
                    holder.acknowledge.setImageResource(R.drawable.ic_action_lock_closed_gray);
                holder.acknowledge.setVisibility(View.VISIBLE);
            } else {
                holder.acknowledge.setVisibility(View.GONE);
            }
            if (expiry > -1) {
                holder.expiry.setVisibility(View.VISIBLE);
            } else {
                holder.expiry.setVisibility(View.GONE);
            }
            // Shown-text precedence: an unacknowledged ack-required message from someone else
            // shows ACK_MESSAGE, whatever the expiry state. Otherwise an expiry whose start time
            // is still negative shows Expiry_Message, in red only when the message needs no ack.
            // Otherwise the body is shown. Example: acknowledge 1, ack 0, expiry 10 gives
            // ACK_MESSAGE.
            if (acknowledge == 1 && ack == 0 && !messageSelf && (expiry > -1) && expiryStartTime < 0) {
                holder.message.setText(MessageControlParameters.ACK_MESSAGE);
            } else if (acknowledge == 1 && ack == 0 && !messageSelf) {
                holder.message.setText(MessageControlParameters.ACK_MESSAGE);
            } else if (expiry > -1 && expiryStartTime < 0) {
                holder.message.setText(R.string.Expiry_Message);
                if (acknowledge != 1)
                    holder.message.setTextColor(Color.RED);
            } else {
                holder.message.setText(body);
            }
            // Uses the same more-than-two-parts threshold as the attachment label above.
            if (latestHeader.getNumberOfBodyparts() > 2) {
                holder.attachment.setVisibility(View.VISIBLE);
            } else {
                holder.attachment.setVisibility(View.GONE);
            }
            holder.sentStatus.setVisibility(View.GONE);

            // Applied last, so the header's own priority replaces any icon left from a recycled
            // row.
            setPriority(holder, priority);

            holder.timeView.setText(getTimeString(latestHeader, timestamp));
        } catch (Exception e) {
            TorrevexLog.i(CashewnutApplication.TAG + e.getMessage());
        }
        return v;
    }

    /**
     * Marks the primer favorite only when the stored status equals "YES" ignoring case, so "yes"
     * counts and any other text does not. A non-null status string is expected.
     */
    private void updateFavoritePremier(ContactsModel contactModel, ConversationPrimer conversationPrimer) {
        DBContactsMapper db = DBContactsMapper.getInstance();
        String favoriteStatus = db.getFavoriteStatus(contactModel.getCashewnutId());
        if (favoriteStatus.equalsIgnoreCase("YES")) {
            conversationPrimer.setFavorite(true);
        } else {
            conversationPrimer.setFavorite(false);
        }
    }

    /**
     * Loads the first attachment id stored for the header's local id and returns that attachment,
     * or null when there is none. The sent view uses this lookup, while the incoming view uses the
     * primer's attachment.
     */
    private AttachmentModel getAttachment(HeaderModel header) {
        AttachmentStore store = new AttachmentStore();
        Vector<Integer> allAttachment = store.getAttachmentsByHeaderLocalId(header.getLocalHeaderId());
        if (allAttachment.size() > 0) {
            return store.getAttachmentByAttachmentLocalId(allAttachment.elementAt(0));
        }
        return null;
    }

    /**
     * Sent row. It counts recipient acks, builds the title and icon as the incoming view does, and
     * shows a scheduled, sent or read marker. It substitutes an attachment label for empty bodies
     * and picks the lock icon from how many recipients acknowledged.
     */
    private View getSentMessageView(ConversationPrimer conversationPrimer, ViewHolder holder, View v) {
        try {
            HeaderModel latestHeader = conversationPrimer.getLatestMessage();

            String body = latestHeader.getBody();

            long timestamp = latestHeader.getCreationTime();


            int priority = latestHeader.getPriority();
            int restricted = latestHeader.getRestricted();
            int acknowledge = latestHeader.getMessageAck();
            int expiry = latestHeader.getExpiry();
            int sendParts = latestHeader.getSendParts();
            int numOfBody = latestHeader.getNumberOfBodyparts();
            long scheduleTime = latestHeader.getScheduleTime();
            holder.message.setTextColor(Color.GRAY);
            Vector<RecipientModel> allRecipient = conversationPrimer.getRecipientsList();
            int ackCount = 0;
            // Counts recipients with ack 1 only when the message needs ack, so ackCount is 0 for
            // other messages.
            for (int i = 0; i < allRecipient.size(); i++) {
                RecipientModel recipientModel = allRecipient.elementAt(i);
                if (acknowledge == 1 && recipientModel.getReceipientAck() == 1)
                    ackCount = ackCount + 1;
            }
            String titleName = "";
            if (isGroupMessage(latestHeader.getGroupId())) {
                GroupModel groupModel = conversationPrimer.getGroup();
                if (groupModel.getGroupName() == null || groupModel.getGroupName().equals("")) {
                    titleName = getStringName(R.string.group);
                } else {
                    titleName = StringEscapeUtils.unescapeJava(groupModel.getGroupName());
                }

                Bitmap bitmap = groupModel.getGroupPicture();
                holder.icon.setImageBitmap(bitmap);
                holder.favIcon.setVisibility(View.INVISIBLE);
            } else {
                ContactsModel contactModel = null;
                // Same multi-contact title as the incoming view, but the separator here is a comma
                // followed by two spaces.
                if (conversationPrimer.getContactsList().size() > 1) {
                    for (int k = 0; conversationPrimer.getContactsList().size() > k; k++) {
                        contactModel = (ContactsModel) conversationPrimer.getContactsList().get(k);
                        if (contactModel.getFirstName() == null || contactModel.getFirstName().equals("")) {
                            titleName = titleName.concat(contactModel.getCashewnutId() + ",  ");
                        } else {
                            titleName = titleName.concat(contactModel.getFirstName() + ",  ");
                        }
                    }

                } else {
                    contactModel = (ContactsModel) conversationPrimer.getContactsList().get(0);
                    if (contactModel.getFirstName() == null || contactModel.getFirstName().equals("")) {
                        titleName = titleName.concat(contactModel.getCashewnutId());
                    } else {
                        titleName = titleName.concat(contactModel.getFirstName());
                    }
                }

                Bitmap bitmap = contactModel.getContactPicture();
                holder.icon.setImageBitmap(bitmap);
                updateFavoritePremier(contactModel, conversationPrimer);
                if (conversationPrimer.isFavorite()) {
                    holder.favIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.favIcon.setVisibility(View.INVISIBLE);
                }

            }

            s = new SpannableString(titleName.toString() + " ");
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
            holder.name.setText(s);
            holder.sentStatus.setVisibility(View.GONE);

            // A schedule time still in the future shows the alarm icon and nothing else.
            // Otherwise, when all body parts are sent (numOfBody - sendParts is 0), a done icon
            // shows, upgraded to done-all for a single recipient with read status 1. Example: 3
            // parts with 2 sent keeps the icon hidden.
            if (System.currentTimeMillis() < scheduleTime) {
                holder.sentStatus.setVisibility(View.VISIBLE);
                holder.sentStatus.setImageResource(R.drawable.ic_action_alarm_gray);
            } else {
                if ((numOfBody - sendParts) == 0) {
                    holder.sentStatus.setVisibility(View.VISIBLE);
                    holder.sentStatus.setImageResource(R.drawable.ic_done_black_24dp);
                    if (allRecipient.size() == 1) {
                        RecipientModel recipientModel = allRecipient.elementAt(0);
                        int receipentreadstatus = recipientModel.getReceipientReadStatus();
                        if (receipentreadstatus == 1)
                            holder.sentStatus.setImageResource(R.drawable.ic_done_all_black_24dp);

                    }
                }
            }

            try {
                if (latestHeader.getNumberOfBodyparts() > 2 && (body == null || body.trim().equals(""))) {
                    AttachmentModel attachmentModel = getAttachment(latestHeader);
                    if (attachmentModel != null) {
                        String attachmentType = attachmentModel.getAttachmentType();
                        if (ContentType.isAudioType(attachmentType))
                            body = "AUDIO";
                        else if (ContentType.isImageType(attachmentType))
                            body = "IMAGE";
                        else if (ContentType.isSupportedVideoType(attachmentType)) {
                            body = "VIDEO";
                        } else {
                            body = "(Attachment)";
                        }
                    }

                }
            } catch (Exception e) {
                TorrevexLog.i(CashewnutApplication.TAG + e.getMessage());
            }
            holder.message.setText(body);
            if (restricted == 3) {
                holder.restricted.setVisibility(View.VISIBLE);
            } else {
                holder.restricted.setVisibility(View.GONE);
            }
            if (acknowledge == 1) {
                // Lock choice: a group with no recipient rows shows closed. A recipient count
                // equal to ackCount shows unlocked, which also covers a non-group with zero
                // recipients (0 == 0). Several recipients with none acked show closed, and with
                // some acked show the star lock. A single unacked recipient shows closed. Example:
                // 3 recipients with 1 ack gives the star lock.
                if (isGroupMessage(latestHeader.getGroupId()) && allRecipient.size() == 0) {
                    holder.acknowledge.setImageResource(R.drawable.ic_action_lock_closed_gray);
                } else {
                    if (allRecipient.size() == ackCount) {
                        //ack
                        holder.acknowledge.setImageResource(R.drawable.unlock_gray);
                    } else if (allRecipient.size() > 1) {
                        //Group message
                        if (ackCount == 0) {//Number of ack 0
                            holder.acknowledge.setImageResource(R.drawable.ic_action_lock_closed_gray);
                        } else if (ackCount > 0) {//Some recipients acknowledged
                            holder.acknowledge.setImageResource(R.drawable.ic_action_starlock_gray);

                        }
                    } else {
                        //unack
                        holder.acknowledge.setImageResource(R.drawable.ic_action_lock_closed_gray);

                    }

                }
                holder.acknowledge.setVisibility(View.VISIBLE);

            } else {
                holder.acknowledge.setVisibility(View.GONE);
            }
            if (expiry > -1) {
                holder.expiry.setVisibility(View.VISIBLE);
            } else {
                holder.expiry.setVisibility(View.GONE);
            }
            if (latestHeader.getNumberOfBodyparts() > 2) {
                holder.attachment.setVisibility(View.VISIBLE);
            } else {
                holder.attachment.setVisibility(View.GONE);
            }
            // Sent rows never show an unread badge.
            holder.count.setVisibility(View.GONE);
            setPriority(holder, priority);
            holder.timeView.setText(getTimeString(latestHeader, timestamp));
        } catch (Exception e) {
            TorrevexLog.i(CashewnutApplication.TAG + e.getMessage());
        }
        return v;
    }

    /**
     * An id counts as a group only when it is non-empty and starts with the exact, case-sensitive
     * "GRP_". So "GRP_12" is true, while "grp_12" and null are false.
     */
    public boolean isGroupMessage(String group_Id) {
        if (group_Id != null && !group_Id.equals("")) {
            if (group_Id.startsWith("GRP_"))
                return true;
        }
        return false;
    }

    /**
     * 0 red, 1 yellow, 2 green and 3 gray are message priorities, while 5, 6 and 7 are the missed,
     * dialed and received call icons. 4 and any other value fall to gray.
     */
    public void setPriority(ViewHolder holder, int priority) {
        switch (priority) {
            case 2:
                holder.priority.setImageResource(R.drawable.priority_green);
                break;
            case 3:
                holder.priority.setImageResource(R.drawable.priority_gray);
                break;
            case 1:
                holder.priority.setImageResource(R.drawable.priority_yellow);
                break;
            case 0:
                holder.priority.setImageResource(R.drawable.priority_red);
                break;
            case 5:
                holder.priority.setImageResource(R.drawable.missedcall);
                break;
            case 6:
                holder.priority.setImageResource(R.drawable.dailed);
                break;
            case 7:
                holder.priority.setImageResource(R.drawable.received);
                break;
            default:
                holder.priority.setImageResource(R.drawable.priority_gray);
                break;

        }


    }

    /**
     * Formats in the default time zone and locale. Times strictly after today's local midnight
     * show "hh:mm a", which includes future times. Earlier times in the current calendar year show
     * "dd MMM", and other years show "dd MMM yyyy". Example: yesterday at 15:00 in the same year
     * shows the day and month. Exactly midnight today also takes the day format.
     */
    public String getTimeString(HeaderModel latestHeader, long timestamp) {
        SimpleDateFormat timeSdf = new SimpleDateFormat("hh:mm a");
        SimpleDateFormat daySdf = new SimpleDateFormat("dd MMM");
        SimpleDateFormat fullSdf = new SimpleDateFormat("dd MMM yyyy");
        //get the todays date timestamp to compare
        Calendar todayDate = Calendar.getInstance();
        // Hour, minute, second and millisecond are zeroed.
        todayDate.set(Calendar.HOUR_OF_DAY, 0);
        todayDate.set(Calendar.MINUTE, 0);
        todayDate.set(Calendar.SECOND, 0);
        todayDate.set(Calendar.MILLISECOND, 0);
        // Getting the value from todayDate, after zeroing the time fields, gives the epoch millis
        // of the start of the current local day.
        long todayTime = todayDate.getTime().getTime();

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        if (todayTime < timestamp) {
            return timeSdf.format(timestamp);
        } else if (c.get(Calendar.YEAR) != todayDate.get(Calendar.YEAR)) {
            return fullSdf.format(timestamp);
        } else {
            return daySdf.format(timestamp);
        }

    }


    /**
     * bundle must be the full, unfiltered set and must not be the same object as list, because
     * list is cleared before it is refilled from bundle. A null bundle leaves the list untouched.
     * A blank search restores everything. If any exception occurs, it is logged and the list keeps
     * only the matches found so far.
     */
    public void filter(ArrayList<ConversationPrimer> bundle, String searchString) {
        if (bundle == null)
            return;
        try {
            String charText = searchString.toLowerCase(Locale.getDefault());
            if (charText.trim().length() == 0 || charText == null) {
                list.clear();
                list.addAll(bundle);
            } else {
                list.clear();
                // The empty state is published before the loop, and each match notifies again, so
                // the view can refresh while matching runs.
                notifyDataSetChanged();
                for (ConversationPrimer conversationPrimer : bundle) {
                    HeaderModel latestMessage = conversationPrimer.getLatestMessage();

                    // The searchable text joins the latest body, the local contact's id and first
                    // name, and then the group name or the first contact's name and id. Null
                    // fields become the text "null" through string concatenation.
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(latestMessage.getBody());
                    stringBuffer.append(" " + conversationPrimer.getLocalContact().getCashewnutId());
                    stringBuffer.append(" " + conversationPrimer.getLocalContact().getFirstName());
                    if (isGroupMessage(latestMessage.getGroupId()))
                        stringBuffer.append(" " + conversationPrimer.getGroup().getGroupName());
                    else {
                        stringBuffer.append(" " + ((ContactsModel) conversationPrimer.getContactsList().get(0)).getFirstName());
                        stringBuffer.append(" " + ((ContactsModel) conversationPrimer.getContactsList().get(0)).getCashewnutId());
                    }
                    // Lower-casing both sides with the default locale makes the match a
                    // case-insensitive substring test. Example: "ali" matches a conversation with
                    // Alice.
                    if (stringBuffer.toString().toLowerCase(Locale.getDefault()).contains(charText)) {
                        list.add(conversationPrimer);
                        notifyDataSetChanged();
                    }

                }
            }
            notifyDataSetChanged();


        } catch (Exception e) {
            TorrevexLog.i(CashewnutApplication.TAG + e.getMessage());
        }

    }

    /**
     * Renames the row at position in the current list, which may be filtered, so the position must
     * refer to that list. The group name is unescaped the same way as in the row titles.
     */
    public void notifyChanges(GroupModel groupModel, int position) {
        ConversationPrimer primer = list.get(position);
        primer.setTitleName(StringEscapeUtils.unescapeJava(groupModel.getGroupName()));
        notifyDataSetChanged();

    }

    /**
     * Resolves a string resource through the activity, so the texts follow the activity's current
     * locale.
     */
    public String getStringName(int R_String) {
        return activity.getString(R_String);
    }

}
