/*
 * Declares one GET operation: a URL plus name-value parameters in, a String out.
 */
package com.torrevex.cashewnut.sthithi.connection;

import org.apache.http.NameValuePair;

import java.util.List;

public interface DataConnection {
	public String sendGetRequest(String url, List<? extends NameValuePair> params);
}
