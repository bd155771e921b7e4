/*
 * Handles contact-request status messages pushed from the receiver queue. listenForResponse parses
 * each message and either stores a new request header through saveMessage or changes the status of
 * a stored one through updateContact. Both paths refresh the matching phone and email suggestion
 * rows. For accepted requests they also fetch the other party's details through
 * getUserDetailsFromSthithi. The account id, profile id and password read in the constructor are
 * shared by every handler, and the account id is what tells which side of a request this device is
 * on. For messages that carry a header block, the sync time is kept in shared preferences, but
 * only when it is newer than the stored one.
 */
package com.torrevex.cashewnut.contacts;

import android.content.SharedPreferences;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.connection.ReceipientConnection;
import com.torrevex.cashewnut.contacts.database.mapper.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.database.mapper.ContactSuggestionsMapper;
import com.torrevex.cashewnut.contacts.database.mapper.EmailIdMapper;
import com.torrevex.cashewnut.contacts.database.mapper.PhoneNumberMapper;
import com.torrevex.cashewnut.contacts.jsonModel.ContactReceiverJson;
import com.torrevex.cashewnut.contacts.model.ContactMessageModel;
import com.torrevex.cashewnut.contacts.model.ContactSuggestionsModel;
import com.torrevex.cashewnut.contacts.ui.SuggestionsFragment;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.database.preferences.Preferences;
import com.torrevex.cashewnut.jsonReceiverModel.Header;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.receiver.ReceiveServerRespListener;
import com.torrevex.cashewnut.receiver.Receiver;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.json.JSONObject;

/**
 * This class is used to receive the contact header messages from the server
 * When the status of a contact request changes, the header push
 * is received here
 */
public class ContactReceiver implements ReceiveServerRespListener
{
    /**
     * The key that listenForResponse matches before handling a message.
     */
    public static String RECEIVED_CONTACT_HEADER_TOKEN_AMQP = "contact_header";
    /**
     * This device's own account id. It stays empty if the constructor's lookup throws, and every
     * to/from comparison below then treats any non-empty id as the other party.
     */
    private String cashewnutId = "";
    private String torrevexId = "";
    private String password = "";

    SuggestionsFragment suggestionsFragment = new SuggestionsFragment();

   /**
    * The listener is registered before the ids are read, so it stays registered even when the
    * account or profile lookup fails.
    */
   public ContactReceiver()
   {
       try
       {
           //Add AMQP Listener to receive the responses
           Receiver.getInstance().addReceiverListener(this);
           cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
           TorrevexDataModel torrevexDataModel = ProfileStore.getInstance().getTorrevexData();
           torrevexId = torrevexDataModel.getTorrevexId();
           password = torrevexDataModel.getPassword();

       }catch(Exception e)
       {
           e.printStackTrace();
       }
   }

