// Stand-in back-end (replacement for the app's servers): the account/status REST API (/user/...).
package backend;

import backend.Backend.Req;
import backend.Backend.Resp;
import backend.Store.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;

import static backend.Backend.obj;

class Accounts {
	static final String ID_PATTERN = "^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$";
	private final Backend b;
	private final Store s;
	private final SecureRandom random = new SecureRandom();

	Accounts(Backend b) {
		this.b = b;
		this.s = b.store;
	}

	Resp handle(Req q) throws Exception {
		String rest = q.path.substring("/user/".length());
		int i = rest.indexOf('/');
		if (i < 0) return new Resp(404, "text/plain", new byte[0]);
		String email = rest.substring(0, i).trim().toLowerCase();
		String op = rest.substring(i + 1).replaceAll("/+$", "");
		synchronized (s) {
			JsonObject r = op.equals("register") ? register(email, q) : dispatch(email, op, q);
			return r == null ? new Resp(404, "text/plain", new byte[0]) : Resp.json(r);
		}
	}

	private JsonObject dispatch(String email, String op, Req q) throws Exception {
		User u = s.users.get(email);
		if (op.equals("account/recovery")) return q.method.equals("GET") ? recoveryMail(u) : recoveryKey(u, q.p("key"));
		if (op.equals("password/change")) return changePassword(u, q);
		if (u == null) return obj("status", 10202, "comments", "unknown user");
		if (u.disabled) return obj("status", 10003, "comments", "account disabled");
		if (!u.password.equals(q.params.get("password"))) return obj("status", 10203, "comments", "wrong password");
		String[] parts = op.split("/");
		if (parts.length == 4 && parts[0].equals("otheruser") && parts[3].equals("getprofile")) return profile(parts[2]);
		if (parts.length == 3 && parts[0].equals("bill") && parts[2].equals("purchase")) return purchase(u, parts[1], q);
		Device dev = u.device(q.p("device_id"));
		if (dev != null && dev.wiped && (op.equals("accounts") || op.equals("subscription"))) {
			u.devices.remove(dev);
			return obj("status", 20004, "comments", "remote wipe applied");
		}
		switch (op) {
			case "authenticate":
				return obj("status", 0, "username", u.username, "email", u.email, "mobile", u.mobile,
						"country_code", u.countryCode, "country", u.country);
			case "device/add":
				return addDevice(u, dev, q);
			case "accounts": {
				JsonArray mine = new JsonArray(), other = new JsonArray();
				for (String cid : u.cashewIds)
					((dev != null && dev.cashewIds.contains(cid)) ? mine : other).add(obj("username", cid));
				return obj("status", 0, "device_accounts", mine, "other_accounts", other);
			}
			case "cashewid/add":
				return addCashewId(u, dev, q.p("cashew_id").toLowerCase());
			case "devices": {
				JsonArray a = new JsonArray();
				for (Device d : u.devices)
					a.add(obj("id", d.id, "name", d.name, "operating_system", d.os, "device_id", d.deviceId));
				return obj("status", 0, "devices", a);
			}
			case "device/deactivate": {
				List<String> ids = Arrays.asList(q.p("id").split("\\s*,\\s*"));
				u.devices.removeIf(d -> ids.contains(d.id));
				return obj("status", 0);
			}
			case "device/wipe":
				if (dev == null) return obj("status", 20001, "comments", "unknown device");
				dev.wiped = true;
				return obj("status", 0);
			case "device/activate":
				if (dev == null && q.p("device_id").isEmpty()) return obj("status", 20001, "comments", "unknown device");
				if (dev == null) addDevice(u, null, q); // a deactivated device signs in again
				dev = u.device(q.p("device_id"));
				for (Device d : u.devices) d.active = d == dev;
				return obj("status", 0);
			case "profile/name":
				if (q.p("username").isEmpty()) return obj("status", 1);
				u.username = q.p("username");
				return obj("status", 0);
			case "profile/phone":
				if (digits(q.p("mobile")).length() < 7) return obj("status", 10104, "comments", "invalid phone");
				u.mobile = q.p("mobile");
				u.countryCode = q.p("country_code");
				u.country = q.p("country");
				return obj("status", 0);
			case "contacts": {
				JsonArray a = new JsonArray();
				for (JsonElement e : JsonParser.parseString(q.p("cashew_ids").isEmpty() ? "[]" : q.p("cashew_ids")).getAsJsonArray()) {
					User o = s.userOfCashewId(e.getAsString());
					if (o != null) a.add(obj("cashew_id", e.getAsString().toLowerCase(), "name", o.username, "phone", o.mobile, "email", o.email));
				}
				return obj("status", 0, "contacts", a);
			}
			case "contacts/match":
				return match(JsonParser.parseString(q.p("query").isEmpty() ? "{}" : q.p("query")).getAsJsonObject());
			case "subscription":
				return subscription(u, dev, q.p("cashew_id"), q.p("device_id"));
			case "bill/new":
				return newBill(u, q);
		}
		return null;
	}

