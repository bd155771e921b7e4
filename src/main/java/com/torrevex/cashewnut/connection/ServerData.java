package com.torrevex.cashewnut.connection;

/**
 * One item queued for a socket: its text, its type ("auth_data", "auth_command", "command",
 * "data" or "file", whose local path is url) and its send status (0 new, 1 written, 2 answered).
 */
public class ServerData {
	private final String data;
	private final String type;
	private final String url;
	private volatile int sendStatus;

	public ServerData(String data, String type) {
		this(data, type, null);
	}

	public ServerData(String data, String type, String url) {
		this.data = data;
		this.type = type;
		this.url = url;
	}

	public String getData() {
		return data;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public int getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(int sendStatus) {
		this.sendStatus = sendStatus;
	}
}
