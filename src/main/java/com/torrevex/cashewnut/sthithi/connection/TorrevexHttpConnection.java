/*
 * Sends form-urlencoded requests over HttpURLConnection and returns the reply body as a UTF-8
 * string. sendPost and sendPnsRequest post the encoded pairs as the request body, while
 * sendGetRequest appends them after "?" and sends no body. All three go through request. It adds a
 * Basic Authorization header built from the stored profile when that profile has an id and a
 * password. It reads the input stream for codes below 400 and the error stream otherwise. It
 * returns null only when an IOException is thrown.
 */
package com.torrevex.cashewnut.sthithi.connection;

import android.util.Base64;

import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Plain HTTP(S) client of the account/status and chat APIs. Parameters travel form-urlencoded; the
 * reply body is returned as text whatever the HTTP status, and null when the server cannot be
 * reached. The stored profile, when there is one, goes along as Basic authorization.
 */
public class TorrevexHttpConnection implements DataConnection {
	private static final String TAG = TorrevexHttpConnection.class.getSimpleName() + " ";

	public String sendPost(String url, List<? extends NameValuePair> params) {
		return request("POST", url, params);
	}

	@Override
	public String sendGetRequest(String url, List<? extends NameValuePair> params) {
		String query = encode(params);
		// With no pairs, or a null list, encode gives "", so the url is used unchanged instead of
		// ending in "?".
		return request("GET", query.length() > 0 ? url + "?" + query : url, null);
	}

	/** Registers the push token with the chat API. */
	public String sendPnsRequest(String url, ArrayList<NameValuePair> params) {
		return request("POST", url, params);
	}

	/**
	 * Joins name=value pairs with "&", URL-encoding each side as UTF-8 and sending a null value as
	 * empty; for example [(a,"x y"),(b,null)] gives "a=x+y&b=". A null list gives "". If encoding
	 * throws, the pairs done so far are returned.
	 */
	private String encode(List<? extends NameValuePair> params) {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			try {
				for (NameValuePair pair : params) {
					if (query.length() > 0)
						query.append("&");
					query.append(URLEncoder.encode(pair.getName(), "UTF-8"));
					query.append("=");
					query.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
				}
			} catch (IOException e) {
				TorrevexLog.i(TAG + e.getMessage());
			}
		}
		return query.toString();
	}

	private String request(String method, String urlString, List<? extends NameValuePair> params) {
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		String body = null;
		try {
			connection = (HttpURLConnection) new URL(urlString).openConnection();
			connection.setRequestMethod(method);
			// Waits at most 15 s to connect and 30 s between reads; a timeout surfaces as an
			// IOException, so the result is null.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			String authorization = getAuthorization();
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			if (params != null) {
				// Fixed-length mode sends Content-Length from this byte count, so the length must
				// be that of the UTF-8 bytes, not the string's character count.
				byte[] bytes = encode(params).getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream outputStream = connection.getOutputStream();
				outputStream.write(bytes);
				outputStream.close();
			}
			int responseCode = connection.getResponseCode();
			// Codes of 400 and above carry their body on the error stream, and getInputStream
			// throws for them. The error stream can be null, which leaves the buffer empty and
			// gives "" as the result.
			inputStream = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			if (inputStream != null) {
				byte[] chunk = new byte[4096];
				int read;
				while ((read = inputStream.read(chunk)) != -1) {
					buffer.write(chunk, 0, read);
				}
			}
			body = new String(buffer.toByteArray(), "UTF-8");
		} catch (IOException e) {
			TorrevexLog.i(TAG + e.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignored) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return body;
	}

	private String getAuthorization() {
		try {
			TorrevexDataModel profile = ProfileStore.getInstance().getTorrevexData();
			if (profile != null && profile.getTorrevexId() != null && profile.getPassword() != null
					&& !profile.getTorrevexId().trim().equals("")) {
				String credentials = profile.getTorrevexId() + ":" + profile.getPassword();
				// NO_WRAP keeps the Base64 text on one line, since a line break would end the
				// header value.
				return "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP);
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return null;
	}
}
