/*
 * Turns one message header into a conversation-list entry. The constructor reads the first
 * attachment, the recipients, the participant contacts, the group and the logged-in user's contact
 * through the database mappers, in that order. It then picks a display title and a favorite flag
 * from those results. Counts, text, photo, folder and transfer progress are not touched by the
 * constructor and stay at their defaults until their setters are called. Entries sort by
 * delegating to their header's own ordering.
 */
package com.torrevex.cashewnut.activities.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.database.AttachmentStore;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.database.mappers.DBGroupsMapper;
import com.torrevex.cashewnut.database.mappers.DBRecipientMapper;
import com.torrevex.cashewnut.model.AttachmentModel;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.model.GroupModel;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.model.RecipientModel;
import com.torrevex.cashewnut.util.ContactPhotoHandler;
import com.torrevex.cashewnut.util.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Comparable is declared over Object, so compareTo casts its argument and throws
 * ClassCastException for anything that is not a ConversationPrimer.
 */
public class ConversationPrimer implements Comparable<Object>{

	private HeaderModel headerModel;
	private List<ContactsModel> contactsList;
	private GroupModel group;
	private AttachmentModel attachment;
	private String titleName;
	private boolean isFavorite;
	private ContactsModel localContact;
	/**
	 * Stays 0 until setStartDate is called; the constructor never sets it.
	 */
	private long startDate=0;
	
	private Vector<RecipientModel> recipientsList;
	/**
	 * Defaults to -1 and is package-visible, so classes in the same package can change it without
	 * the setter.
	 */
	int action = -1;
	private int messageCount;
	private int messageType;
	private String messageText;
	private String folderType;

	private int unReadCount = 0;
	private Bitmap photo = null;
	
	/**
	 * -1 until a caller sets a transfer percentage, which lets readers tell "no transfer reported"
	 * apart from 0.
	 */
	private int tfrProgressPersentage=-1;

	public ConversationPrimer() {

	}

	/**
	 * Recipients are queried twice, once here and again inside fetchContacts for outgoing headers.
	 * fetchGroup decodes resources through context whenever the header has a non-empty group id,
	 * so a null context fails there even though the contact lookups accept null.
	 */
	public ConversationPrimer(HeaderModel headerModel,
			String loggedInCashewnutId, Context context) {
		super();
		this.headerModel = headerModel;
		attachment = this.fetchAttachment(headerModel);
		recipientsList = this.fetchReceipents(headerModel);
		contactsList = this.fetchContacts(headerModel, loggedInCashewnutId,
				context);
		group = this.fetchGroup(headerModel, context);
		localContact = this.fetchLocalContact(loggedInCashewnutId, context);
		if(this.isGroupMessage(headerModel.getGroupId())){
			// unescapeJava turns stored escape sequences such as a backslash-u code back into the
			// characters they stand for before they are shown as the title.
			if(group.getGroupName()!=null && !group.getGroupName().equals("")){
				this.setTitleName(StringEscapeUtils.unescapeJava(group.getGroupName()));
			}else
				this.setTitleName("Group");
			this.setFavorite(false);// group chat is not favorite
		}else{
			// An outgoing header with no recipients gives an empty list, so the title stays null
			// and the favorite flag stays false.
			if(contactsList!=null && contactsList.size()>0){
				ContactsModel cm = contactsList.get(0);
				if(!TextUtils.isEmpty(cm.getFirstName()))
					this.setTitleName(cm.getFirstName());
				else
					this.setTitleName(cm.getCashewnutId());
				// Any casing of "YES" marks the entry as favorite, and every other returned value
				// clears it.
				if(DBContactsMapper.getInstance().getFavoriteStatus(cm.getCashewnutId()).equalsIgnoreCase("YES")){
					this.setFavorite(true);
				}else
					this.setFavorite(false);
			}
		}
		
	}

	public ContactsModel getLocalContact() {
		return localContact;
	}

	public void setLocalContact(ContactsModel localContact) {
		this.localContact = localContact;
	}

	
	public AttachmentModel getAttachment() {
		return attachment;
	}

	public void setAttachment(AttachmentModel attachment) {
		this.attachment = attachment;
	}

	public GroupModel getGroup() {
		return group;
	}

	public void setGroup(GroupModel group) {
		this.group = group;
	}

	public Vector<RecipientModel> getRecipientsList() {
		return recipientsList;
	}

	public void setRecipientsList(Vector<RecipientModel> recipientsList) {
		this.recipientsList = recipientsList;
	}

	public List<ContactsModel> getContactsList() {
		return contactsList;
	}

	public void setContactsList(List<ContactsModel> contactsList) {
		this.contactsList = contactsList;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}

	public int getUnReadCount() {
		return unReadCount;
	}

	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}

	/**
	 * To Fetch the contact from DB
	 */
	private ContactsModel fetchLocalContact(String loggedInCashewnutId,Context context) {
		// The method never returns null. When the row is missing, the context is null or the first
		// name is empty, it builds a fresh model that carries only the id and the avatar set by
		// Utilities.getBimapAvathar.
		ContactsModel contact = DBContactsMapper.getInstance().getContact(loggedInCashewnutId);
		if(context!=null && contact!=null && contact.getFirstName()!=null && !contact.getFirstName().equals("")){
			contact.setContactPicture(new ContactPhotoHandler().getContactProfilePicture(
					context, contact.getPhone(), contact.getFirstName()));
			contact.setCashewnutId(loggedInCashewnutId);
		}else{
			contact = new ContactsModel();
			contact.setCashewnutId(loggedInCashewnutId);
			Utilities.getBimapAvathar(contact);
		}
		return contact;
	}
