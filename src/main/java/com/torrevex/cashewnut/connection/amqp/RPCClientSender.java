/*
 * Publishes JSON requests to the shared request queue and holds them until they can go out. send
 * adds to a synchronized pending list and schedules flush on a single worker thread. flush needs
 * the device's reply queue name, a request connection and a response connection; it then starts
 * the receiver's consumer and publishes pending requests oldest first, removing each only after
 * its publish succeeds. Requests are published on one host and the reply queue is declared on
 * another. newConnection and close are shared with RPCClientReceiver.
 */
package com.torrevex.cashewnut.connection.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.util.TorrevexLog;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client side of the request queue. Requests wait in a queue and go out, in order, on one
 * background thread; each carries its token as correlation id, the auth key as header "key" and
 * the device queue as reply-to, where RPCClientReceiver picks the replies up.
 */
public class RPCClientSender {
    private static final String TAG = RPCClientSender.class.getSimpleName() + " ";
    public static final String REQUEST_QUEUE = "cashew.requests";
    private static RPCClientSender instance = null;
    /**
     * Vector gives synchronized adds from callers' threads while the worker reads and removes
     * under flush's lock.
     */
    private final Vector<Request> pending = new Vector<Request>();
    /**
     * A single thread means flushes never overlap and requests keep their order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Connection reqConnection, resConnection;
    private Channel reqChannel, resChannel;

    public static class Request {
        final String message;
        final String token;
        final int priority;
        final Map<String, Object> headers;

        public Request(String message, String token, int priority, Map<String, Object> headers) {
            this.message = message;
            this.token = token;
            this.priority = priority;
            this.headers = headers;
        }
    }

    public static synchronized RPCClientSender getInstance() {
        if (instance == null) {
            instance = new RPCClientSender();
        }
        return instance;
    }

    private RPCClientSender() {
    }

    static Connection newConnection(String host) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        // These fixed credentials and the 10-second connect timeout apply to every connection this
        // package opens.
        factory.setUsername("guest");
        factory.setPassword("guest");
        factory.setConnectionTimeout(10000);
        return factory.newConnection();
    }

    /**
     * Queues the request (null queues nothing) and sends everything queued, off the caller's
     * thread. Nothing leaves while no account is signed in; it stays queued.
     */
    public void send(Request request) {
        // A null request still schedules a flush, which retries whatever is already pending.
        if (request != null) {
            pending.add(request);
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        });
    }

    private synchronized void flush() {
        String replyQueue = RPCClientReceiver.getReplyQueueName();
        // Without a queue name or connections, the requests stay pending until a later send
        // triggers another flush; nothing retries on its own.
        if (replyQueue.equals("") || !connect(replyQueue)) {
            return;
        }
        // The consumer is started before publishing so replies to these requests have a listener;
        // its result is not checked.
        RPCClientReceiver.getInstance().startConsumer();
        // The key is computed once per flush and put on every request sent in it; an error gives
        // an empty key.
        String key = getAuthKey();
        while (!pending.isEmpty()) {
            // Peeks instead of removing, so a request whose publish throws stays at the head and
            // is tried first next time.
            Request request = pending.firstElement();
            try {
                Map<String, Object> headers = new HashMap<String, Object>();
                if (request.headers != null) {
                    headers.putAll(request.headers);
                }
                // Set after the caller's headers are copied, so a caller-supplied "key" is always
                // overwritten.
                headers.put("key", key);
                AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                        .correlationId(request.token).replyTo(replyQueue).priority(request.priority)
                        .contentType("application/json").headers(headers).build();
                // Published through the default exchange, which routes by queue name straight to
                // REQUEST_QUEUE.
                reqChannel.basicPublish("", REQUEST_QUEUE, properties, request.message.getBytes("UTF-8"));
                pending.remove(0);
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
                // Stops the whole flush at the first failure, keeping the remaining requests in
                // order behind the failed one.
                return;
            }
        }
    }

    /** Opens the request channel and makes sure the queue the replies come back to exists. */
    private boolean connect(String replyQueue) {
        try {
            // Each channel is reopened only when null or closed, and any old connection is closed
            // first so it is not left open.
            if (reqChannel == null || !reqChannel.isOpen()) {
                close(reqConnection);
                reqConnection = newConnection(AppConfiguration.AMQPREQAPI);
                reqChannel = reqConnection.createChannel();
            }
            if (resChannel == null || !resChannel.isOpen()) {
                close(resConnection);
                resConnection = newConnection(AppConfiguration.AMQPRESPAPI);
                resChannel = resConnection.createChannel();
            }
            // Declared on every flush; redeclaring with the same arguments changes nothing, and it
            // makes the reply queue exist before any request names it as reply-to.
            resChannel.queueDeclare(replyQueue, false, false, false, null);
            return true;
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
            return false;
        }
    }

    static void close(Connection connection) {
        try {
            // Null and already-closed connections are skipped, and close errors are only logged,
            // so callers can call this unconditionally.
            if (connection != null && connection.isOpen()) {
                connection.close();
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    public boolean isReqQueueConnected() {
        return reqChannel != null && reqChannel.isOpen();
    }

    public boolean isResQueueConnected() {
        return resChannel != null && resChannel.isOpen();
    }

    /** B64(e-mail):B64(password):B64(cashew id):B64(device id) of the signed-in account. */
    public String getAuthKey() {
        try {
            TorrevexDataModel profile = ProfileStore.getInstance().getTorrevexData();
            String cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
            // Each part is Base64 without line breaks and never contains a colon, so id "a" and
            // password "b" begin the key "YQ==:Yg==:".
            return b64(profile.getTorrevexId()) + ":" + b64(profile.getPassword()) + ":" + b64(cashewnutId)
                    + ":" + b64(AccountHandler.getInstance().getDeviceID());
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        return "";
    }

    private static String b64(String value) throws Exception {
        // A null value encodes as an empty string, giving an empty part between colons.
        return Base64.encodeToString((value == null ? "" : value).getBytes("UTF-8"), Base64.NO_WRAP);
    }
}
