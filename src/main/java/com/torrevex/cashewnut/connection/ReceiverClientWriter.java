/*
 * Orders outgoing ServerData in the static ReceiverClient queue and writes the head on a worker
 * thread. Commands end with CRLF and data with "\r\n^Z\r\n". After writing either one, the worker
 * waits up to about 15 seconds for ReceiverClientReader to mark the item answered, then removes
 * it.
 */
package com.torrevex.cashewnut.connection;

import com.torrevex.cashewnut.util.TorrevexLog;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;

/**
 * This will write the data to the server and wait for the reader
 * to mark it as answered.
 */
class ReceiverClientWriter extends ReceiverClient implements Runnable{
	private BufferedWriter writer;
	private Thread thread;
	private String threadName;
	private Socket socket;
	/**
	 * This will write the data to the server.
	 * @param os
	 * @param threadName
	 * @param socket
	 */
	public ReceiverClientWriter(OutputStream os, String threadName, Socket socket) {
		this.threadName = threadName;
		this.writer = new BufferedWriter(new OutputStreamWriter(os));
		this.socket  = socket;
		finish =false;
	}
	
	/**
	 * writes the data passed to the server
	 * @param data
	 */
	public void sendData(ServerData data, Socket soc){
		// auth_command goes first and starts no thread; it waits for a later sendData call to
		// start the worker, as ReceiverConnection.connect does with auth_data.
		if(data.getType().equals("auth_command")){
			vector.add(0,data);
			return;
		}
		
		if(data.getType().equals("auth_data")){
			// Index 1 places auth_data right after auth_command; Vector.add throws when the queue
			// is empty, so something must be queued first.
			vector.add(1,data);
		}else{
			vector.addElement(data);
		}
		
		// Synchronised with hasMore, which clears thread, so the item is picked up either by the
		// running worker or by a new one.
		synchronized (this) {
			finish = false;
			if ( thread == null || !thread.isAlive()) {
				thread = new Thread(this,threadName);
				thread.start();
			}
		}
			
	}

	@Override
	public void run() {
		try {
			while(hasMore()){
				try {
					if(!socket.isConnected() || socket.isClosed()){
						finish = true;
						vector.removeAllElements();
					}else {
						ServerData sData = vector.elementAt(0);
						
						// Any other type is neither written nor waited on; it is simply removed.
						if(sData.getType().equals("command") || sData.getType().equals("auth_command")){
							sData.setSendStatus(1);
							writer.write(sData.getData());
							writer.write("\r\n");
							writer.flush();
							waitForResponse(sData,0);
						}else if(sData.getType().equals("data") || sData.getType().equals("auth_data")){
							sData.setSendStatus(1);
							writer.write(sData.getData());
							writer.write("\r\n^Z\r\n");
							writer.flush();
							
							waitForResponse(sData,0);
						}
						
						if(vector.size() > 0){
							vector.removeElementAt(0);
						}
					}
				}catch (Exception e) {
					TorrevexLog.i(e.getMessage());
					if(e instanceof SocketException){
						vector.removeAllElements();
						finish = true;
						if(writer != null){
							writer.close();
						}
						if(socket != null){	
							socket.close();
						}
					}else if(vector.size() > 0){
						vector.removeElementAt(0);
					}
				}
			}
		}catch (Exception e) {
			TorrevexLog.i(e.getMessage());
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
		// Polls once a second; QUIT, sent by ReceiverConnection.closeAuth, returns without
		// waiting.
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
				TorrevexLog.i(e.getMessage());
			}
		}
	}
}
