package com.torrevex.cashewnut.util;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

public class ThreadIdGenerator {

	/**
	 * The conversation id of these participants, whatever their order and whoever is first: hex MD5
	 * of the sorted ids, so it never contains "GRP" (group threads use the group id).
	 */
	public static String getThreadId(String id, Vector<String> otherIds) {
		TreeSet<String> ids = new TreeSet<String>();
		ids.add(id == null ? "" : id.trim().toLowerCase(Locale.ROOT));
		if (otherIds != null) {
			for (String other : otherIds) {
				ids.add(other == null ? "" : other.trim().toLowerCase(Locale.ROOT));
			}
		}
		StringBuilder joined = new StringBuilder();
		for (String each : ids) {
			joined.append(each).append('\n');
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(joined.toString().getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
