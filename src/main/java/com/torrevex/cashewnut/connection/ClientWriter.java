/*
 * Queues outgoing ServerData in the static SenderClient vector and writes it on a worker thread
 * that sendData starts when none is alive. Data and auth_data are framed by a trailing
 * "\r\n^Z\r\n", while file items send an attribute line, then the file's content in chunks, then
 * the same terminator. After auth_data the worker polls until ClientReader sets the status to 2 or
 * the wait runs out. Each finished item is dropped, and the worker stops once the queue is empty
 * or finish is set.
 */
package com.torrevex.cashewnut.connection;

import com.torrevex.cashewnut.crypto.ByteStreams;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;

class ClientWriter extends SenderClient implements Runnable{
	private static String TAG = "ClientWriter";
	private BufferedWriter writer;
	private String threadName;
	private Thread thread;
	private Socket socket;
	
	/**
	 * This will write the data to the server.
	 * @param os
	 * @param threadName
	 * @param socket
	 */
	public ClientWriter(OutputStream os, String threadName, Socket socket) {
		writer = new BufferedWriter(new OutputStreamWriter(os));
		this.threadName = threadName;
		this.socket = socket;
		finish =false;
	}
	
	/**
	 * writes the data passed to the server
	 * @param data
	 */
	public synchronized void sendData(ServerData data){
		
		// auth_data goes ahead of everything already queued, so authentication is written first.
		if(data.getType().equals("auth_data")){
			vector.add(0,data);
		}else{
			vector.addElement(data);
		}
		
		finish = false;
		// hasMore clears thread under the same lock, so either the running worker picks up this
		// item or a new thread is started.
		if ( thread == null || !thread.isAlive()) {
			thread = new Thread(this,threadName);
			thread.start();
		}
		
	}

	@Override
	public void run() {
		try {
			while(hasMore()){
				try {
					if(!socket.isConnected() || socket.isClosed()){
						finish = true;
					}else {
						ServerData sData = vector.elementAt(0);
					
						if(sData.getType().equals("auth_data")){
							// Status 1 lets ClientReader advance this item to 2 when a JSON line
							// arrives.
							sData.setSendStatus(1);
							writer.write(sData.getData());
							writer.write("\r\n^Z\r\n");
							writer.flush();
							waitForResponse(sData,0);
						}else if(sData.getType().equals("data")){
							writer.write(sData.getData());
							writer.write("\r\n^Z\r\n");
							writer.flush();
						}else if(sData.getType().equals("file")){
							try {
								sendAttachmentToConnection(sData.getData(), sData.getUrl(), writer);
							} catch (Exception e) {
								TorrevexLog.i(TAG + e.getMessage());
								// Only SocketException is passed on; other failures are logged and
								// the item is still removed below.
								if (e instanceof SocketException)
									throw e;
							}
						}
						
						if(vector.size() > 0){
							// Removes by object rather than by position, since sendData may have
							// put an auth_data item at index 0 in the meantime.
							vector.removeElement(sData);
						}
					}
				}catch (Exception e) {
					TorrevexLog.i(TAG + e.getMessage());
					// After any other exception the item stays at the head and is tried again on
					// the next pass.
					if(e instanceof SocketException){
						finish = true;
						if(writer != null){
							writer.close();
						}
						if(socket != null){
							socket.close();
						}
					}
				}
			}
		}catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}
	
	private synchronized boolean hasMore(){
		if(vector.size() > 0 && !finish){
			return true;
		}
		thread = null;
		return false;
	}
	
	/** Waits up to about 15 seconds for the reader to mark the data as answered. */
	public void waitForResponse(ServerData sd, int wait){
		// wait counts elapsed seconds: starting at 0 it sleeps at most 15 times, while a start of
		// 10 allows only 5; QUIT data returns at once.
		while(sd.getSendStatus() != 2){
			if(sd.getData().equals("QUIT")){
				break;
			}
			
			if(wait >= 15){
				break;
			}
			wait++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				TorrevexLog.i(TAG + e.getMessage());
			}
		}
	}
	
	public void sendAttachmentToConnection(String profileAttr,String filePath,BufferedWriter writer) throws Exception {
		InputStream in_fromFile = null;
		try {
			
			writer.write(profileAttr + "\r\n");
			
			// An empty or absent path, or a file that does not exist, sends only the attribute
			// line and the terminator.
			if (filePath == null || filePath.equals("")) {
			} else {
				File fileToupload = new File(filePath);
				String str;
				if (fileToupload.exists()) {
					in_fromFile = new FileInputStream(fileToupload);
					while (true) {
						InputStream in1 = ByteStreams.limit(in_fromFile,
								SenderConnection.UPLOAD_BYTE_SIZE);
						ByteArrayOutputStream out = new ByteArrayOutputStream(
								SenderConnection.UPLOAD_BYTE_SIZE);
						long b = ByteStreams.copy(in1, out);
						if (b == 0)
							break;

						// Each chunk is decoded with the platform default charset and written as
						// its own CRLF-terminated line.
						str = out.toString();
						writer.write(str + "\r\n");
					}
				}
			}
			writer.write("\r\n^Z\r\n");
			writer.flush();
		} finally {
			if (in_fromFile != null)
				in_fromFile.close();
		}

	}
}
