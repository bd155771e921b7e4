package com.torrevex.cashewnut.connection;

import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.model.AccountsModel;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.util.Base64;

import java.io.IOException;
import java.net.Socket;

/**
 * Establishes a connection with the incoming server.
 * Once the authentication is sent, data is written and read
 * on separate threads.
 */

public class ReceiverConnection {
	
	private static ReceiverConnection instance;
	private static final String INCOMING_URL = "incoming.messaging.example";
	private static final int INCOMING_PORT = 9993;
	
	/** Reader/writer not yet created for the current socket */
	private static final int SOCKET_STATUS_UNINITIALIZED = -1;
	/** Reader/writer created for the current socket */
	private static final int SOCKET_STATUS_CONNECTED = 1;
	/** The socket will be created **/
	private static Socket clientSocket;
	
	private static int readerStatus = SOCKET_STATUS_UNINITIALIZED;
	private static int writerStatus = SOCKET_STATUS_UNINITIALIZED;
	/** Auth command will be send once the connection is established successfully **/
	public static final String COMMAND_AUTH = "AUTH";
	/** Quit command will be send when u send the request to
	 * 	the server to cancel current connection
	 * **/
	public static final String COMMAND_QUIT = "QUIT";
	
	public static final boolean DEBUG = true;
	private ReceiverConnection(){
		buildKey();
	}
	
	private void buildKey(){
		
		try {
			if(key == null || key.trim().equals("")){
				ProfileStore profile = ProfileStore.getInstance();
				DBAccountsMapper account = DBAccountsMapper.getInstance();
				
				TorrevexDataModel torrevexData = profile.getTorrevexData();
				AccountsModel accountsModel = account.getAccount();
				
				String torrevex_id = Base64.toBase64(torrevexData.getTorrevexId().getBytes(),
						true);
				String password = Base64.toBase64(torrevexData.getPassword()
						.getBytes(), true);
				String cashewnut_id = Base64.toBase64(accountsModel.getCashewnutId()
						.getBytes(), true);
				
				if (!torrevex_id.trim().equals("") && !password.trim().equals("")
						&& !cashewnut_id.trim().equals("")) {
					key = "{\"key\":\"" + torrevex_id + ":"
							+ password + ":" + cashewnut_id
							+ "\"}\n";
					
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static ReceiverConnection getInstance(){
		if(instance == null){
			instance = new ReceiverConnection();
		}
		return instance;
	}
	
	/** Creates a new connection with reader and writer and queues
	 * the authentication. The reader/writer status is reset so that
	 * new ones are created for the new socket.
	 */
	public Socket connect() {
		try {
			if(clientSocket == null || !clientSocket.isConnected() || clientSocket.isClosed()){
				if(key == null || key.trim().equals(""))
					buildKey();
				if(key == null || key.trim().equals(""))
					return clientSocket;
				/* Reseting the status of Read and write **/
				writerStatus = SOCKET_STATUS_UNINITIALIZED;
				readerStatus = SOCKET_STATUS_UNINITIALIZED;
				/* -------------------------------------**/
				clientSocket = new Socket(INCOMING_URL, INCOMING_PORT);
				/* authentication starts here, **/
					ServerData data = new ServerData(COMMAND_AUTH, "auth_command");
					getInstance().send(clientSocket, data);
				
					ServerData keydata = new ServerData(key, "auth_data");
					getInstance().send(clientSocket, keydata);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clientSocket;
	}
	
	ReceiverClientWriter clientwriter = null;
	ReceiverClientReader clientReader = null;
	/**
	 * send the message to the incoming
	 * @param clientSocket
	 * @param data
	 * @throws IOException
	 */
	public void send(Socket clientSocket, ServerData data) throws IOException{
		if(clientwriter == null || writerStatus != SOCKET_STATUS_CONNECTED){
			writerStatus = SOCKET_STATUS_CONNECTED;
			clientwriter = new ReceiverClientWriter(clientSocket.getOutputStream(), "client", clientSocket);
		}

		/*
		 * set up a reader for received messages and run it in a
		 * separate thread.
		 */
		if(clientReader == null || readerStatus != SOCKET_STATUS_CONNECTED){
			readerStatus = SOCKET_STATUS_CONNECTED;
			clientReader = new ReceiverClientReader(clientSocket.getInputStream(),"client",clientSocket);
		}
		
		clientwriter.sendData(data, clientSocket);
	}
	
	/**
	 * close the connection
	 */
	public void closeAuth() {
		if(clientSocket !=null && clientSocket.isConnected()){
			try {
				ServerData data = new ServerData(COMMAND_QUIT, "command");
				send(clientSocket, data);
				closeConnection();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	String key = "";
	
	public void closeConnection() {
		if(clientSocket != null && clientSocket.isConnected()){
			try {
				clientSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
