/*
 * Sends outgoing contact requests on the sender queue and matches the server's acknowledgement
 * with local rows. sendContact builds a "contact-" key from a sender token and records the
 * caller's local message id under that key. listenForResponse uses the key to find that id, resets
 * acceptance to 0 on the matching email and phone suggestions, and stores the server's msg_id on
 * the local message. The key map is the only link between the two methods, so a response is
 * handled only for a key that sendContact recorded.
 */
package com.torrevex.cashewnut.contacts;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.database.mapper.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.database.mapper.ContactSuggestionsMapper;
import com.torrevex.cashewnut.contacts.database.mapper.EmailIdMapper;
import com.torrevex.cashewnut.contacts.database.mapper.PhoneNumberMapper;
import com.torrevex.cashewnut.contacts.jsonModel.ContactSenderJson;
import com.torrevex.cashewnut.contacts.model.ContactMessageModel;
import com.torrevex.cashewnut.contacts.model.ContactSuggestionsModel;
import com.torrevex.cashewnut.sender.SendServerRespListener;
import com.torrevex.cashewnut.sender.Sender;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to send a contact request to the server
 * and to handle the server response for it
 */
public class ContactSender implements SendServerRespListener
{
   /**
    * Maps each outgoing key to the local id of its message row. An entry is added when a message
    * is sent and removed once a response other than "-1" has been handled.
    */
   private HashMap<String,Integer> tokenMapper =  new HashMap<String,Integer>();
   private HashMap<String,Vector<FlagsStatusModel>> tokenMapper1   =       new HashMap<String,Vector<FlagsStatusModel>>();

    /**
     * This method adds the AMQP Listeners to listen AMQP responses
     */
    public ContactSender()
    {
        // If registration throws, the exception is ignored and no responses reach this instance.
        try
        {
            //Add AMQP Listener to send the requests and to listen AMQP responses
            Sender.getInstance().addSenderListener(this);
        } catch (Exception e) {}
    }

    /**
     * This method is used to send contact messagemodel to the server
     * @param contactModel
     */
    public void sendContact(ContactMessageModel contactModel,int modelLocalId)
    {
        // When offline, nothing is sent or recorded, and the caller gets no signal.
        if(CashewnutApplication.isNetworkConnected())
        {
            try
            {
                // The "contact" prefix is what listenForResponse checks along with the map lookup.
                String key = "contact-" + Sender.getInstance().getToken();
                ContactSenderJson contactSenderJson = new ContactSenderJson();
                String message = contactSenderJson.getContactDataAmqp(contactModel,key);
                System.out.println("data=" + message);
                //put the local id of the model here
                tokenMapper.put(key, modelLocalId);

                //Send the JSON data to Sender Queue
                Sender.getInstance().sendAmqp(message,key,0,null);
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * This call back response is used to listen the sent request responses
     * @param key
     * @param message
     */
    @Override
    public void listenForResponse(String key, String message)
    {
        // Responses for keys this instance never sent, or for keys without the "contact" prefix,
        // are ignored.
        if(tokenMapper.containsKey(key) && key.startsWith("contact"))
        {
            if(message != null && message.equals("-1"))
            {
                //Error Response from Server, the token stays mapped
                return;
            }
            else
            {
                //Process the response here
                try
                {
                    //Updating server id message required information
                    JSONObject jsonObject = new JSONObject(message);
                    // A response without msg_id updates nothing, and its key is still removed
                    // below.
                    if(jsonObject.has("msg_id"))
                    {
                        // Turns the stored Integer back into the string id used for the lookup;
                        // for example, 42 becomes "42".
                        String localId = Integer.toString(Integer.parseInt(tokenMapper.get(key) + ""));
                        ContactMessageModel contactMessageModel = ContactMessageMapper.getInstance().getContactHeaderById(localId,true);
                        String emailId = contactMessageModel.getEmailId();
                        if(emailId != null)
                        {
                            Vector<ContactSuggestionsModel> localNameSuggestionVector = EmailIdMapper.getInstance().getContactFromEmailID(emailId);
                            ContactSuggestionsModel dataSuggestionsModel = null;
                            if(localNameSuggestionVector.size() > 0)
                            {
                                for(int index=0;index<localNameSuggestionVector.size();index++)
                                {
                                    dataSuggestionsModel = localNameSuggestionVector.get(index);
                                    String contactId = dataSuggestionsModel.getRequestId();
                                    dataSuggestionsModel.setContactId(contactId);
                                    // Acceptance 0 marks the request as sent but not yet answered,
                                    // for every suggestion that shares the message's email.
                                    dataSuggestionsModel.setAcceptanceStatus(0);
                                    ContactSuggestionsMapper.getInstance().update(dataSuggestionsModel,contactId);
                                }
                            }
                        }
                        String phoneNumber = contactMessageModel.getPhoneNumber();
                        if(phoneNumber != null)
                        {
                            // Phone suggestions are matched by the message's phone number and get
                            // the same contact id and acceptance reset.
                            Vector<ContactSuggestionsModel> localNumberSuggestionVector = PhoneNumberMapper.getInstance().getContactFromPhoneNumber(phoneNumber);
                            ContactSuggestionsModel dataSuggestionsModel = null;
                            if(localNumberSuggestionVector.size() > 0)
                            {
                                for(int index=0;index<localNumberSuggestionVector.size();index++)
                                {
                                    dataSuggestionsModel = localNumberSuggestionVector.get(index);
                                    String contactId = dataSuggestionsModel.getRequestId();
                                    dataSuggestionsModel.setContactId(contactId);
                                    dataSuggestionsModel.setAcceptanceStatus(0);
                                    ContactSuggestionsMapper.getInstance().update(dataSuggestionsModel,contactId);
                                }
                            }
                        }
                        // The server id is saved last, after the suggestions have been updated,
                        // with the same local id and flag used for the lookup.
                        String serverId = jsonObject.getString("msg_id");
                        contactMessageModel.setServerId(serverId);
                        ContactMessageMapper.getInstance().update(contactMessageModel,localId,true);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Runs for every response except "-1", including ones without msg_id and ones whose
            // handling threw and was caught.
            tokenMapper.remove(key);
        }

    }

}
