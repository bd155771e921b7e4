/*
 * Keeps one shared socket to a fixed chat server host and port and authenticates each new socket
 * by sending a key line built from stored profile and account values. getInstance builds that key
 * lazily and keeps retrying until it is non-blank. connect opens a socket only when there is no
 * usable one, resets the reader and writer status so send builds a fresh ClientWriter and
 * ClientReader on the new streams, then sends the key. closeConnection sends a QUIT command before
 * closing the socket.
 */
package com.torrevex.cashewnut.connection;

import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.model.AccountsModel;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.util.Base64;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class SenderConnection {

	public static final boolean DEBUG = true;
	private static String TAG = "SenderConnection";
	
	/**
	 * Static and blank until getInstance fills it; connect will not open a socket while it is
	 * blank, and once it is set it is not rebuilt.
	 */
	private static String key = "";
	
	private static SenderConnection instance;
	public static final String COMMAND_QUIT = "QUIT";
	/**
	 * These static flags decide whether send reuses the current writer and reader; connect sets
	 * them back to uninitialized so a new socket gets new ones.
	 */
	private static int readerStatus = -1;
	private static int writerStatus = -1;
	private static final int SOCKET_STATUS_CONNECTED = 1;
	private static final int SOCKET_STATUS_UNINITIALIZED = -1;
	public static int UPLOAD_BYTE_SIZE = 1024;

	private static final String OUTGOING_URL = "outgoing.chatservice.example";
	private static final int OUTGOING_PORT = 4465;

	ClientWriter clientwriter = null;
	ClientReader clientReader = null;
	Socket clientSocket = null;

	private SenderConnection() {
	}

	public static SenderConnection getInstance() {
		if (instance == null) {
			instance = new SenderConnection();
		}

		try {
			// Only rebuilt while blank, so the stores are read until a complete key has been
			// produced once.
			if (key == null ||  key.trim().equals("")	) {
				ProfileStore profileStore = ProfileStore.getInstance();
				DBAccountsMapper dbAccountsMapper = DBAccountsMapper.getInstance();
				TorrevexDataModel torrevexDataModel = profileStore.getTorrevexData();
				AccountsModel accountsModel = dbAccountsMapper.getAccount();

				String torrevexId = Base64.toBase64(torrevexDataModel.getTorrevexId().getBytes(),true);
				String password = Base64.toBase64(torrevexDataModel.getPassword().getBytes(),true);
				String cashewnutId = Base64.toBase64(accountsModel.getCashewnutId().getBytes(),true);

				// If any encoded part comes back blank, key stays empty and the next getInstance
				// call tries again.
				if (torrevexId.trim().equals("") || password.trim().equals("") || cashewnutId.trim().equals("")){
					return instance;
				}
				// The result has the form 01{"key":"<id>:<password>:<cashewnutId>"} followed by a
				// newline, with each part as returned by Base64.toBase64.
				key = "01{\"key\":\"" + torrevexId + ":" + password + ":"
						+ cashewnutId + "\"}\n";
			}
		}catch (Exception e){
			// Any failure while reading the stores is logged, and the instance is returned with
			// whatever key it already had.
			TorrevexLog.i(TAG + e.getMessage());
		}
		return instance;
	}

	public Socket connect() {
		// Socket.isConnected stays true after close, so isClosed is also checked before an
		// existing socket is reused.
		if (clientSocket == null || !clientSocket.isConnected() || clientSocket.isClosed() ) {
		try {
			if (key == null || key.trim().equals("")	) {
				// Without a key, no socket is opened and the current one, possibly null or closed,
				// is returned.
				return clientSocket;
			}
			writerStatus = SOCKET_STATUS_UNINITIALIZED;
			readerStatus = SOCKET_STATUS_UNINITIALIZED;
			clientSocket = new Socket(OUTGOING_URL, OUTGOING_PORT);

			ServerData data = new ServerData(key, "auth_data");
			// The first message on every new socket is the key, sent as "auth_data".
			getInstance().send(clientSocket, data);

		} catch (UnknownHostException e) {
			// If the Socket constructor throws, clientSocket keeps its previous value, which may
			// be null.
			TorrevexLog.i(TAG + e.getMessage());
		} catch (IOException e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		}

		return clientSocket;
	}
	

	/**
	 * The socket argument is used only when a writer or reader has to be created; otherwise the
	 * existing writer sends the data.
	 */
	public void send(Socket clientSocket, ServerData data) throws IOException {

		if (clientwriter == null || writerStatus != SOCKET_STATUS_CONNECTED) {
			writerStatus = SOCKET_STATUS_CONNECTED;
			clientwriter = new ClientWriter(clientSocket.getOutputStream(),
					"client", clientSocket);
		}

		if (clientReader == null || readerStatus != SOCKET_STATUS_CONNECTED) {
			readerStatus = SOCKET_STATUS_CONNECTED;
			clientReader = new ClientReader(clientSocket.getInputStream(),
					"client", clientSocket);
		}

		clientwriter.sendData(data);
	}

	public void closeConnection() {
		if (clientSocket != null && clientSocket.isConnected()) {
			try {
				// QUIT goes out through the same writer before the socket is closed.
				ServerData data = new ServerData(COMMAND_QUIT, "command");
				send(clientSocket, data);
				clientSocket.close();
			} catch (IOException e) {
				TorrevexLog.i(TAG + e.getMessage());
			}
		}
	}
}
