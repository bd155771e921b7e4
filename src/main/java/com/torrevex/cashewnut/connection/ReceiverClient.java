package com.torrevex.cashewnut.connection;

import java.util.Vector;

class ReceiverClient {

	protected static boolean finish;
	protected static Vector<ServerData> vector = new Vector<ServerData>();
	/*
	 * @lineStatus is enabled only when th beginning of a json object begins
	 */
	protected static boolean lineStatus = false;
}
