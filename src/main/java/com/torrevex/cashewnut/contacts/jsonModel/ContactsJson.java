/*
 * Converts between local contact lists and the JSON used to look them up. setContactsModel packs
 * the keys of the phone and email maps into a request object. getContactsModelFromNumber and
 * getContactsModelFromEmail read a response keyed by phone number or email. Each of those keys
 * maps to an object of cashew id to server name, which becomes ContactSuggestionsModel entries
 * keyed by cashew id. Both readers drop ids of four characters or fewer, ids already collected and
 * ids present in the caller's map.
 */
package com.torrevex.cashewnut.contacts.jsonModel;

import com.torrevex.cashewnut.contacts.model.ContactSuggestionsModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsJson {

    /**
     * Only the map keys are sent and the values are ignored. A null map gives an empty array, so
     * the result still has both the phone and email arrays, ordered as the HashMap iterates.
     */
    public static JSONObject setContactsModel(HashMap<String,String> phoneNumberList, HashMap<String,String> emailList)
    {
        JSONObject contactJson = new JSONObject();
        JSONArray phoneJson = new JSONArray();
        JSONArray emailJson = new JSONArray();

        try {
            if (phoneNumberList != null) {
                Iterator iterator = phoneNumberList.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry pairs = (Map.Entry)iterator.next();
                    phoneJson.put((String)pairs.getKey());
                }
            }

            if (emailList != null) {
                Iterator iterator = emailList.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry pairs = (Map.Entry)iterator.next();
                    emailJson.put((String)pairs.getKey());
                }
            }

            contactJson.put("phone", phoneJson);
            contactJson.put("email", emailJson);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return contactJson;
    }

    /**
     * Returns an empty map when the response has no phone key, and null when phone is present but
     * is not an object. Numbers whose value is not an object are skipped. For
     * {"phone":{"n1":{"abcde":"s1","abc":"s2"}}}, only abcde is kept, with phone number n1 and
     * server name s1, because abc has only three characters.
     */
    public static HashMap<String,ContactSuggestionsModel> getContactsModelFromNumber(JSONObject response, Map<String, ContactSuggestionsModel> cashewNutSuggestions)
    {
        HashMap<String, ContactSuggestionsModel> cashewNumberSuggestions = new HashMap<String, ContactSuggestionsModel>();
        JSONObject cashewSuggestion = null;
        JSONObject phoneJson = null;
        try {
            if(response.has("phone")) {
                Object obj = response.get("phone");
                if (obj instanceof JSONObject) {
                    phoneJson = (JSONObject) obj;
                }
                if (phoneJson == null)
                    return null;
                //Iterate over all the phone numbers
                Iterator<String> keys = phoneJson.keys();
                while(keys.hasNext())
                {
                    String numberKey = (String)keys.next();
                    cashewSuggestion = phoneJson.optJSONObject(numberKey);
                    if (cashewSuggestion == null)
                        continue;
                    Iterator <String>cashewKeys = cashewSuggestion.keys();

                    while(cashewKeys.hasNext()) {
                        String key =cashewKeys.next();
                        // Server names are cast to String, so each inner value is expected to be a
                        // JSON string.
                        String serverName = (String)cashewSuggestion.get(key);
                        System.out.println(numberKey + " : " + key + " : " + serverName);
                        ContactSuggestionsModel cashewNutContactModel = new ContactSuggestionsModel();
                        cashewNutContactModel.setCashewId(key);
                        cashewNutContactModel.setPhoneNumber(numberKey);
                        cashewNutContactModel.setServerName(serverName);
                        // Each cashew id is added once: the first phone number seen for it wins,
                        // and any id already present in cashewNutSuggestions is left out.
                        if (!cashewNumberSuggestions.containsKey(key) && (key.length() > 4) && (!(cashewNutSuggestions != null && (cashewNutSuggestions != null)&& cashewNutSuggestions.containsKey(key))) ) {
                            cashewNumberSuggestions.put(key, cashewNutContactModel);
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            // A JSON error stops the scan, and the entries collected before it are still returned.
            e.printStackTrace();

        }

        return cashewNumberSuggestions;
    }

    /**
     * Works like getContactsModelFromNumber but reads the email key and sets the email id instead
     * of the phone number. A missing email key gives an empty map, and a non-object email value
     * gives null.
     */
    public static HashMap<String,ContactSuggestionsModel> getContactsModelFromEmail(JSONObject response, Map<String, ContactSuggestionsModel> cashewNutSuggestions)
    {
        HashMap<String, ContactSuggestionsModel> cashewEmailSuggestions = new HashMap<String, ContactSuggestionsModel>();
        JSONObject cashewSuggestion = null;
        JSONObject emailJson = null;
        try {
            if(response.has("email"))
            {
                Object obj = response.get("email");
                if (obj instanceof JSONObject) {
                    emailJson = (JSONObject) obj;
                }
                if (emailJson == null)
                    return null;
                //Iterate over all the email ids
                Iterator<String> keys = emailJson.keys();
                while(keys.hasNext())
                {
                    String emailKey = (String)keys.next();
                    cashewSuggestion = emailJson.optJSONObject(emailKey);
                    if (cashewSuggestion == null)
                        continue;
                    Iterator <String>cashewKeys = cashewSuggestion.keys();

                    while(cashewKeys.hasNext()) {
                        String key =cashewKeys.next();
                        String serverName = (String)cashewSuggestion.get(key);
                        System.out.println(emailKey + " : " + key + " : " + serverName);
                        ContactSuggestionsModel cashewNutContactModel = new ContactSuggestionsModel();
                        cashewNutContactModel.setCashewId(key);
                        cashewNutContactModel.setEmailId(emailKey);
                        cashewNutContactModel.setServerName(serverName);
                        // When one cashew id appears under several email addresses, only the first
                        // address in key iteration order is kept.
                        if (!cashewEmailSuggestions.containsKey(key) && (key.length() > 4) && (!(cashewNutSuggestions != null && (cashewNutSuggestions != null)&& cashewNutSuggestions.containsKey(key))) ) {

                            cashewEmailSuggestions.put(key, cashewNutContactModel);
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return cashewEmailSuggestions;
    }
}
