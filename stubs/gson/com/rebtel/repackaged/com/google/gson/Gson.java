// Stand-in for the Gson copy bundled in the Sinch SDK (not served): hands on to com.google.gson.Gson.
package com.rebtel.repackaged.com.google.gson;

public class Gson {
	private final com.google.gson.Gson gson = new com.google.gson.Gson();

	public String toJson(Object src) {
		return gson.toJson(src);
	}

	public <T> T fromJson(String json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}
}
