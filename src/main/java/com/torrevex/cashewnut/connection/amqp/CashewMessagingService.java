/*
 * Handles Firebase Cloud Messaging deliveries by logging their content and asking ReceiverHandler
 * to sync messages, so a push only signals that messages should be fetched. In onMessageReceived a
 * sync is requested for a notification payload and again for a non-empty data payload.
 * handleIntent requests a sync for every intent the service receives.
 */
package com.torrevex.cashewnut.connection.amqp;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torrevex.cashewnut.receiver.ReceiverHandler;
import com.torrevex.cashewnut.util.TorrevexLog;

public class CashewMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        TorrevexLog.i("From: " + remoteMessage.getFrom());

        if(remoteMessage == null) {
            TorrevexLog.i("Remote Message is null ");
            return;
        }else {
            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                TorrevexLog.i("Notification Body: " + remoteMessage.getNotification().getBody());
                // A message that has both a notification and a data payload triggers syncMessages
                // twice.
                ReceiverHandler.getInstance().syncMessages();
            }

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                TorrevexLog.i("Data Payload: " + remoteMessage.getData().toString());
                ReceiverHandler.getInstance().syncMessages();
            }
        }
    }

    @Override
    public void handleIntent(Intent intent){
        TorrevexLog.i("Intent handler: "+intent.getDataString());
        // Runs for every delivered intent, whatever its content.
        ReceiverHandler.getInstance().syncMessages();
    }
}
