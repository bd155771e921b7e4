package com.torrevex.cashewnut.database.helper;

import com.torrevex.cashewnut.AppConfiguration;

/**
 * Names the one database file every mapper opens.
 */
public class DatabaseHandler {
	public static final String DATABASE_NAME = AppConfiguration.DATABASE_NAME;
}
