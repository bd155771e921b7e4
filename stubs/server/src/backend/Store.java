// Stand-in back-end (replacement for the app's servers): the in-memory store of one run.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.math.BigInteger;
import java.util.*;

public class Store {
	public final Map<String, User> users = new LinkedHashMap<>();          // lower-case e-mail -> user
	public final Map<String, String> cashewIds = new LinkedHashMap<>();    // cashew id -> e-mail
	public final Map<String, Request> requests = new LinkedHashMap<>();    // contact requests by id
	public final Map<String, Group> groups = new LinkedHashMap<>();
	public final Map<Integer, Msg> messages = new LinkedHashMap<>();
	public final Map<String, Att> attachments = new LinkedHashMap<>();
	public final List<StatusEvent> statusEvents = new ArrayList<>();
	public final Map<String, Bill> bills = new LinkedHashMap<>();
	public final Map<String, EthAccount> ethAccounts = new LinkedHashMap<>(); // id -> account
	public final Map<String, BigInteger> ledger = new LinkedHashMap<>();      // address (no 0x, lower case) -> wei
	public final Map<String, Doc> docs = new LinkedHashMap<>();
	public final Map<String, Set<String>> deviceQueues = new LinkedHashMap<>(); // cashew id -> device ids
	/** Products sold by bill/new, by the app's PRODUCT_ID: google product id, period in months, price. */
	public final Map<String, String[]> products = new HashMap<>();
	public final Map<String, String> published = new HashMap<>();         // app store: app id -> published version
	private int seq;

	public Store() {
		products.put("3", new String[] {"cashew_subscription_yearly", "12", "11.99"});
	}

	public synchronized int next() {
		return ++seq;
	}

	public User userOfCashewId(String cid) {
		String e = cid == null ? null : cashewIds.get(cid.toLowerCase());
		return e == null ? null : users.get(e);
	}

	public static class User {
		public String email, username, password, mobile, countryCode = "", country;
		public boolean disabled;
		public final List<Device> devices = new ArrayList<>();
		public final Set<String> cashewIds = new LinkedHashSet<>();
		public Subscription sub;
		public String recoveryKey;
		public long recoveryExpiry, resetPermitUntil;

		public Device device(String deviceId) {
			for (Device d : devices) if (d.deviceId.equals(deviceId)) return d;
			return null;
		}
	}

	public static class Device {
		public String id, deviceId, name, os, pushToken;
		public boolean active, wiped;
		public final Set<String> cashewIds = new LinkedHashSet<>();
	}

	public static class Subscription {
		public String id, type, status, audioVideo;
		public long start, end;

		public Subscription(String id, String type, String status, long start, long end, String audioVideo) {
			this.id = id; this.type = type; this.status = status; this.start = start; this.end = end; this.audioVideo = audioVideo;
		}

		public boolean active() {
			return "Active".equals(status) && end > System.currentTimeMillis();
		}
	}

	public static class Bill {
		public String id, email, cashewId, productId, purchase, signature;
	}

	public static class Request {
		public String id, from, to, comments, email, phone;
		public int type, status;
		public long created, updated;
	}

	public static class Group {
		public String id, name, owner;
		public final LinkedHashMap<String, String> members = new LinkedHashMap<>(); // cid -> "1|2|3"
		public final List<String> admins = new ArrayList<>();
		public JsonArray feature = new JsonArray();
		public long created, updated;
		public final List<GroupEvent> events = new ArrayList<>();
	}

	public static class GroupEvent {
		public JsonObject json;
		public long time;
		public final Set<String> audience = new HashSet<>();
	}

	public static class Msg {
		public int id;
		public String clientId, from, groupId, body, type;
		public JsonObject header;
		public final List<String> to = new ArrayList<>();
		public int parts;
		public long created, updated;
		public boolean delivered, deletedSent;
		public final Set<String> deletedInbox = new HashSet<>(), read = new HashSet<>(), acked = new HashSet<>();
		public final List<Att> atts = new ArrayList<>();
	}

	public static class Att {
		public String id, name, type, padding;
		public int msgId, index;
		public File file;
		public long size;
	}

	public static class StatusEvent {
		public int msgId;
		public String from, to, flag;
		public long time;
	}

	public static class EthAccount {
		public String id, name, publicKey, cashewId, password, keyfile;
	}

	public static class Doc {
		public String id, filename, address;
		public final Map<String, Long> signers = new LinkedHashMap<>(); // signer address -> when its transaction is mined

		/** Signatures whose transaction is mined by now. */
		public int mined() {
			long now = System.currentTimeMillis();
			int n = 0;
			for (long t : signers.values()) if (t <= now) n++;
			return n;
		}
	}
}
