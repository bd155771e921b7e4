/*
 * Static finish flag and queue shared by ClientReader and ClientWriter.
 */
package com.torrevex.cashewnut.connection;

import java.util.Vector;

class SenderClient {
	protected static boolean finish;
	protected static Vector<ServerData> vector = new Vector<ServerData>();
}