/**
 * To fetch receipents from DB
 * @param headerModel
 * @return
 */
	public Vector<RecipientModel> fetchReceipents(HeaderModel headerModel) {
		return DBRecipientMapper.getInstance()
				.getReceipientsModelByHeaderId(headerModel.getLocalHeaderId());
	}

	public String getTitleName() {
		return titleName;
	}

	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}

/**
 * To fetch contacts from DB
 * @param headerModel
 * @param loggedInCashewnutId
 * @param context
 * @return
 */
	public List<ContactsModel> fetchContacts(HeaderModel headerModel, String loggedInCashewnutId, Context context) {
		List<ContactsModel> conList = new ArrayList<ContactsModel>();
		// If the logged-in user sent the header, the list holds one contact per recipient in
		// stored order. Otherwise it holds only the sender, so one-to-one titles come from the
		// recipient or the sender depending on direction.
		if (headerModel.getMessageFrom().equals(loggedInCashewnutId)) {
			Vector<RecipientModel> recipients = fetchReceipents(headerModel);
			
			// Fetch receipents here
			for (int i = 0; i < recipients.size(); i++) {
				RecipientModel model = (RecipientModel)recipients.elementAt(i);	
				ContactsModel cm = DBContactsMapper.getInstance()
						.getContact(model.getRecepientCashewnutId());
				// Same fallback as fetchLocalContact: a contact without a usable first name is
				// replaced rather than kept, so any extra data on the row is dropped.
				if(context!=null && cm!=null && cm.getFirstName()!=null && !cm.getFirstName().equals("")){
					cm.setContactPicture(new ContactPhotoHandler().getContactProfilePicture(
							context, cm.getPhone(), cm.getFirstName()));
					cm.setCashewnutId(model.getRecepientCashewnutId());
				}else{
					cm = new ContactsModel();
					cm.setCashewnutId(model.getRecepientCashewnutId());
					Utilities.getBimapAvathar(cm);
				}
				conList.add(cm);
			}
		} else {
			ContactsModel cm = DBContactsMapper.getInstance()
					.getContact(headerModel.getMessageFrom());
			// The id is set before the picture here, the reverse of the recipient branch. Both
			// branches end with the same fields filled.
			if(context!=null && cm!=null && cm.getFirstName()!=null && !cm.getFirstName().equals("")){
				cm.setCashewnutId(headerModel.getMessageFrom());
				cm.setContactPicture(new ContactPhotoHandler().getContactProfilePicture(
						context, cm.getPhone(), cm.getFirstName()));
			}else{
				cm = new ContactsModel();
				cm.setCashewnutId(headerModel.getMessageFrom());
				Utilities.getBimapAvathar(cm);
			}
			conList.add(cm);
		}
		return conList;
	}
	/**
	 * To fetch group details from DB
	 * @param headerModel
	 * @param context
	 * @return
	 */
	public GroupModel fetchGroup(HeaderModel headerModel,Context context) {
		// A null or empty group id yields null. The constructor relies on isGroupMessage, which
		// rejects both cases, before it reads the group.
		if(headerModel.getGroupId()!=null && !headerModel.getGroupId().equals("")){
			GroupModel gmodel = DBGroupsMapper.getInstance().getGroup(headerModel.getGroupId(),true);
			// An incomplete row is replaced by a model holding the bundled group icon and the
			// header's group id as server id. Its name is not set here.
			if(gmodel==null || gmodel.getServerGroupId()==null|| gmodel.getGroupName()==null){
				Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.ic_group);
				gmodel = new GroupModel();
				gmodel.setGroupPicture(icon);
				gmodel.setServerGroupId(headerModel.getGroupId());
			}else{
				gmodel.setGroupPicture(new ContactPhotoHandler().getGroupProfilePicture(
						context, gmodel.getServerGroupId(), gmodel.getGroupName()));
			}
			return gmodel;
		}else
			return null;
		
	}

	public AttachmentModel fetchAttachment(HeaderModel headerModel) {
		int noOfBodyParts = headerModel.getNumberOfBodyparts();
		// The attachment is looked up only when there are more than two body parts. For example, 3
		// parts triggers the query, while 2 parts returns null. Only the model for the first
		// attachment id is returned.
		if (noOfBodyParts > 2) {
			AttachmentStore attstore = new AttachmentStore();
			Vector<Integer> attidArray = attstore
					.getAttachmentsByHeaderLocalId(headerModel
							.getLocalHeaderId());
			if (attidArray.size() > 0) {
				AttachmentModel atm = attstore.getAttachmentByAttachmentLocalId(attidArray.elementAt(0));
				return atm;
			}
		}
		return null;
	}
	public int getMessageCount() {
		return messageCount;
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}

	public HeaderModel getLatestMessage() {
		return headerModel;
	}

	public void setLatestMessage(HeaderModel headerModel) {
		this.headerModel = headerModel;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}
	

	@Override
	public int compareTo(Object another) {
		ConversationPrimer _another = (ConversationPrimer)another;
		// Ordering depends entirely on HeaderModel.compareTo, so changing the header's comparison
		// changes the list order.
		return this.headerModel.compareTo(_another.headerModel);
	}

	/**
	 * The "boxtype" accessors read and write the folderType field.
	 */
	public String getBoxtype() {
		return folderType;
	}

	public void setBoxtype(String boxtype) {
		this.folderType = boxtype;
	}

	public int getTfrProgressPersentage() {
		return tfrProgressPersentage;
	}

	public void setTfrProgressPersentage(int tfrProgressPersentage) {
		this.tfrProgressPersentage = tfrProgressPersentage;
	}

	public boolean isGroupMessage(String groupId){
		// A non-empty id starting with "GRP_" counts as a group. For example, "GRP_7" is true,
		// while "7", "" and null are false.
		if(groupId!=null && !groupId.equals("") && groupId.startsWith("GRP_"))
			return true;
		return false;
	}
}
