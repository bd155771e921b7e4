/*
 * Holds one country as a code, a name and an abbreviation, all fixed at construction.
 */
package com.torrevex.cashewnut.search;

public class CountryModal {
	private String code;
	private String name;
	private String abbr;

	public CountryModal(String code, String name, String abbr) {
		this.code = code;
		this.name = name;
		this.abbr = abbr;
	}

	public String getCode() {
		return code;
	}
	public String getName() {
		return name;
	}
	public String getAbbr() {
		return abbr;
	}
}
