/*
 * Listens on this device's own AMQP queue and passes each incoming message on to the app's
 * listeners. The queue name is built once from the signed-in account and the device id, then
 * cached in a static field. startConsumer opens a connection, declares the queue and attaches a
 * consumer that dispatches and then acks each delivery. reSetMessageQueuse tears that down and
 * starts again on a new thread. RPCClientSender also calls startConsumer during each flush, so the
 * consumer comes up once an account exists.
 */
package com.torrevex.cashewnut.connection.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.receiver.Receiver;
import com.torrevex.cashewnut.receiver.ReceiverHandler;
import com.torrevex.cashewnut.sender.Sender;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.util.TorrevexLog;

/**
 * Consumes this device's queue "cashew.<cashewId>.<deviceId>" once the receivers are listening
 * (ReceiverHandler). Replies (header kind "reply") go
 * to the Sender and the Receiver listeners, pushes to the Receiver listeners, each with the
 * message's correlation id as token.
 */
public class RPCClientReceiver {
    private static final String TAG = RPCClientReceiver.class.getSimpleName() + " ";
    private static RPCClientReceiver instance = null;
    /**
     * Empty means not yet worked out; getReplyQueueName fills it lazily, and setting it back to ""
     * makes the next read rebuild it.
     */
    private static String replyQueueName = "";
    private Connection connection;
    private Channel channel;

    public static synchronized RPCClientReceiver getInstance() {
        if (instance == null) {
            instance = new RPCClientReceiver();
        }
        return instance;
    }

    private RPCClientReceiver() {
    }

    public static void setReplyQueueName(String name) {
        replyQueueName = name;
    }

    /** The device queue of the signed-in account, "" while none is signed in. */
    public static synchronized String getReplyQueueName() {
        // Only rebuilt while empty, so once set it stays fixed until setReplyQueueName changes it,
        // even if the account changes.
        if (replyQueueName.equals("")) {
            try {
                String cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
                if (cashewnutId != null && !cashewnutId.trim().equals("")) {
                    // For cashew id " ab12 " and device id "dev1", the name is "cashew.ab12.dev1".
                    replyQueueName = "cashew." + cashewnutId.trim() + "." + AccountHandler.getInstance().getDeviceID();
                }
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
        }
        return replyQueueName;
    }

    /** Starts consuming the device queue unless already consuming; blocking network work. */
    public synchronized boolean startConsumer() {
        // Returns early while the channel is open, so the call made on every flush does not open a
        // second consumer.
        if (isQueueConnected()) {
            return true;
        }
        String queue = getReplyQueueName();
        if (queue.equals("")) {
            return false;
        }
        try {
            // The instance is fetched first so ReceiverHandler exists before any delivery; the
            // returned value is not used.
            ReceiverHandler.getInstance();
            // Any earlier connection is closed before it is replaced, since reaching this point
            // means the channel is null or closed.
            RPCClientSender.close(connection);
            connection = RPCClientSender.newConnection(AppConfiguration.AMQPMSGAPI);
            channel = connection.createChannel();
            // Declared non-durable, non-exclusive and not auto-deleted, with the same arguments
            // RPCClientSender uses, so either side may declare it first without an argument
            // mismatch.
            channel.queueDeclare(queue, false, false, false, null);
            // autoAck is false, so each message is acked only after dispatch returns; dispatch
            // catches its own errors, so every delivery still gets its ack attempted.
            channel.basicConsume(queue, false, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                    dispatch(properties, body);
                    try {
                        // getChannel is the consumer's own channel, so the ack goes on the channel
                        // that delivered the message even if the field has since been replaced.
                        getChannel().basicAck(envelope.getDeliveryTag(), false);
                    } catch (Exception e) {
                        TorrevexLog.i(TAG + e.getMessage());
                    }
                }
            });
            return true;
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
            return false;
        }
    }

    private void dispatch(AMQP.BasicProperties properties, byte[] body) {
        try {
            // A missing correlation id becomes an empty token, and missing headers mean no kind.
            String token = properties.getCorrelationId() == null ? "" : properties.getCorrelationId();
            Object kind = properties.getHeaders() == null ? null : properties.getHeaders().get("kind");
            String message = new String(body, "UTF-8");
            // A reply reaches both the Sender and the Receiver listeners; anything else reaches
            // only the Receiver listeners.
            if (kind != null && kind.toString().equals("reply")) {
                Sender.getInstance().fireSenderListener(token, message);
            }
            Receiver.getInstance().fireReceiverListener(token, message);
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    public boolean isQueueConnected() {
        return channel != null && channel.isOpen();
    }

    /**
     * Drops the consumer and, while an account is signed in, consumes its device queue again (a
     * cleared queue name is worked out anew). Runs off the caller's thread.
     */
    public void reSetMessageQueuse() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locks the same monitor as startConsumer, so a reset cannot interleave with a
                // start from another thread.
                synchronized (RPCClientReceiver.this) {
                    RPCClientSender.close(connection);
                    // Clearing channel makes isQueueConnected false, so startConsumer really
                    // reconnects instead of returning early.
                    channel = null;
                    startConsumer();
                }
            }
        }).start();
    }
}
