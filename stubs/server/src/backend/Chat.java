// Stand-in back-end (replacement for the app's servers): the chat back-end (requests, contacts, groups, messages,
// sync, attachments, push tokens, statistics). Wire formats: ../../PROTOCOL.md.
package backend;

import backend.Backend.Req;
import backend.Backend.Resp;
import backend.Store.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import static backend.Backend.*;

class Chat {
	static final String T_CONTACT = "contact_header", T_MESSAGE = "cashew_message", T_STATUS = "cashew_status",
			T_GROUP_EVENT = "cashew_group_message_type6", T_GROUP_CONFIG = "group_config_type6";
	private static final String[] PRESENCE = {"", "available", "busy", "unavailable"};

	private final Backend b;
	private final Store s;
	final Wire wire;

	Chat(Backend b) {
		this.b = b;
		this.s = b.store;
		this.wire = new Wire(this);
	}

	void start() throws Exception {
		wire.start();
	}

	void stop() {
		wire.stop();
	}

	static class Ctx {
		User user;
		String cid, device = "";
	}

	Wire.Target deviceQueue(String cid, String deviceId) {
		synchronized (s) {
			s.deviceQueues.computeIfAbsent(cid, k -> new LinkedHashSet<>()).add(deviceId);
		}
		return wire.deviceQueue(cid, deviceId);
	}

