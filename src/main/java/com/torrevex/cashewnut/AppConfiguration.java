/*
 * Holds app-wide settings as static fields: service endpoints, colours, numeric product codes and
 * the per-product database, folder, partner and product identifiers. The static block fills the
 * last four from APPLICATION_TYPE once, when the class is first initialised. The fields are public
 * and not final, so other code can overwrite them later, but the derived ones are not recomputed
 * if APPLICATION_TYPE changes afterwards.
 */
package com.torrevex.cashewnut;

public class AppConfiguration {
	public static final long MIN_REQ_MEMORY = 20;
	/**
	 * Matches one or more letters or digits, an optional single dot or underscore, then one or
	 * more letters or digits. So "john.doe" and "ab" match, but "a", "a..b" and ".ab" do not.
	 */
	public static final String ID_PATTERN = "^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$";
	public static String AMQPMSGAPI = "amqpmsg.chat.example";
	public static String AMQPREQAPI = "amqpreq.chat.example";
	public static String AMQPRESPAPI = "amqpresp.chat.example";
	public static String UPLOADDOWNLOADAPI = "https://api-chat.example";
	public static String UPLOADDOWNLOADAPI_OLD = "http://attach.chat.example";
	public static String PROFILEPICS = "ProfilePics";
	public static String STHITHIAPI = "https://api-status.example";
	public static String STHITHI_URL = "https://api-status.example/status/version";
	public static String VERSION_URL = "https://api-chat.example/version.php";
	public static String AMQP_RESP_URL = "http://amqpreq.chat.example:15672/";
	public static String MESSAGES_STATATICS_URL = "https://api-chat.example/getMessageStats.php";

	public static String PAYMENT_URL = "http://www.vendor.example/pricing/";

	public static int DEFAULTPORT = 80;
	public static int ACTIONMODE_SELECTIONCOLOR = -1714372430;
	public static int ATTCHMENT_COLOR = -16776961;

	/**
	 * Product codes compared against APPLICATION_TYPE in the static block; SAFECOM_MESSENGER and
	 * AQUA have no branch there, so those types keep the initial values of the four derived
	 * fields.
	 */
	public static int CASHEW = 1;
	public static int SAFECOM_MESSENGER = 2;
	public static int AQUA = 3;
	public static int AQUA_LAW = 9;
	public static int AQUA_LIFE = 10;
	public static int AQUA_HEALTH = 11;
	public static int WEAVE_HEALTH = 12;
	public static int VALANTIC = 13;

	/**
	 * Declared above the static block, so it is already set when the block runs.
	 */
	public static int APPLICATION_TYPE = CASHEW;

	public static String DATABASE_NAME = "";
	public static String FOLDER_NAME = "";

	public static String PRODUCT_ID = "";
	public static String PARTNERID = "";

	public static boolean GROUP_TYPE6 = true;

	static {
		// With APPLICATION_TYPE equal to CASHEW, only this branch runs, giving "CashewnutDB",
		// "cashewnut_DB", partner "1" and product "3". VALANTIC sets the same partner and product
		// ids.
		if (AppConfiguration.APPLICATION_TYPE == AppConfiguration.CASHEW) {
			DATABASE_NAME = "CashewnutDB";
			FOLDER_NAME = "cashewnut_DB";
			PARTNERID = "1";
			PRODUCT_ID = "3";
		} else if (AppConfiguration.APPLICATION_TYPE == AppConfiguration.AQUA_LAW) {
			DATABASE_NAME = "AQUA_LAW_DB";
			FOLDER_NAME = "AQUA_LAW";
			PARTNERID = "9";
			PRODUCT_ID = "4";
		} else if (AppConfiguration.APPLICATION_TYPE == AppConfiguration.AQUA_LIFE) {
			DATABASE_NAME = "AQUA_LIFE_DB";
			FOLDER_NAME = "AQUA_LIFE";
			PARTNERID = "10";
			PRODUCT_ID = "5";
		} else if (AppConfiguration.APPLICATION_TYPE == AppConfiguration.AQUA_HEALTH) {
			DATABASE_NAME = "AQUA_HEALTH_DB";
			FOLDER_NAME = "AQUA_HEALTH";
			PARTNERID = "11";
			PRODUCT_ID = "6";
		} else if (AppConfiguration.APPLICATION_TYPE == AppConfiguration.WEAVE_HEALTH) {
			DATABASE_NAME = "WEAVE_HEALTH_DB";
			FOLDER_NAME = "WEAVE_HEALTH";
			PARTNERID = "12";
			PRODUCT_ID = "7";
		} else if (AppConfiguration.APPLICATION_TYPE == AppConfiguration.VALANTIC) {
			DATABASE_NAME = "VALANTIC_DB";
			FOLDER_NAME = "VALANTIC";
			PARTNERID = "1";
			PRODUCT_ID = "3";
		}
	}
}