   /**
    * This is AMQP call back
    * for the contact header messages
    * @param key
    * @param message
    */
  @Override
  public void listenForResponse(String key, String message)
  {
      // Only messages under the contact header key are handled; any other key is ignored.
      if(key.equals(RECEIVED_CONTACT_HEADER_TOKEN_AMQP))
      {
          try
          {
              JSONObject jsonObject = new JSONObject(message);
              // Two message shapes are accepted. A message wrapped in a "header" object can insert
              // a new request or update a known one, and it also records the sync time. A bare
              // message can only update a request that is already stored, so an unknown one is
              // dropped.
              if(jsonObject.has("header"))
              {
                  JSONObject headerJSON = (JSONObject)jsonObject.get("header");

                  // An empty header object skips straight to saving the sync time.
                  if(headerJSON.length() > 0)
                  {
                      String contactId = headerJSON.getString("");
                      int individualStatus = headerJSON.getInt("status");
                      ContactMessageModel existingDataModel = ContactMessageMapper.getInstance().
                              getContactHeaderById(contactId,false);
                      // A local id of -1 is treated the same as a missing row, so the whole raw
                      // message is inserted as a new header.
                      if(existingDataModel == null || existingDataModel.getLocalId() == -1)
                      {
                          saveMessage(message);
                      }
                      else
                      {//It may be already existing data
                          updateContact(existingDataModel,individualStatus);
                      }
                  }

                  // This runs even when the header object is empty, because the sync time is read
                  // from the full raw message and not from the header.
                  saveLastMessageSyncTime(message);
              }
              else
              {
                  String contactId = jsonObject.getString("");
                  int individualStatus = jsonObject.getInt("status");
                  ContactMessageModel existingDataModel = ContactMessageMapper.getInstance().
                          getContactHeaderById(contactId,false);
                  // Unlike the wrapped shape, this path never inserts, so a status for a request
                  // that was never stored has no effect.
                  if(existingDataModel != null && existingDataModel.getLocalId() != -1)
                  {//It may be already existing data
                      updateContact(existingDataModel,individualStatus);
                  }
              }

          }catch(Exception e)
          {
              e.printStackTrace();
          }
      }
  }

    /**
     * This method updates the contact message
     * @param existingDataModel
     * @param individualStatus
     */
    private void updateContact(ContactMessageModel existingDataModel, int individualStatus)
    {
        try
        {
            // Status 2 only records the new status. Status 1 also resolves the other party and
            // marks their suggestions as accepted. Any other value leaves everything unchanged.
            if(individualStatus == 2)
            {
                existingDataModel.setStatus(2);
                ContactMessageMapper.getInstance().update(existingDataModel, existingDataModel.getServerId(), false);
            }
            else if(individualStatus == 1)
            {
                existingDataModel.setStatus(1);
                ContactMessageMapper.getInstance().update(existingDataModel, existingDataModel.getServerId(), false);

                String cashewnutId = "";
                // Picks whichever side is not this device. With own id "A", to "B" and from "A",
                // the result is "B". With to "A" and from "C", the result is "C".
                if(!this.cashewnutId.equals(existingDataModel.getTo()))
                {
                    cashewnutId = existingDataModel.getTo();
                    getUserDetailsFromSthithi(cashewnutId);
                }
                else
                {
                    cashewnutId = existingDataModel.getFrom();
                    getUserDetailsFromSthithi(cashewnutId);
                }
                //Update the local number record suggestion data from the server status
                Vector<ContactSuggestionsModel> localNameContactsVector = PhoneNumberMapper.getInstance().getContactFromCashewID(cashewnutId);
                // Each phone suggestion linked to the other party gets individual status 1 in the
                // phone table. It then gets acceptance 1 in the suggestions table, keyed by that
                // row's request id.
                if(localNameContactsVector.size() > 0)
                {
                    ContactSuggestionsModel dataSuggestionsModel = null;
                    for(int index=0;index<localNameContactsVector.size();index++)
                    {
                        dataSuggestionsModel = localNameContactsVector.get(index);
                        dataSuggestionsModel.setIndividualStatus(1);
                        PhoneNumberMapper.getInstance().update(dataSuggestionsModel);

                        String contactId = dataSuggestionsModel.getRequestId();
                        dataSuggestionsModel.setAcceptanceStatus(1);
                        ContactSuggestionsMapper.getInstance().update(dataSuggestionsModel,contactId);
                    }
                }
                //Update the local email record suggestion data from the server status
                localNameContactsVector = EmailIdMapper.getInstance().getContactFromCashewID(cashewnutId);
                // Repeats the phone-suggestion update for email suggestions, so a party known by
                // both phone and email is marked accepted in both tables.
                if(localNameContactsVector.size() > 0)
                {
                    ContactSuggestionsModel dataSuggestionsModel = null;
                    for(int index=0;index<localNameContactsVector.size();index++)
                    {
                        dataSuggestionsModel = localNameContactsVector.get(index);
                        dataSuggestionsModel.setIndividualStatus(1);
                        EmailIdMapper.getInstance().update(dataSuggestionsModel);

                        String contactId = dataSuggestionsModel.getRequestId();
                        dataSuggestionsModel.setAcceptanceStatus(1);
                        ContactSuggestionsMapper.getInstance().update(dataSuggestionsModel,contactId);
                    }
                }
            }
        }catch(Exception e)
        {
           e.printStackTrace();
        }
    }

