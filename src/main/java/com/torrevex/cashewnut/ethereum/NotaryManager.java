/*
 * Links notarised documents across the local database, the Ethereum server and group chat
 * messages. deployDocument registers a file with the server under the first stored account, saves
 * it and announces it to the group as a CONTRACT-TRUE- message. signDocument records a signer
 * locally and, when asked, also signs on the server and announces the signature.
 * handleContractMessage applies such announcements: a name/url/group_id payload inserts a
 * document, and a server_id/signer payload records a signature without sending anything.
 * contractJson builds both kinds of payload.
 */
package com.torrevex.cashewnut.ethereum;

import android.app.Activity;

import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.database.mappers.DBEthereumAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBEthereumDocumentsMapper;
import com.torrevex.cashewnut.ethereum.callbacks.TrackDocumentCallback;
import com.torrevex.cashewnut.ethereum.callbacks.WorkCallback;
import com.torrevex.cashewnut.model.MessageControlParameters;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.sender.SenderHandler;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotaryManager {

    public static List<NotaryDocument> getDocuments(String groupId) {
        return DBEthereumDocumentsMapper.getInstance().getNotaryDocuments(groupId);

    }

    public static void deployDocument(final Activity activity, final NotaryDocument document, final WorkCallback callback) {
        // With no stored account there is nothing to sign with, so it reports finished without
        // contacting the server.
        if (DBEthereumAccountsMapper.getInstance().getEthereumAccounts().size() == 0) {
           callback.onFinish();
           return;
        }


        // The first stored account always acts for the user; the document's own account is not
        // used here.
        EthereumHTTPConnection.trackDocument(document.getFilename(), DBEthereumAccountsMapper.getInstance().getEthereumAccounts().get(0).getPublicKey(),
                "<ACCOUNT_PASSWORD>",

        new TrackDocumentCallback() {
            @Override
            public void onSuccess(String ServerId) {
                // The server id is set before insert so the stored row carries it; signature
                // messages later find the document by this id through getNotaryDocument.
                document.setServerId(ServerId);
                DBEthereumDocumentsMapper.getInstance().insert(document);

                final MessageModel messageModel = SenderHandler.getInstance().constructMessage(
                        ConversationViewActivity.cashewnutId,
                        document.getGroupId(),
                        "CONTRACT-TRUE-" + contractJson(
                                "name", document.getFilename(),
                                "url", "tbd",
                                "group_id", document.getGroupId(),
                                "server_id", ServerId),

                        "deployed new document " + document.getFilename(),
                        new HashMap<String, String>(),
                        new MessageControlParameters()
                );

                messageModel.setMessageType(MessageModel.MESSAGE_TYPE_SCREENSHOT);
                // The message is sent on the UI thread. With a null activity nothing is announced,
                // but the document stays stored and the callback still runs.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SenderHandler.getInstance().send(messageModel);
                        }
                    });
                }
                callback.onFinish();
            }

            @Override
            public void onFailure() {
                // The callback runs on both outcomes, so callers can always stop waiting.
                callback.onFinish();
            }
        });
    }

    /**
     * Pairs alternating arguments as key and value. A trailing key without a value is dropped
     * because the loop needs i+1 in range, e.g. ("a","1","b") gives {"a":"1"}. String.valueOf
     * turns a null value into the text "null", and a null key makes put throw, which is rethrown
     * as IllegalStateException.
     */
    private static String contractJson(String... keysAndValues) {
        JSONObject obj = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                obj.put(keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return obj.toString();
    }

    /**
     * Deployment payloads are tested first, so JSON with name, url and group_id becomes a new
     * document even if it also carries a signer. The server id comes from server_id, else from id,
     * else it is empty. Malformed JSON is only logged.
     */
    public static void handleContractMessage(String text) {
        try {
            JSONObject obj = new JSONObject(text);
            if (obj.has("name") && obj.has("url") && obj.has("group_id")) {
                String name = obj.getString("name");
                // url must be present, but its value is not kept.
                obj.getString("url");
                String group_id = obj.getString("group_id");
                String server_id = "";
                if (obj.has("server_id"))
                    server_id = obj.getString("server_id");
                else if (obj.has("id"))
                    server_id = obj.getString("id");
                NotaryDocument document = new NotaryDocument(name, null, group_id, null);
                document.setServerId(server_id);

                DBEthereumDocumentsMapper.getInstance().insert(document);

            } else if (obj.has("server_id") && obj.has("signer")) {
                String server_id = obj.getString("server_id");
                String signer = obj.getString("signer");

                NotaryDocument doc = DBEthereumDocumentsMapper.getInstance().getNotaryDocument(server_id);
                // send_signature is false, so a signature announced by someone else is recorded
                // locally and not sent to the server or announced again.
                NotaryManager.signDocument(doc, signer, false, new WorkCallback() {
                    @Override
                    public void onFinish() {

                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the name and saves the document before any network work. Only with send_signature does
     * it call the server and post a group message, and the callback runs only on that path. With
     * no stored account it returns without changing anything.
     */
    public static void signDocument(final NotaryDocument document, String selectedName, boolean send_signature, final WorkCallback callback) {
        if (DBEthereumAccountsMapper.getInstance().getEthereumAccounts().size() == 0) {
            return;
        }

        document.getSigners().add(selectedName);
        DBEthereumDocumentsMapper.getInstance().update(document);

        if (send_signature) {
            // The server request and the group message are started together, so the message does
            // not wait for the server's answer.
            EthereumHTTPConnection.signDocument(document.getServerId(), DBEthereumAccountsMapper.getInstance().getEthereumAccounts().get(0).getPublicKey(), "<ACCOUNT_PASSWORD>", new WorkCallback() {
                        @Override
                        public void onFinish() {
                            callback.onFinish();
                        }
                    }
            );

        MessageModel m = SenderHandler.getInstance().constructMessage(
                ConversationViewActivity.cashewnutId,
                document.getGroupId(),
                "CONTRACT-TRUE-" + contractJson(
                        "server_id", document.getServerId(),
                        "signer", selectedName),
                "has signed document " + document.getFilename(),
                new HashMap<String, String>(),
                new MessageControlParameters()
        );

            m.setMessageType(MessageModel.MESSAGE_TYPE_SCREENSHOT);
            SenderHandler.getInstance().send(m);
        }
    }
}
