/*
 * Builds an outgoing AMQP contact message as a JSON string from a ContactMessageModel. The result
 * has the shape {cmd:"2", data:{header:{...}}}. The header carries the sender, a one-element
 * recipient array, the type and the comments, with the status nested under control_parameters and
 * the email and phone number under client_params.
 */
package com.torrevex.cashewnut.contacts.jsonModel;

import com.torrevex.cashewnut.contacts.model.ContactMessageModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSenderJson {


    private static String TOKEN = "m_token_v";
    private static  String COMMAND = "cmd";
    private static  String FROM = "from";
    private static  String TO = "to";
    private static  String MESSAGE_TYPE = "type";
    private static  String ACKNOWLEDGEMENT = "status";
    private static String COMMENTS = "comments";
    private static String CLIENT_PARAMS = "client_params";
    private static String EMAIL = "email";
    private static String PHONENUMBER = "phone_number";
    private static  String CONTROL_PARAMETERS = "control_parameters";
    private static  String ID = "id";



    private static  String cashewnutId = "";

    /**
     * for AMQP server message header generation
     * @param contactMessageModel,destination
     * @return String message in json format
     */
    public String getContactDataAmqp(ContactMessageModel contactMessageModel, String destination){

        JSONObject header =  new JSONObject();
        JSONObject data =  new JSONObject();
        JSONObject json_object = new JSONObject();
        JSONObject controlParameters =  new JSONObject();
        JSONArray toarray= new JSONArray();

        try {

            controlParameters.put( ACKNOWLEDGEMENT,contactMessageModel.getStatus());

            // The recipient is wrapped in a single-element array, matching the "to" array that
            // ContactReceiverJson reads.
            toarray.put(contactMessageModel.getTo());

            JSONObject client_params_obj =  new JSONObject();

            client_params_obj.put(EMAIL, contactMessageModel.getEmailId());
            client_params_obj.put(PHONENUMBER, contactMessageModel.getPhoneNumber());

            header.put(CLIENT_PARAMS, client_params_obj);

            // The id is the literal "new" for outgoing messages, while received headers carry the
            // server's id under this same key.
            header.put( ID, "new");
            header.put( FROM, contactMessageModel.getFrom());
            header.put( TO, toarray);
            header.put( MESSAGE_TYPE, contactMessageModel.getType());
            header.put( CONTROL_PARAMETERS, controlParameters);
            header.put(COMMENTS, contactMessageModel.getComments());

            data.put("header", header);

            json_object.put(COMMAND,"2");
            json_object.put("data", data);

        } catch (JSONException e) {
            // If a put fails, the exception is only printed and the partly built json_object is
            // still returned, possibly without its cmd or data keys.
            e.printStackTrace();
        }

        System.out.println("The json object is :"+json_object.toString());

        return json_object.toString();
    }
}