	/** Key "B64(email):B64(password):B64(cashewId)[:B64(deviceId)]"; null unless it names a user's own cashew id. */
	Ctx auth(String key) {
		String[] p = key == null ? new String[0] : key.trim().split(":");
		if (p.length < 3 || p.length > 4) return null;
		try {
			String[] v = new String[p.length];
			for (int i = 0; i < p.length; i++) v[i] = new String(Base64.getMimeDecoder().decode(p[i]), StandardCharsets.UTF_8);
			synchronized (s) {
				User u = s.users.get(v[0].trim().toLowerCase());
				String cid = v[2].trim().toLowerCase();
				if (u == null || u.disabled || !u.password.equals(v[1]) || !u.cashewIds.contains(cid)) return null;
				Ctx c = new Ctx();
				c.user = u;
				c.cid = cid;
				if (p.length == 4) c.device = v[3];
				return c;
			}
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The chat API's auth_key: the key above or Base64(email+password+cashewId+deviceId). */
	private Ctx authChat(String key) {
		Ctx c = auth(key);
		if (c != null || key.isEmpty()) return c;
		String plain;
		try {
			plain = new String(Base64.getMimeDecoder().decode(key), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		synchronized (s) {
			for (User u : s.users.values())
				for (String cid : u.cashewIds)
					for (Device d : u.devices)
						if (plain.equals(u.email + u.password + cid + d.deviceId)) {
							c = new Ctx();
							c.user = u;
							c.cid = cid;
							c.device = d.deviceId;
							return c;
						}
		}
		return null;
	}

	/** An AMQP request: authenticates, then answers to replyTo or the sender's device queue. */
	void request(String key, String token, JsonObject req, Wire.Target replyTo) {
		Ctx c = auth(key);
		if (c == null) {
			if (replyTo != null) replyTo.send(token, "reply", obj("status", 10203, "token", token, "msg_id", "-1"));
			return;
		}
		Wire.Target t = replyTo;
		if (!c.device.isEmpty()) {
			Wire.Target q = deviceQueue(c.cid, c.device);
			if (t == null) t = q;
		}
		if (t != null) handle(c, token, req, t);
	}

	void handle(Ctx c, String token, JsonObject req, Wire.Target t) {
		JsonObject r;
		synchronized (s) {
			try {
				r = dispatch(c, req, t);
			} catch (RuntimeException e) {
				r = obj("status", 1, "error", String.valueOf(e.getMessage()));
			}
		}
		if (!r.has("status")) r.addProperty("status", 0);
		r.addProperty("token", token);
		if (r.get("status").getAsInt() != 0 && !r.has("msg_id")) r.addProperty("msg_id", "-1");
		t.send(token, "reply", r);
	}

	private JsonObject dispatch(Ctx c, JsonObject req, Wire.Target t) {
		JsonElement data = req.get("data");
		JsonObject d = data == null || data.isJsonNull() ? new JsonObject()
				: data.isJsonObject() ? data.getAsJsonObject() : JsonParser.parseString(data.getAsString()).getAsJsonObject();
		switch (str(req, "cmd")) {
			case "2": return contactRequest(c, d.getAsJsonObject("header"), t);
			case "4": return contactFlag(c, d, t);
			case "1":
			case "15": return message(c, d);
			case "3": return group(c, d, t);
			case "5": return flags(c, d);
			case "6": return sync(c, d, t);
		}
		return obj("status", 1, "error", "unknown cmd");
	}

	/** Sends a push to every device of cid except the target with key `except`. */
	private void push(String cid, String token, JsonObject payload, long time, String except) {
		JsonObject p = payload.deepCopy();
		p.addProperty("status", 0);
		p.addProperty("token", token);
		p.addProperty("last_sync_time", fmt(time));
		for (Wire.Target t : wire.targets(cid, s.deviceQueues.get(cid)))
			if (!t.key.equals(except)) t.send(token, "push", p);
	}

	// ---- contact requests ----

	private JsonObject contactRequest(Ctx c, JsonObject h, Wire.Target t) {
		if (h == null || !str(h, "from").equalsIgnoreCase(c.cid)) return obj("status", 1, "error", "from is not the sender");
		JsonArray to = h.getAsJsonArray("to");
		String dest = to == null || to.size() == 0 ? "" : to.get(0).getAsString().toLowerCase();
		if (s.userOfCashewId(dest) == null) return obj("status", 30002, "error", "cashew id does not exist");
		Request r = null;
		for (Request o : s.requests.values()) if (o.from.equals(c.cid) && o.to.equals(dest) && o.status == 0) r = o;
		if (r == null) {
			r = new Request();
			r.id = String.valueOf(s.next());
			r.from = c.cid;
			r.to = dest;
			r.type = num(h, "type", 0);
			r.comments = str(h, "comments");
			JsonObject cp = h.has("client_params") && h.get("client_params").isJsonObject() ? h.getAsJsonObject("client_params") : null;
			r.email = str(cp, "email");
			r.phone = str(cp, "phone_number");
			r.created = System.currentTimeMillis();
			s.requests.put(r.id, r);
		}
		r.updated = System.currentTimeMillis();
		push(dest, T_CONTACT, contactHeader(r), r.updated, null);
		push(c.cid, T_CONTACT, contactHeader(r), r.updated, t.key);
		return obj("msg_id", r.id, "message_id", r.id);
	}

	private JsonObject contactFlag(Ctx c, JsonObject d, Wire.Target t) {
		Request r = s.requests.get(str(d, "id"));
		int st = num(d, "status", -1);
		if (r == null || !r.to.equals(c.cid) || (st != 1 && st != 2)) return obj("status", 1, "error", "no such request for you");
		r.status = st;
		r.updated = System.currentTimeMillis();
		push(r.from, T_CONTACT, contactHeader(r), r.updated, null);
		push(r.to, T_CONTACT, contactHeader(r), r.updated, t.key);
		JsonObject res = new JsonObject();
		res.addProperty(r.id, st);
		return obj("data", res, "msg_id", r.id);
	}

	private JsonObject contactHeader(Request r) {
		JsonObject cp = new JsonObject();
		if (!r.email.isEmpty()) cp.addProperty("email", r.email);
		if (!r.phone.isEmpty()) cp.addProperty("phone_number", r.phone);
		JsonArray to = new JsonArray();
		to.add(r.to);
		return obj("header", obj("", r.id, "id", r.id, "from", r.from, "to", to, "type", String.valueOf(r.type), "folder", "inbox",
				"creation_timestamp", fmt(r.created), "status", r.status, "subject", obj("content", r.comments), "client_params", cp));
	}

	// ---- messages ----

	private JsonObject message(Ctx c, JsonObject d) {
		JsonObject h = d.getAsJsonObject("header");
		if (h == null || !str(h, "from").equalsIgnoreCase(c.cid)) return obj("status", 1, "error", "from is not the sender");
		String clientId = str(h, "client_id");
		if (!clientId.isEmpty()) for (Msg m : s.messages.values())
			if (m.from.equals(c.cid) && clientId.equals(m.clientId))
				return obj("msg_id", String.valueOf(m.id), "message_id", String.valueOf(m.id), "last_update_time", m.updated);
		Msg m = new Msg();
		m.groupId = str(h, "group_id");
		if (!m.groupId.isEmpty()) {
			Group g = s.groups.get(m.groupId);
			if (g == null || !g.members.containsKey(c.cid)) return obj("status", 1, "error", "not a member of the group");
			for (String x : g.members.keySet()) if (!x.equals(c.cid)) m.to.add(x);
		} else if (h.has("to")) for (JsonElement e : h.getAsJsonArray("to")) {
			String x = e.getAsString().toLowerCase();
			if (s.userOfCashewId(x) == null) return obj("status", 30002, "error", "cashew id does not exist: " + x);
			m.to.add(x);
		}
		if (m.to.isEmpty() && m.groupId.isEmpty()) return obj("status", 1, "error", "no recipient");
		m.id = s.next();
		m.clientId = clientId;
		m.from = c.cid;
		m.header = h;
		m.body = str(d, "body_data");
		m.type = str(h, "type");
		m.parts = Math.max(2, num(h, "parts", 2));
		m.created = m.updated = System.currentTimeMillis();
		s.messages.put(m.id, m);
		if (m.parts <= 2) deliver(m, c.device);
		return obj("msg_id", String.valueOf(m.id), "message_id", String.valueOf(m.id), "last_update_time", m.updated);
	}

	private void deliver(Msg m, String senderDevice) {
		m.delivered = true;
		m.updated = System.currentTimeMillis();
		for (String x : m.to) push(x, T_MESSAGE, messagePush(m), m.updated, Wire.queueName(m.from, senderDevice));
	}

	private JsonObject messagePush(Msg m) {
		JsonObject h = m.header.deepCopy();
		h.addProperty("id", m.id);
		h.addProperty("last_update_time", m.updated);
		JsonArray atts = new JsonArray();
		for (Att a : m.atts)
			atts.add(obj("id", a.id, "index", a.index, "name", a.name, "type", a.type, "padding", a.padding, "size", a.size));
		h.add("attachments", atts);
		return obj("header", h, "body_data", m.body);
	}

	private JsonObject flags(Ctx c, JsonObject d) {
		JsonObject done = new JsonObject();
		JsonArray list = d.has("flags") ? d.getAsJsonArray("flags") : new JsonArray();
		for (JsonElement e : list) {
			JsonObject f = e.getAsJsonObject();
			Msg m = s.messages.get(num(f, "message_id", -1));
			String flag = str(f, "flag");
			if (m == null) continue;
			if (flag.equals("delete")) {
				if (str(f, "box").equals("sentbox") && m.from.equals(c.cid)) m.deletedSent = true;
				else if (m.to.contains(c.cid)) m.deletedInbox.add(c.cid);
				else continue;
			} else if ((flag.equals("read") || flag.equals("ack")) && m.to.contains(c.cid)) {
				if (!(flag.equals("read") ? m.read : m.acked).add(c.cid)) continue;
				StatusEvent ev = new StatusEvent();
				ev.msgId = m.id;
				ev.from = c.cid;
				ev.to = m.from;
				ev.flag = flag;
				ev.time = System.currentTimeMillis();
				s.statusEvents.add(ev);
				push(m.from, T_STATUS, statusPush(ev), ev.time, null);
			} else continue;
			done.addProperty(String.valueOf(m.id), flag);
		}
		return obj("data", done);
	}

	private static JsonObject statusPush(StatusEvent ev) {
		return obj("message_id", ev.msgId, "from", ev.from, "flag", ev.flag, "time", ev.time);
	}

	// ---- groups ----

	private JsonObject group(Ctx c, JsonObject d, Wire.Target t) {
		int op = num(d, "operation", -1);
		long now = System.currentTimeMillis();
		Group g;
		if (op == 0) {
			if (str(d, "group_name").isEmpty()) return obj("status", 1, "error", "group name missing");
			g = new Group();
			g.id = "GRP_" + s.next();
			g.name = str(d, "group_name");
			g.owner = c.cid;
			g.members.put(c.cid, "1");
			for (String x : ids(d, "members")) if (s.userOfCashewId(x) != null) g.members.putIfAbsent(x, "1");
			g.admins.add(c.cid);
			if (d.has("feature") && d.get("feature").isJsonArray()) g.feature = d.getAsJsonArray("feature");
			g.created = now;
			s.groups.put(g.id, g);
			JsonObject ev = event(g, op, c.cid, now);
			JsonElement local = d.has("local_group_id") ? d.get("local_group_id") : new JsonPrimitive("");
			ev.add("local_group_id", local);
			emit(g, ev, g.members.keySet());
			return obj("group_id", g.id, "local_group_id", local, "msg_id", ev.get("msg_id").getAsString());
		}
		g = s.groups.get(str(d, "group_id"));
		if (g == null || !g.members.containsKey(c.cid)) return obj("status", 1, "error", "not a member of the group");
		if (op == 1) {
			t.send(T_GROUP_CONFIG, "push", config(g, c.cid));
			return obj("group_id", g.id);
		}
		boolean admin = g.admins.contains(c.cid) || g.owner.equals(c.cid)
				|| (op == 3 && ids(d, "members").equals(Collections.singletonList(c.cid))); // a member's exit
		if ((op >= 2 && op <= 9 && op != 4 && !admin) || (op == 4 && !g.owner.equals(c.cid)) || op > 11 || op < 0)
			return obj("status", 1, "error", "operation not allowed");
		Set<String> audience = new LinkedHashSet<>(g.members.keySet());
		JsonArray delta = new JsonArray();
		JsonObject ev;
		switch (op) {
			case 2:
				for (String x : ids(d, "members"))
					if (s.userOfCashewId(x) != null && !g.members.containsKey(x)) {
						g.members.put(x, "1");
						delta.add(x);
					}
				if (delta.size() == 0) return obj("status", 1, "error", "nobody to add");
				audience.addAll(g.members.keySet());
				ev = event(g, op, c.cid, now);
				ev.add("members", delta);
				emit(g, ev, audience);
				for (JsonElement x : delta) push(x.getAsString(), T_GROUP_CONFIG, config(g, x.getAsString()), now, null);
				return obj("group_id", g.id, "msg_id", ev.get("msg_id").getAsString());
			case 3:
			case 10:
				for (String x : op == 10 ? Collections.singletonList(c.cid) : ids(d, "members"))
					if (g.members.remove(x) != null) {
						g.admins.remove(x);
						delta.add(x);
					}
				if (delta.size() == 0) return obj("status", 1, "error", "nobody to remove");
				if (!g.members.containsKey(g.owner) && !g.members.isEmpty()) {
					g.owner = g.admins.isEmpty() ? g.members.keySet().iterator().next() : g.admins.get(0);
					if (!g.admins.contains(g.owner)) g.admins.add(g.owner);
				}
				ev = event(g, op, c.cid, now);
				ev.add("members", delta);
				break;
			case 4: {
				String o = str(d, "owner").toLowerCase();
				if (!g.members.containsKey(o)) return obj("status", 1, "error", "new owner is not a member");
				g.owner = o;
				if (!g.admins.contains(o)) g.admins.add(o);
				ev = event(g, op, c.cid, now);
				break;
			}
			case 5:
				if (str(d, "group_name").isEmpty()) return obj("status", 1, "error", "group name missing");
				g.name = str(d, "group_name");
				ev = event(g, op, c.cid, now);
				break;
			case 6:
			case 7:
				for (String x : ids(d, "admins"))
					if (op == 6 ? g.members.containsKey(x) && !g.admins.contains(x) : !x.equals(g.owner) && g.admins.remove(x)) {
						if (op == 6) g.admins.add(x);
						delta.add(x);
					}
				ev = event(g, op, c.cid, now);
				ev.add("admins", delta);
				break;
			case 8:
			case 9:
				g.feature = d.has("feature") && d.get("feature").isJsonArray() ? d.getAsJsonArray("feature") : new JsonArray();
				ev = event(g, op, c.cid, now);
				break;
			default: { // 11: presence of the sender
				String ps = str(d, "member_status");
				int code = Math.max(1, Arrays.asList(PRESENCE).indexOf(ps));
				g.members.put(c.cid, String.valueOf(code));
				ev = event(g, op, c.cid, now);
				JsonArray me = new JsonArray();
				me.add(c.cid);
				ev.add("members", me);
				ev.addProperty("member_status", PRESENCE[code]);
			}
		}
		emit(g, ev, audience);
		return obj("group_id", g.id, "msg_id", ev.get("msg_id").getAsString());
	}

	private static List<String> ids(JsonObject d, String k) {
		List<String> l = new ArrayList<>();
		if (d.has(k) && d.get(k).isJsonArray()) for (JsonElement e : d.getAsJsonArray(k))
			l.add((e.isJsonObject() ? str(e.getAsJsonObject(), "cashew_id") : e.getAsString()).toLowerCase());
		return l;
	}

	private JsonObject event(Group g, int op, String from, long now) {
		g.updated = now;
		JsonObject e = groupJson(g, now, now);
		e.addProperty("operation", op);
		e.addProperty("from", from);
		e.addProperty("msg_id", s.next());
		return e;
	}

	private JsonObject groupJson(Group g, long created, long updated) {
		JsonArray members = new JsonArray(), admins = new JsonArray();
		for (Map.Entry<String, String> m : g.members.entrySet()) members.add(obj("cashew_id", m.getKey(), "status", m.getValue()));
		for (String a : g.admins) admins.add(a);
		return obj("group_id", g.id, "group_name", g.name, "owner", g.owner, "members", members, "admins", admins,
				"feature", g.feature.deepCopy(), "member_status", "", "creation_time", created, "last_update_time", updated);
	}

	private JsonObject config(Group g, String cid) {
		JsonObject c = groupJson(g, g.created, g.updated);
		c.addProperty("operation", 1);
		c.addProperty("from", g.owner);
		c.addProperty("msg_id", g.events.isEmpty() ? 0 : g.events.get(g.events.size() - 1).json.get("msg_id").getAsInt());
		String st = g.members.get(cid);
		c.addProperty("member_status", st == null ? "" : PRESENCE[Integer.parseInt(st)]);
		c.addProperty("status", 0);
		c.addProperty("token", T_GROUP_CONFIG);
		c.addProperty("last_sync_time", fmt(g.updated));
		return c;
	}

	private void emit(Group g, JsonObject ev, Set<String> audience) {
		GroupEvent ge = new GroupEvent();
		ge.json = ev;
		ge.time = ev.get("last_update_time").getAsLong();
		ge.audience.addAll(audience);
		g.events.add(ge);
		for (String x : audience) push(x, T_GROUP_EVENT, ev, ge.time, null);
	}

	// ---- sync ----

	private JsonObject sync(Ctx c, JsonObject d, Wire.Target t) {
		long since = parseTime(str(d, "last_sync_time"));
		List<Object[]> items = new ArrayList<>();
		for (Request r : s.requests.values())
			if (r.updated >= since && (r.from.equals(c.cid) || r.to.equals(c.cid))) items.add(new Object[] {r.updated, T_CONTACT, contactHeader(r)});
		List<JsonObject> configs = new ArrayList<>();
		for (Group g : s.groups.values()) {
			for (GroupEvent e : g.events)
				if (e.time >= since && e.audience.contains(c.cid)) items.add(new Object[] {e.time, T_GROUP_EVENT, e.json});
			if (g.updated >= since && g.members.containsKey(c.cid)) configs.add(config(g, c.cid));
		}
		for (Msg m : s.messages.values())
			if (m.delivered && m.updated >= since && m.to.contains(c.cid) && !m.deletedInbox.contains(c.cid))
				items.add(new Object[] {m.updated, T_MESSAGE, messagePush(m)});
		for (StatusEvent e : s.statusEvents)
			if (e.time >= since && e.to.equals(c.cid)) items.add(new Object[] {e.time, T_STATUS, statusPush(e)});
		items.sort(Comparator.comparingLong(o -> (Long) o[0]));
		for (Object[] i : items) {
			JsonObject p = ((JsonObject) i[2]).deepCopy();
			p.addProperty("status", 0);
			p.addProperty("token", (String) i[1]);
			p.addProperty("last_sync_time", fmt((Long) i[0]));
			t.send((String) i[1], "push", p);
		}
		for (JsonObject cfg : configs) t.send(T_GROUP_CONFIG, "push", cfg);
		return obj("count", items.size() + configs.size(), "last_sync_time", fmt(System.currentTimeMillis()));
	}

	// ---- chat HTTP API ----

	Resp handleHttp(Req q) throws Exception {
		switch (q.path) {
			case "/":
			case "/pnsRegister.php": {
				if (!q.method.equals("POST")) break;
				Ctx c = authChat(q.p("auth_key"));
				if (c == null) return Resp.status(10203);
				if (q.p("token").isEmpty()) return Resp.status(1);
				synchronized (s) {
					Device d = c.user.device(c.device);
					if (d == null) return Resp.status(20001);
					d.pushToken = q.p("token");
				}
				return Resp.status(0);
			}
			case "/getMessageStats.php": {
				Ctx c = authChat(q.p("auth_key"));
				return c == null ? Resp.status(10203) : Resp.json(stats(c.cid));
			}
			case "/upload.php":
				return upload(q);
			case "/download.php": {
				Ctx c = authChat(q.p("auth_key"));
				if (c == null) return new Resp(403, "text/plain", new byte[0]);
				synchronized (s) {
					Att a = s.attachments.get(q.p("id"));
					Msg m = a == null ? null : s.messages.get(a.msgId);
					if (m == null || !(m.from.equals(c.cid) || m.to.contains(c.cid))) return new Resp(404, "text/plain", new byte[0]);
					return new Resp(200, a.type.isEmpty() ? "application/octet-stream" : a.type, Files.readAllBytes(a.file.toPath()));
				}
			}
		}
		return new Resp(404, "text/plain", new byte[0]);
	}

	private JsonObject stats(String cid) {
		JsonObject sent = new JsonObject(), received = new JsonObject(), self = new JsonObject();
		int groups = 0;
		synchronized (s) {
			for (Msg m : s.messages.values()) {
				if (m.from.equals(cid)) count(sent, m.type);
				if (m.to.contains(cid)) count(received, m.type);
				if (m.from.equals(cid) && m.to.contains(cid)) count(self, m.type);
			}
			for (Group g : s.groups.values()) if (g.members.containsKey(cid)) groups++;
		}
		return obj("status", 0, "sent", sent, "received", received, "self", self, "groups", String.valueOf(groups));
	}

	private static void count(JsonObject o, String type) {
		String k = type.isEmpty() ? "0" : type;
		o.addProperty(k, String.valueOf(Integer.parseInt(o.has(k) ? o.get(k).getAsString() : "0") + 1));
	}

	private Resp upload(Req q) throws Exception {
		Map<String, String> f = new HashMap<>(q.params);
		byte[] file = multipart(q, f);
		Ctx c = authChat(f.getOrDefault("auth_key", ""));
		if (c == null) return Resp.status(10203);
		if (file == null) return Resp.json(obj("status", 1, "error", "file part missing"));
		synchronized (s) {
			Msg m = s.messages.get(Integer.parseInt(f.getOrDefault("message_id", "-1").trim()));
			int index = Integer.parseInt(f.getOrDefault("index", "-1").trim());
			if (m == null || !m.from.equals(c.cid)) return Resp.json(obj("status", 1, "error", "unknown message"));
			if (index < 0 || index >= m.parts - 2) return Resp.json(obj("status", 1, "error", "bad attachment index"));
			Att a = null;
			for (Att o : m.atts) if (o.index == index) a = o;
			if (a == null) {
				a = new Att();
				a.id = String.valueOf(s.next());
				a.msgId = m.id;
				a.index = index;
				a.file = new File(b.dataDir, "attachments/" + a.id);
				m.atts.add(a);
				m.atts.sort(Comparator.comparingInt(o -> o.index));
				s.attachments.put(a.id, a);
			}
			a.name = f.getOrDefault("name", "");
			a.type = f.getOrDefault("type", "");
			a.padding = f.getOrDefault("padding", "0");
			a.size = file.length;
			Files.write(a.file.toPath(), file);
			if (!m.delivered && m.atts.size() == m.parts - 2) deliver(m, c.device);
			return Resp.json(obj("status", 0, "attachment_id", a.id));
		}
	}

	/** Parses multipart/form-data: text fields into `fields`, returns the bytes of the part named "file". */
	private static byte[] multipart(Req q, Map<String, String> fields) {
		int bi = q.contentType.indexOf("boundary=");
		if (bi < 0) return null;
		String boundary = q.contentType.substring(bi + 9).split(";")[0].replace("\"", "").trim();
		byte[] body = q.body, sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] file = null;
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			int start = pos + sep.length + 2, next = indexOf(body, sep, start);
			if (next < 0) break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd > 0 && headEnd < next) {
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
				String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
				if (head.contains("filename=") || name.equals("file")) file = content;
				else fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
		return file;
	}

	private static int indexOf(byte[] a, byte[] p, int from) {
		outer:
		for (int i = Math.max(0, from); i <= a.length - p.length; i++) {
			for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
			return i;
		}
		return -1;
	}
}
