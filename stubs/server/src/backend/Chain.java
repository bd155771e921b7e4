// Stand-in back-end (replacement for the app's servers): Ethereum chain and documents APIs (a local ledger in wei).
package backend;

import backend.Backend.Req;
import backend.Backend.Resp;
import backend.Store.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import static backend.Backend.obj;
import static backend.Backend.str;

class Chain {
	/** Funds of a new or imported account: 5 ether (the client reads the balance as a long). */
	static final BigInteger START_WEI = new BigInteger("5000000000000000000");
	/** A signature's transaction is mined, and counted, this long after it is sent. */
	static final long BLOCK_MS = 1000;
	private final Store s;
	private final SecureRandom random = new SecureRandom();

	Chain(Backend b) {
		this.s = b.store;
	}

	Resp handle(Req q) throws Exception {
		String p = q.path.replaceAll("/+$", "");
		String[] seg = p.substring(1).split("/");
		synchronized (s) {
			if (p.equals("/chain/account/new")) return Resp.json(newAccount(q.json(), randomAddress(), ""));
			if (p.equals("/chain/account/import")) {
				JsonObject j = q.json();
				String keyfile = str(j, "json");
				String addr = str(JsonParser.parseString(keyfile).getAsJsonObject(), "address");
				if (addr.isEmpty()) return Resp.json(obj("status", 1, "error", "keyfile without address"));
				return Resp.json(newAccount(j, addr, keyfile));
			}
			if (seg.length == 3 && seg[0].equals("chain") && seg[1].equals("accounts")) {
				JsonArray a = new JsonArray();
				for (EthAccount e : s.ethAccounts.values())
					if (e.cashewId.equalsIgnoreCase(seg[2])) a.add(obj("name", e.name, "publickey", e.publicKey, "id", e.id));
				return Resp.json(a);
			}
			if (seg.length == 4 && seg[0].equals("chain") && seg[1].equals("account") && seg[3].equals("balance")) {
				BigInteger w = s.ledger.get(addr(seg[2]));
				return Resp.json(obj("status", 0, "wei", w == null ? BigInteger.ZERO : w));
			}
			if (seg.length == 4 && seg[0].equals("chain") && seg[1].equals("account") && seg[3].equals("transfer"))
				return Resp.json(transfer(addr(seg[2]), q.json()));
			if (p.equals("/documents/track")) {
				JsonObject j = q.json();
				Doc d = new Doc();
				d.id = "d" + s.next();
				d.filename = str(j, "filename");
				d.address = addr(str(j, "address"));
				s.docs.put(d.id, d);
				return Resp.json(obj("status", 0, "id", d.id));
			}
			if (p.equals("/documents/sign")) {
				JsonObject j = q.json();
				return sign(s.docs.get(str(j, "id")), str(j, "address"));
			}
			if (p.equals("/documents/count")) {
				Doc d = s.docs.get(q.p("id"));
				return d == null ? notFound() : Resp.json(obj("status", 0, "count", d.mined()));
			}
			if (p.equals("/v1/documents/count")) {
				Doc d = byName(q.p("filename"));
				return d == null ? notFound() : Resp.json(obj("status", 0, "count", d.mined()));
			}
			if (p.equals("/v1/documents/sign")) return sign(byName(q.p("final")), q.p("address"));
		}
		return notFound();
	}

	private JsonObject newAccount(JsonObject j, String address, String keyfile) {
		EthAccount e = new EthAccount();
		e.id = "a" + s.next();
		e.name = str(j, "name");
		e.password = str(j, "password");
		e.cashewId = str(j, "cashew").toLowerCase();
		e.publicKey = addr(address);
		e.keyfile = keyfile;
		s.ethAccounts.put(e.id, e);
		s.ledger.putIfAbsent(e.publicKey, START_WEI);
		return obj("status", 0, "id", e.id, "public_key", e.publicKey);
	}

	/** Moves amount (ether, decimal text) as wei. The app sends placeholder passwords, so none is checked. */
	private JsonObject transfer(String from, JsonObject j) throws Exception {
		BigInteger have = s.ledger.get(from);
		if (have == null) return obj("status", 1, "error", "unknown account");
		String to = addr(str(j, "to"));
		for (EthAccount e : s.ethAccounts.values()) // the app's payment screen names the payee by cashew id
			if (e.cashewId.equals(to)) {
				to = e.publicKey;
				break;
			}
		if (!to.matches("[0-9a-f]{40}")) return obj("status", 1, "error", "invalid destination address");
		BigInteger wei;
		try {
			wei = new BigDecimal(str(j, "amount")).movePointRight(18).toBigInteger();
		} catch (NumberFormatException e) {
			return obj("status", 1, "error", "invalid amount");
		}
		if (wei.signum() <= 0) return obj("status", 1, "error", "invalid amount");
		if (have.compareTo(wei) < 0) return obj("status", 2, "error", "insufficient funds");
		s.ledger.put(from, have.subtract(wei));
		s.ledger.merge(to, wei, BigInteger::add);
		byte[] h = MessageDigest.getInstance("SHA-256").digest((from + to + wei + s.next()).getBytes(StandardCharsets.UTF_8));
		return obj("status", 0, "txid", "0x" + String.format("%064x", new BigInteger(1, h)));
	}

	private Resp sign(Doc d, String address) {
		if (d == null) return notFound();
		d.signers.putIfAbsent(addr(address), System.currentTimeMillis() + BLOCK_MS);
		return Resp.json(obj("status", 0, "count", d.mined()));
	}

	private Doc byName(String filename) {
		Doc found = null;
		for (Doc d : s.docs.values()) if (d.filename.equals(filename)) found = d;
		return found;
	}

	private String randomAddress() {
		byte[] b = new byte[20];
		random.nextBytes(b);
		return String.format("%040x", new BigInteger(1, b));
	}

	static String addr(String a) {
		a = a.trim().toLowerCase();
		return a.startsWith("0x") ? a.substring(2) : a;
	}

	private static Resp notFound() {
		return new Resp(404, "application/json", obj("status", 1, "error", "not found").toString().getBytes(StandardCharsets.UTF_8));
	}
}