	private JsonObject register(String email, Req q) {
		if (s.users.containsKey(email)) return obj("status", 10102, "comments", "e-mail already registered");
		if (!email.matches("^[^@\\s/]+@[^@\\s/]+\\.[^@\\s/]+$") || digits(q.p("mobile")).length() < 7 || q.p("password").isEmpty())
			return obj("status", 10104, "comments", "invalid e-mail or phone");
		User u = new User();
		u.email = email;
		u.username = q.p("username");
		u.password = q.p("password");
		u.mobile = q.p("mobile");
		u.country = q.p("country");
		s.users.put(email, u);
		return obj("status", 0);
	}

	private JsonObject addDevice(User u, Device dev, Req q) {
		if (q.p("device_id").isEmpty()) return obj("status", 1, "comments", "device_id missing");
		if (dev == null) {
			dev = new Device();
			dev.id = String.valueOf(s.next());
			dev.deviceId = q.p("device_id");
			boolean anyActive = false;
			for (Device d : u.devices) anyActive |= d.active;
			dev.active = !anyActive;
			u.devices.add(dev);
		}
		dev.wiped = false;
		if (!q.p("name").isEmpty()) dev.name = q.p("name");
		if (!q.p("os").isEmpty()) dev.os = q.p("os");
		if (dev.name == null) dev.name = dev.deviceId;
		if (dev.os == null) dev.os = "";
		return obj("status", 0, "id", dev.id);
	}

	private JsonObject addCashewId(User u, Device dev, String cid) {
		if (cid.length() < 5 || cid.length() > 25 || !cid.matches(ID_PATTERN)) return obj("status", 10302, "comments", "invalid cashew id");
		String owner = s.cashewIds.get(cid);
		if (owner != null && !owner.equals(u.email)) return obj("status", 10301, "comments", "cashew id already exists");
		s.cashewIds.put(cid, u.email);
		u.cashewIds.add(cid);
		if (dev != null) {
			dev.cashewIds.add(cid);
			b.chat.deviceQueue(cid, dev.deviceId);
		}
		return obj("status", 0);
	}

	private JsonObject profile(String cid) {
		User o = s.userOfCashewId(cid);
		if (o == null) return obj("status", 30002, "comments", "cashew id does not exist");
		return obj("status", 0, "cashew_id", cid.toLowerCase(), "name", o.username, "phone", o.mobile, "email", o.email);
	}

	private JsonObject match(JsonObject query) {
		JsonObject phone = new JsonObject(), mail = new JsonObject();
		if (query.has("phone")) for (JsonElement e : query.getAsJsonArray("phone")) {
			String q = digits(e.getAsString()).replaceFirst("^0+", "");
			JsonObject hits = new JsonObject();
			if (q.length() >= 7) for (User u : s.users.values()) {
				String m = digits(u.mobile).replaceFirst("^0+", "");
				if (m.length() >= 7 && (m.endsWith(q) || q.endsWith(m))) for (String cid : u.cashewIds) hits.addProperty(cid, u.username);
			}
			if (hits.size() > 0) phone.add(e.getAsString(), hits);
		}
		if (query.has("email")) for (JsonElement e : query.getAsJsonArray("email")) {
			User u = s.users.get(e.getAsString().trim().toLowerCase());
			if (u == null || u.cashewIds.isEmpty()) continue;
			JsonObject hits = new JsonObject();
			for (String cid : u.cashewIds) hits.addProperty(cid, u.username);
			mail.add(e.getAsString(), hits);
		}
		return obj("status", 0, "contacts", obj("phone", phone, "email", mail));
	}