    /**
     * This method saves the suggested name of a contact in the local contact table
     * @param contactId
     * @param contactMessageModel
     */
    public Vector<ContactSuggestionsModel> saveSuggestedContact(String contactId,ContactMessageModel contactMessageModel,String name,String cashewnutId)
    {
        // Stays null if the phone lookup throws. Otherwise the phone suggestion list is returned,
        // even when it is empty.
        Vector<ContactSuggestionsModel> localNameSuggestionsVector = null;
        try
        {
            localNameSuggestionsVector = PhoneNumberMapper.getInstance().getContactFromCashewID(cashewnutId);
            // Only the last row's server name survives the loop. For rows named "Ann" then "Anna",
            // the name becomes "Anna". With no rows, the passed-in name is kept.
            if(localNameSuggestionsVector != null && localNameSuggestionsVector.size() > 0)
            {
                ContactSuggestionsModel dataSuggestionsModel = null;
                String phoneName = name;
                for(int index=0;index<localNameSuggestionsVector.size();index++)
                {
                    dataSuggestionsModel = localNameSuggestionsVector.get(index);
                    phoneName = dataSuggestionsModel.getServerName();
                }
                name = phoneName;
            }
            //check name is available or not
            Vector<ContactSuggestionsModel> localEmailSuggestionsVector = EmailIdMapper.getInstance().getContactFromCashewID(cashewnutId);
            // A name from the email suggestions overrides the phone name, because it is applied
            // second.
            if(localEmailSuggestionsVector  != null && localEmailSuggestionsVector.size() > 0)
            {
                String emailName = name;
                ContactSuggestionsModel dataSuggestionsModel = null;
                for(int index=0;index<localEmailSuggestionsVector.size();index++)
                {
                    dataSuggestionsModel = localEmailSuggestionsVector.get(index);
                    emailName = dataSuggestionsModel.getServerName();
                }
                name = emailName;
            }
            // A non-empty name is written to the local contact keyed by the sender's id. It is
            // inserted when the stored contact has no first name and updated otherwise.
            if(!name.equals(""))
            {
                //update or save name in the local contact db
                DBContactsMapper dbContacts = DBContactsMapper.getInstance();
                ContactsModel contact = dbContacts.getContact(contactMessageModel.getFrom());

                if (contact.getFirstName()==null || contact.getFirstName().trim().length()<1)
                {
                    dbContacts.insert(contactMessageModel.getFrom(), name, contactMessageModel.getPhoneNumber(), contactMessageModel.getEmailId());
                }
                else
                {
                 dbContacts.update(contactMessageModel.getFrom(), name, contactMessageModel.getPhoneNumber(), contactMessageModel.getEmailId());
                }
            }
            else
            {
                //its an new contact and new suggestion
                //get full details from server, or keep it in the contact message table while offline
                if(CashewnutApplication.isNetworkConnected())
                {
                    // When online, the recipient's details are requested and the pending request
                    // message is deleted. When offline, the message is rewritten so it stays in
                    // the message table for later.
                    ReceipientConnection.getInstance().get(contactMessageModel.getTo());
                    ContactMessageMapper.getInstance().delete(contactId);
                }
                else
                {
                    ContactMessageMapper.getInstance().update(contactMessageModel,contactId,false);
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return localNameSuggestionsVector;
    }

    /**
     * This method is used to insert the  Header data in to DB Table
     * @param message
     */
    private void saveMessage(String message)
    {
        // The header is parsed with this device's account id, and a failed insert returning -1
        // stops all further processing.
        ContactReceiverJson contactReceiverJson = new ContactReceiverJson();
        ContactMessageModel contactMessageModel = contactReceiverJson.getHeaderDataAmqp(message,cashewnutId);
        //insert header new contact message
        int insertedRow = (int) ContactMessageMapper.getInstance().insert(contactMessageModel);
        if(insertedRow != -1)
        {
            try
            {
                String emailId = contactMessageModel.getEmailId();
                // Every email suggestion for this address takes its own request id as its contact
                // id and the header's status as its acceptance status.
                if(emailId != null)
                {
                    //update the suggested name status here
                    Vector<ContactSuggestionsModel> localNameSuggestionVector = EmailIdMapper.getInstance().getContactFromEmailID(emailId);
                    ContactSuggestionsModel dataSuggestionsModel = null;
                    if(localNameSuggestionVector.size() > 0)
                    {
                        for(int index=0;index<localNameSuggestionVector.size();index++)
                        {
                            dataSuggestionsModel = localNameSuggestionVector.get(index);
                            String contactId =  dataSuggestionsModel.getRequestId();
                            dataSuggestionsModel.setContactId(contactId);
                            dataSuggestionsModel.setAcceptanceStatus(contactMessageModel.getStatus());
                            ContactSuggestionsMapper.getInstance().update(dataSuggestionsModel,contactId);
                        }
                    }
                }
                String phoneNumber = contactMessageModel.getPhoneNumber();
                // Phone suggestions are matched by the header's phone number and get the same
                // contact id and acceptance update as the email ones.
                if(phoneNumber != null)
                {
                    Vector<ContactSuggestionsModel> localNumberSuggestionVector = PhoneNumberMapper.getInstance().getContactFromPhoneId(phoneNumber);
                    ContactSuggestionsModel dataSuggestionsModel = null;
                    if(localNumberSuggestionVector.size() > 0)
                    {
                        for(int index=0;index<localNumberSuggestionVector.size();index++)
                        {
                            dataSuggestionsModel = localNumberSuggestionVector.get(index);
                            String contactId =  dataSuggestionsModel.getRequestId();
                            dataSuggestionsModel.setContactId(contactId);
                            dataSuggestionsModel.setAcceptanceStatus(contactMessageModel.getStatus());
                            ContactSuggestionsMapper.getInstance().update(dataSuggestionsModel,contactId);
                        }
                    }
                }
                // An accepted request only fetches the other party's details. Any other status
                // requests the name while online, and it notifies and refreshes the screen only
                // when this device is the recipient.
                if(contactMessageModel.getStatus() == 1)
                {
                    // A local variable that shadows the field. The field is still read through
                    // this.cashewnutId, and after this branch the plain name again refers to the
                    // field.
                    String cashewnutId = "";
                    if (!this.cashewnutId.equals(contactMessageModel.getTo()))
                        cashewnutId = contactMessageModel.getTo();
                    else
                        cashewnutId = contactMessageModel.getFrom();
                    getUserDetailsFromSthithi(cashewnutId);
                }
                else
                {
                    //request for the name and organization
                    try
                    {
                        if(CashewnutApplication.isInternetOn())
                        {
                            // This is skipped when there is no internet connection; its own catch
                            // keeps a failure here from blocking the notification below.
                            AccountHandler.getInstance().getOnlyNameFromSthithi(torrevexId, password, this.cashewnutId ,contactMessageModel);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace() ;
                    }

                    // The field holds this device's id, so only incoming requests create a
                    // notification; requests this device sent do not.
                    if(cashewnutId.equals(contactMessageModel.getTo()))
                    {
                        //create notification
                        CashewnutApplication.getInstance().createContactNotification(contactMessageModel);
                        //UpdateGrid
                        updateCount(contactMessageModel);
                    }
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    public void updateCount(ContactMessageModel contactMessageModel)
    {
       try
        {
            // With no current activity, the update is not delivered anywhere and no error is
            // raised.
            if(CashewnutActivity.currentActivity != null)
            {
                CashewnutActivity.currentActivity.processMessage(contactMessageModel, MessageModel.ACTION_CONTACT_REQUEST);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to get the userDetails from the recipient server
     * @param cashewnutId
     */
    private void getUserDetailsFromSthithi(String cashewnutId)
    {
        try
        {
            // A null or blank id sends no request.
            if(cashewnutId != null && !cashewnutId.trim().equals(""))
            {
                ContactsModel contactsModel = DBContactsMapper.getInstance().getContact(cashewnutId);
                String firstName = contactsModel.getFirstName();
                String phoneNumber = contactsModel.getPhone();
                // A request is sent when the contact has no first name, or when it has a name but
                // no phone number. A contact that has both a name and a phone number triggers no
                // request.
                if(firstName != null && firstName.trim().length()>=1)
                {
                    if(phoneNumber == null || phoneNumber.trim().equals(""))
                    {//request the missing phone number
                        try
                        {
                            ReceipientConnection.getInstance().get(cashewnutId.trim());
                        }catch(Exception e){e.printStackTrace();}
                    }
                }
                else
                {
                    try
                    {
                        ReceipientConnection.getInstance().get(cashewnutId.trim());
                    }catch(Exception e){e.printStackTrace();}
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to save the last time message sync time
     * @param message
     */
    private void saveLastMessageSyncTime(String message)
    {
       try
       {
           String lastMessageSyncTime = Header.getLastMessageSyncTime(message);
           // A missing or blank sync time in the message leaves the stored value unchanged.
           if(lastMessageSyncTime == null || lastMessageSyncTime.trim().equals(""))
           {
               return;
           }
           // Both the new and the stored value are parsed with this pattern. A value that does not
           // match throws, the exception is caught, and nothing is saved.
           SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
           Date syncTimeMessage = sdf.parse(lastMessageSyncTime);

           String lastMessageSyncTimePresent = getLastMessageSyncTime();
           // When no sync time has been stored yet, the new one is saved without any comparison.
           if(lastMessageSyncTimePresent == null || lastMessageSyncTimePresent.trim().equals(""))
           {
               //save
               SharedPreferences sharedPreferences = Preferences.getPreferences(CashewnutApplication.app).getPreferences();
               SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
               sharedEditor.putString("lastMessageSyncTime", lastMessageSyncTime);
               sharedEditor.commit();
           }
           else
           {
               Date existingSyncTime = sdf.parse(lastMessageSyncTimePresent);
               // Only a strictly later time replaces the stored value, so an equal or older time
               // from an out-of-order message is ignored.
               if(syncTimeMessage.compareTo(existingSyncTime)>0)
               {
                   //save the new sync time
                   SharedPreferences sharedPreferences = Preferences.getPreferences(CashewnutApplication.app).getPreferences();
                   SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
                   sharedEditor.putString("lastMessageSyncTime", lastMessageSyncTime);
                   sharedEditor.commit();
               }
           }
       }catch(Exception e)
       {
          e.printStackTrace();
       }
    }

    /**
     * This method is used to get the last time message sync time
     * @return
     */
    public static String getLastMessageSyncTime()
    {
        // Returns "" when nothing is stored or the preferences lookup fails, and
        // saveLastMessageSyncTime treats that as a first save.
        String lastMessageSyncTime = "";
        try
        {
            SharedPreferences sharedPreferences = Preferences.getPreferences(CashewnutApplication.app).getPreferences();
            lastMessageSyncTime = sharedPreferences.getString("lastMessageSyncTime", "");
        }
        catch(Exception e)
        {
           e.printStackTrace();
        }
        return lastMessageSyncTime;
    }

}
