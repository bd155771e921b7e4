/*
 * Turns a JSON message header from the AMQP server into a ContactMessageModel and converts its
 * timestamp string to epoch milliseconds. getHeaderDataAmqp reads required header fields plus
 * optional subject and client_params values, and returns null if parsing fails.
 * getTimeStampCurrentTimeZone supplies both the creation time and the last-update time from the
 * same creation_timestamp.
 */
package com.torrevex.cashewnut.contacts.jsonModel;

import com.torrevex.cashewnut.contacts.model.ContactMessageModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactReceiverJson {

    /**
     * Parses a contact message header received from the AMQP server
     * @param message,destination
     * @return ContactMessageModel, or null if the message is not valid json or its header cannot be read
     */
    public ContactMessageModel getHeaderDataAmqp(String message, String destination) {

        try {
            ContactMessageModel model =  new ContactMessageModel();
            JSONObject j = new JSONObject(message);

            // The message must be a JSON object whose header key holds an object. A JSONException
            // here is caught by the outer handler and yields null.
            JSONObject header = (JSONObject) j.get("header");

            String toId;

            String type;
            String creation_timestamp;
            int contact_status;
            String comments;
            String phone_number;
            String email_address;

            // Any failure in this block returns null.
            try {
                // getString, getInt and getJSONArray throw when a key is absent, so id, from, to,
                // type, folder, creation_timestamp and status are all required. The results of the
                // to and folder reads below are discarded, so those calls serve only as that
                // check.
                toId = header.getString("id");

                String from;
                from=header.getString("from");
                header.getJSONArray("to");
                type=header.getString("type");
                header.getString("folder");
                creation_timestamp=header.getString("creation_timestamp");
                contact_status=header.getInt("status");

                comments="";

                // subject and client_params are optional. When they are absent, or when
                // client_params is not an object, comments, phone number and email stay as empty
                // strings.
                if(header.has("subject")){

                    JSONObject subjectObj=(JSONObject)header.get("subject");
                    if(subjectObj.has("content")){
                        comments=subjectObj.getString("content");
                    }
                }


                phone_number="";
                email_address="";

                if(header.has("client_params")){
                    Object obj=header.get("client_params");
                    if(obj instanceof JSONObject) {

                        JSONObject client_params_obj = (JSONObject) obj;

                        if (client_params_obj.has("email")) {
                            email_address = client_params_obj.getString("email");
                        }

                        if (client_params_obj.has("phone_number")) {
                            phone_number = client_params_obj.getString("phone_number");
                        }
                    }
                }

                // type arrives as a string and must parse as an integer. Otherwise the
                // NumberFormatException is caught below and null is returned.
                int _type=Integer.parseInt(type);

                JSONArray toArray=new JSONArray(header.getString("to"));

                String to_str=null;

                // Only the last recipient survives the loop: for ["a","b"], to_str ends as "b",
                // and for an empty array it stays null.
                for (int i = 0; i < toArray.length(); i++) {
                    to_str=toArray.getString(i);
                }

                model.setServerId(toId);
                model.setFrom(from);
                model.setType(_type);
                model.setStatus(contact_status);
                model.setTo(to_str);
                model.setPhoneNumber(phone_number);
                model.setEmailId(email_address);
                model.setComments(comments);
                model.setCreationTime(getTimeStampCurrentTimeZone(creation_timestamp));
                model.setLastUpdateTime(getTimeStampCurrentTimeZone(creation_timestamp));

                return model;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone, then adds that zone's offset
     * at the parsed instant; for example, a +5:30 zone adds 19,800,000 ms. Any failure, including
     * a null or malformed string, returns 0.
     */
    public static long getTimeStampCurrentTimeZone(String strDate) {

        Date dateString = null;
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try{
            dateString = sdf1.parse(strDate);
            Calendar c1 = Calendar.getInstance();
            c1.setTimeInMillis(dateString.getTime());

            TimeZone tz = TimeZone.getDefault();
            c1.add(Calendar.MILLISECOND, tz.getOffset(c1.getTimeInMillis()));
            Date date1=c1.getTime();
            long mdate = date1.getTime();
            return mdate;
        } catch (Exception e ) {
            return 0;
        }
    }
}
