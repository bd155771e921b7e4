// Stand-in back-end (replacement for the app's servers): AMQP request/push queues on RabbitMQ and the sockets 4465/9993.
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.*;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;

class Wire {
	static final String REQUEST_QUEUE = "cashew.requests";

	/** Where replies and pushes go: an AMQP queue or a socket connection. */
	abstract static class Target {
		final String key;

		Target(String key) {
			this.key = key;
		}

		abstract void send(String token, String kind, JsonObject body);
	}

	private final Chat chat;
	private Connection amqp;
	private Channel out;
	private final Set<String> declared = new HashSet<>();
	private final Map<String, List<SocketConn>> pushSockets = new HashMap<>();
	private final List<ServerSocket> serverSockets = new ArrayList<>();
	private final Set<SocketConn> sockets = Collections.synchronizedSet(new HashSet<>());

	Wire(Chat chat) {
		this.chat = chat;
	}

	void start() throws IOException {
		try {
			ConnectionFactory f = new ConnectionFactory();
			f.setHost(System.getProperty("backend.amqp.host", "localhost"));
			f.setUsername("guest");
			f.setPassword("guest");
			amqp = f.newConnection("stand-in-backend");
			out = amqp.createChannel();
			Channel in = amqp.createChannel();
			in.queueDeclare(REQUEST_QUEUE, false, false, false, null);
			in.queuePurge(REQUEST_QUEUE);
			in.basicConsume(REQUEST_QUEUE, true, (tag, d) -> {
				AMQP.BasicProperties p = d.getProperties();
				Object key = p.getHeaders() == null ? null : p.getHeaders().get("key");
				String token = p.getCorrelationId() == null ? "" : p.getCorrelationId();
				try {
					JsonObject req = JsonParser.parseString(new String(d.getBody(), StandardCharsets.UTF_8)).getAsJsonObject();
					chat.request(key == null ? "" : key.toString(), token, req, p.getReplyTo() == null ? null : queue(p.getReplyTo()));
				} catch (Exception e) {
					System.err.println("backend: bad request " + e);
				}
			}, tag -> { });
		} catch (Exception e) {
			System.err.println("backend: no AMQP broker (" + e + "), messages only over the sockets");
		}
		socketServer(4465, false);
		socketServer(9993, true);
	}

	void stop() {
		try {
			if (amqp != null) amqp.close();
		} catch (Exception ignored) {
		}
		for (ServerSocket s : serverSockets) try {
			s.close();
		} catch (IOException ignored) {
		}
		for (SocketConn c : new ArrayList<>(sockets)) c.close();
	}

	static String queueName(String cid, String deviceId) {
		return "cashew." + cid + "." + deviceId;
	}

	/** Declares (and, the first time in this run, purges) the device queue of a cashew id. */
	Target deviceQueue(String cid, String deviceId) {
		String name = queueName(cid, deviceId);
		synchronized (declared) {
			if (out != null && declared.add(name)) try {
				synchronized (out) {
					out.queueDeclare(name, false, false, false, null);
					out.queuePurge(name);
				}
			} catch (IOException e) {
				System.err.println("backend: declare " + name + ": " + e);
			}
		}
		return queue(name);
	}

	Target queue(String name) {
		return new Target(name) {
			void send(String token, String kind, JsonObject body) {
				if (out == null) return;
				AMQP.BasicProperties p = new AMQP.BasicProperties.Builder().correlationId(token).contentType("application/json")
						.headers(Collections.singletonMap("kind", kind)).build();
				try {
					synchronized (out) {
						out.basicPublish("", name, p, body.toString().getBytes(StandardCharsets.UTF_8));
					}
				} catch (IOException e) {
					System.err.println("backend: publish " + name + ": " + e);
				}
			}
		};
	}

	/** Targets of every device of a cashew id: its AMQP queues and its open 9993 connections. */
	List<Target> targets(String cid, Set<String> devices) {
		List<Target> l = new ArrayList<>();
		if (devices != null) for (String d : devices) l.add(queue(queueName(cid, d)));
		synchronized (pushSockets) {
			List<SocketConn> s = pushSockets.get(cid);
			if (s != null) l.addAll(s);
		}
		return l;
	}

	private void socketServer(int port, boolean pushes) throws IOException {
		ServerSocket ss = new ServerSocket(port);
		serverSockets.add(ss);
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) try {
				SocketConn c = new SocketConn(ss.accept(), pushes);
				sockets.add(c);
				Thread ct = new Thread(c, "backend-socket-" + port);
				ct.setDaemon(true);
				ct.start();
			} catch (IOException ignored) {
			}
		}, "backend-accept-" + port);
		t.setDaemon(true);
		t.start();
	}

	/** One client socket: frames end with a line "^Z"; AUTH and QUIT are single-line commands. */
	private class SocketConn extends Target implements Runnable {
		private final Socket socket;
		private final boolean pushes;
		private final Writer w;
		private Chat.Ctx ctx;

		SocketConn(Socket socket, boolean pushes) throws IOException {
			super("socket:" + System.identityHashCode(socket));
			this.socket = socket;
			this.pushes = pushes;
			this.w = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		public void run() {
			StringBuilder frame = new StringBuilder();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = r.readLine()) != null; ) {
					String t = line.trim();
					if (t.equals("AUTH") && frame.length() == 0) write(Backend.obj("status", 0, "token", "auth"));
					else if (t.equals("QUIT") && frame.length() == 0) break;
					else if (t.equals("^Z")) {
						frame(frame.toString());
						frame.setLength(0);
					} else frame.append(t);
				}
				write("end");
			} catch (IOException ignored) {
			} finally {
				close();
			}
		}

		private void frame(String f) {
			try {
				if (ctx == null) {
					if (f.startsWith("01")) f = f.substring(2);
					ctx = chat.auth(Backend.str(JsonParser.parseString(f).getAsJsonObject(), "key"));
					write(Backend.obj("status", ctx == null ? 10203 : 0, "token", "auth"));
					if (ctx != null && pushes) synchronized (pushSockets) {
						pushSockets.computeIfAbsent(ctx.cid, k -> new ArrayList<>()).add(this);
					}
				} else {
					JsonObject req = JsonParser.parseString(f).getAsJsonObject();
					chat.handle(ctx, Backend.str(req, "token"), req, this);
				}
			} catch (Exception e) {
				write(Backend.obj("status", 1, "token", "", "error", String.valueOf(e.getMessage())));
			}
		}

		void send(String token, String kind, JsonObject body) {
			write(body);
		}

		private void write(Object line) {
			try {
				synchronized (w) {
					w.write(line + "\r\n");
					w.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			sockets.remove(this);
			synchronized (pushSockets) {
				if (ctx != null && pushSockets.containsKey(ctx.cid)) pushSockets.get(ctx.cid).remove(this);
			}
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}
}