	private JsonObject subscription(User u, Device dev, String cid, String deviceId) {
		if (!cid.isEmpty() && !u.cashewIds.contains(cid.toLowerCase()))
			return obj("status", 50209, "comments", "this cashew id does not belong to the account");
		if (dev == null ? !deviceId.isEmpty() : !dev.active) {
			String name = "";
			for (Device d : u.devices) if (d.active) name = d.name;
			return obj("status", 20003, "comments", name);
		}
		Subscription sub = u.sub;
		if (sub == null || !sub.active())
			return obj("status", 0, "comments", "no active subscription", "subscription_id", sub == null ? "" : sub.id,
					"subscription_type", sub == null ? "" : sub.type, "subscription_status", "Inactive",
					"start_date", sub == null ? "" : Backend.day(sub.start), "end_date", sub == null ? "" : Backend.day(sub.end),
					"audio_video_feature", "0");
		return obj("status", 0, "comments", "", "subscription_id", sub.id, "subscription_type", sub.type,
				"subscription_status", sub.status, "start_date", Backend.day(sub.start), "end_date", Backend.day(sub.end),
				"audio_video_feature", sub.audioVideo);
	}

	private JsonObject newBill(User u, Req q) {
		if (u.sub != null && u.sub.active()) return obj("status", 40208, "comments", "subscription already active");
		String[] p = s.products.get(q.p("product_id"));
		if (p == null) return obj("status", 1, "comments", "unknown product");
		Bill bill = new Bill();
		bill.id = "B" + s.next();
		bill.email = u.email;
		bill.cashewId = q.p("cashew_id");
		bill.productId = q.p("product_id");
		s.bills.put(bill.id, bill);
		return obj("status", 0, "bill_id", bill.id, "google_product_id", p[0], "subscription_period", p[1], "price", p[2]);
	}

	private JsonObject purchase(User u, String billId, Req q) {
		Bill bill = s.bills.get(billId);
		if (bill == null || !bill.email.equals(u.email)) return obj("status", 1, "comments", "unknown bill");
		bill.purchase = q.p("purchase");
		bill.signature = q.p("signature");
		return obj("status", 40209, "comments", "purchase could not be verified");
	}

	private JsonObject recoveryMail(User u) throws Exception {
		if (u == null) return obj("status", 10002, "comments", "invalid e-mail");
		if (u.disabled) return obj("status", 10003, "comments", "account disabled");
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < 8; i++) key.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
		u.recoveryKey = key.toString();
		u.recoveryExpiry = System.currentTimeMillis() + 30 * 60000L;
		String link = "https://api-status.example/reset?username=" + u.email + "&key=" + key;
		String mail = "To: " + u.email + "\nSubject: Password recovery\n\nYour recovery key is " + key
				+ " (valid for 30 minutes).\nOpen this link on your phone to reset the password:\n" + link + "\n";
		Files.write(new File(b.dataDir, "outbox/" + u.email + "-" + System.currentTimeMillis() + ".eml").toPath(),
				mail.getBytes(StandardCharsets.UTF_8));
		return obj("status", 0);
	}

	private JsonObject recoveryKey(User u, String key) {
		if (u == null) return obj("status", 10002, "comments", "invalid e-mail");
		if (u.disabled) return obj("status", 10003, "comments", "account disabled");
		if (key.isEmpty()) return obj("status", 1, "comments", "key missing");
		if (u.recoveryKey == null || !u.recoveryKey.equalsIgnoreCase(key)) return obj("status", 10402, "comments", "invalid key");
		if (u.recoveryExpiry < System.currentTimeMillis()) return obj("status", 10403, "comments", "key expired");
		u.recoveryKey = null;
		u.resetPermitUntil = System.currentTimeMillis() + 15 * 60000L;
		return obj("status", 0);
	}

	private JsonObject changePassword(User u, Req q) {
		if (u == null) return obj("status", 10002, "comments", "invalid e-mail");
		if (u.disabled) return obj("status", 10003, "comments", "account disabled");
		if (q.p("password").isEmpty()) return obj("status", 1, "comments", "password missing");
		boolean basic = false;
		if (q.authorization != null && q.authorization.startsWith("Basic ")) {
			String up = new String(Base64.getDecoder().decode(q.authorization.substring(6).trim()), StandardCharsets.UTF_8);
			basic = up.equalsIgnoreCase(u.email + ":" + u.password) && up.endsWith(":" + u.password);
		}
		if (!basic && u.resetPermitUntil < System.currentTimeMillis()) return obj("status", 10203, "comments", "not authorised");
		u.resetPermitUntil = 0;
		u.password = q.p("password");
		return obj("status", 0);
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("\\D", "");
	}
}
