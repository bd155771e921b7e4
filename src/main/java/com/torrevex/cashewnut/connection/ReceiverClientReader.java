/*
 * Reads incoming-server replies on a thread the constructor starts, treating a line that begins
 * with '{' as the start of a message and one ending in '}' as its end. Lines read while a message
 * is open go through evaluteValue, which saves inline attachment content to temporary files and
 * fires Receiver listeners for successful replies. Closing a message moves the head of the static
 * ReceiverClient queue from status 1 to 2, which releases ReceiverClientWriter's wait. Socket loss
 * clears that queue and ends both loops through the shared finish flag.
 */
package com.torrevex.cashewnut.connection;

import com.torrevex.cashewnut.crypto.ByteStreams;
import com.torrevex.cashewnut.jsonReceiverModel.Header;
import com.torrevex.cashewnut.receiver.Receiver;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.json.JSONException;
import org.json.JSONObject;

class ReceiverClientReader extends ReceiverClient implements Runnable {
	private BufferedReader reader;
	private Socket socket;
	private Thread thread;

	/**
	 * This reader will read the data from the server and returns the same
	 * to the listeners
	 * @param is
	 * @param threadName
	 * @param socket
	 */
	public ReceiverClientReader(InputStream is, String threadName,
			Socket socket) {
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
					if (!socket.isConnected() || socket.isClosed()) {
						finish = true;
						vector.removeAllElements();
					} else {
						line = reader.readLine();
						if (line == null) {
							// End of stream stops the loop but, unlike a SocketException, leaves
							// the reader and the socket open.
							finish = true;
						}
						if (line != null && !line.trim().equals("")
								&& line.trim().charAt(0) == '{') {
							lineStatus = true;
						}

						if (lineStatus) {
							// evaluteValue may read further lines for an attachment and returns
							// the rebuilt line, so the end test below sees that line's closing
							// text.
							line = evaluteValue(line, reader);

							if (TorrevexLog.isLoggingEnabled) {
								TorrevexLog.i(line);
							}
						}

						if (line != null) {
							if (!line.trim().equals("")
									&& line.trim().endsWith("}")) {
								lineStatus = false;
								if (vector.size() > 0) {
									ServerData data = vector.elementAt(0);
									// 1 = written, 2 = response received
									if (data.getSendStatus() == 1) {
										data.setSendStatus(2);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					if (e.getMessage() != null) {
						TorrevexLog.i(e.getMessage());
					}
					// Other exceptions leave the loop running.
					if (e instanceof SocketException) {
						vector.removeAllElements();
						finish = true;
						if (reader != null) {
							reader.close();
						}
						if (socket != null) {
							socket.close();
						}
					}
				}
			}
		} catch (Exception e) {
			if (e.getMessage() != null) {
				TorrevexLog.i(e.getMessage());
			}
		}
	}

	public void readDataStream(InputStream in) throws Exception {
		try {
			while (true) {
				// 2736 is both the limit handed to ByteStreams and the initial size of the buffer
				// each chunk is copied into; a copy of zero bytes ends the stream.
				InputStream ips = ByteStreams.limit(in, 2736);
				ByteArrayOutputStream bao = new ByteArrayOutputStream(
						2736);
				long l = ByteStreams.copy(ips, bao);
				if (l == 0)
					break;
				BufferedReader bufferedReader = new BufferedReader(new StringReader(bao.toString()));
				while (true) {
					String line = bufferedReader.readLine();
	
					if (line == null) {
						break;

					} else {
						if(TorrevexLog.isLoggingEnabled){
							TorrevexLog.i(line);
						}
						if (line.trim().equals("") || line.trim().charAt(0) != '{') {
							continue;
						}
						if (vector.size() > 0) {
							ServerData data = vector.elementAt(0);
							if (data.getSendStatus() == 1) {
								data.setSendStatus(2);
							}
						}
					}
				}
			}
		} finally {
			if (in != null)
				in.close();
		}
	}

	/**
	 * Key prefixes of the form "name":" built from Header constants; a line ending in ATT_DATA
	 * means the attachment value continues on the following lines.
	 */
	public static String BODY_DATA = "\"" + Header.BODY_DATA + "\":\"";
	public static String ATT_DATA = "\"" + Header.ATT_DATA + "\":\"";

	private String evaluteValue(String line, BufferedReader reader) {
		try {
			line = getAttachmentContent(line, reader);
			JSONObject jsonObject = new JSONObject(line);
			// status may arrive as a string or an integer, and both are turned into a string so
			// "0" and 0 match; any other type leaves it empty and nothing is fired.
			if (jsonObject.has("status")) {
				Object ob = jsonObject.get("status");
				String status = "";
				if (ob instanceof String) {
					status = jsonObject.getString("status");
				}

				if (ob instanceof Integer) {
					status = "" + jsonObject.getInt("status");
				}

				if (status.equals("0")) {
					if (jsonObject.has("msg_ids") || jsonObject.has("msg_id")|| jsonObject.has("token")) {
						// optString yields an empty token when the message carries only msg_id or
						// msg_ids.
						Receiver.getInstance().fireReceiverListener(jsonObject.optString("token"), line);
					}
				}
			}
		} catch (JSONException e) {
			TorrevexLog.i(e.getMessage());
		} catch (IOException e) {
			TorrevexLog.i(e.getMessage());
		}

		// The line is returned with attachments replaced even when JSON parsing fails.
		return line;
	}

	/**
	 * Writes inline attachment data to a temporary file and replaces it
	 * in the line with the file path.
	 */
	private String getAttachmentContent(String line, BufferedReader reader) throws IOException {
		String oraginalMegs = line;
		if (line.endsWith(ATT_DATA)) {
			String attFile = getTempFilePath();
			FileOutputStream outStream = saveAttachmentToLocalFolderPath(attFile);
			String s = "";
			try {
				while (true) {
					s = reader.readLine();
					// Content lines are copied without their line breaks until a null, blank or
					// '}'-containing line; that last line s is kept as the message's tail.
					if (s != null && !s.trim().equals("") && s.contains("}") == false) {
						// With no stream the content lines are still consumed and dropped, yet the
						// path is still put into the line.
						if (outStream != null) {
							outStream.write(s.getBytes());
						}
					} else {
						break;
					}
				}
				if (outStream != null) {
					outStream.flush();
				}
			} finally {
				if (outStream != null) {
					outStream.close();
				}
			}
			// For a line ending in ATT_DATA followed by lines abc, def and "}, the file holds
			// abcdef and the result is the line, then the file path, then "}; recursing catches
			// any further attachment in that result.
			attFile = oraginalMegs + attFile + s;
			oraginalMegs = getAttachmentContent(attFile, reader);
		}
		return oraginalMegs;
	}

	public FileOutputStream saveAttachmentToLocalFolderPath(String filePath) {
		FileOutputStream fout = null;
		// Returns null, after logging, when the file cannot be created.
		try {
			fout = new FileOutputStream(new File(filePath));
		} catch (FileNotFoundException e) {
			TorrevexLog.i(e.getMessage());
		}
		return fout;
	}

	private String getTempFilePath() {
		// Named by the current time in milliseconds with a .txt suffix, in the folder Helper gives
		// for "attachment".
		return Helper.getCashewnutFolderPath("attachment") + System.currentTimeMillis() + ".txt";
	}
}
