/*
 * Reads server lines on a thread that the constructor starts, hands every line except "[]" to
 * SenderHandler, and for lines opening with '{' marks the head of the shared SenderClient queue as
 * answered and passes JSON carrying msg_id to Sender listeners. Because finish and the queue are
 * static, a socket failure here also stops ClientWriter, and the status change here is what
 * releases ClientWriter's waitForResponse.
 */
package com.torrevex.cashewnut.connection;

import com.torrevex.cashewnut.sender.Sender;
import com.torrevex.cashewnut.sender.SenderHandler;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;

import org.json.JSONException;
import org.json.JSONObject;

class ClientReader extends SenderClient implements Runnable{
	private static String TAG = "ClientReader";
	private BufferedReader reader;
	private Socket socket;
	private Thread thread;
	
	/**
	 * This reader will read the data from the server and returns the same to 
	 * the listeners
	 * @param is
	 * @param threadName
	 * @param socket
	 */
	public ClientReader(InputStream is, String threadName, Socket socket) {
		reader = new BufferedReader(new InputStreamReader(is));
		this.socket = socket;
		finish = false;
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this, threadName);
			thread.start();
		}
	}
	
	@Override
	public void run() {
		String line = "";
		try {
			while (!finish) {
				try {
					if(!socket.isConnected() || socket.isClosed()){
						finish = true;
					}else {
						line = reader.readLine();
						// readLine returns null at end of stream; throwing SocketException sends
						// it to the catch below, which closes the reader and the socket.
						if (line == null)
							throw new SocketException("end of stream");
						if (!line.trim().equals("[]")) 
							SenderHandler.getInstance().result(line);
						
						if (!line.trim().equals("") && line.trim().charAt(0)=='{') {
							// Only the head is checked because ClientWriter leaves the item it is
							// waiting on in the queue, normally at index 0, until its wait ends.
							if(vector.size() >0){
								ServerData data = vector.elementAt(0);
								// 1 = written, 2 = response received
								if(data.getSendStatus() == 1){
									data.setSendStatus(2);
								}
							}
							evaluteValue(line.trim());
						}
						
						// Ends the loop without closing the socket.
						if (line.equalsIgnoreCase("end"))
							break;
					}
					
				}catch (Exception e) {
					TorrevexLog.i(TAG + e.getMessage());
					// Other exceptions are only logged, and reading continues with the next line.
					if(e instanceof SocketException){
						finish = true;
						if(reader != null){
							reader.close();
						}
						if(socket != null){
							socket.close();
						}
					}
				}
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}

	private void evaluteValue(String line) {
		try {
			JSONObject jsonObject = new JSONObject(line);
			if (jsonObject.has("msg_id")) {
				// A missing token makes get throw JSONException, which is logged, and no listener
				// is fired.
				Sender.getInstance().fireSenderListener(jsonObject.get("token")+"", line+"");
			}
		} catch (JSONException e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}
}
