// Test stand-in plumbing: a tiny HTTP/1.1 server with RFC 6455 websocket upgrade on one
// 127.0.0.1 port (plain or TLS), shared by the controller and cloud stand-ins. Not a product.
package stubs.web;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class MiniServer implements Closeable {

	public interface Handler {
		Reply handle(Req req) throws Exception;
	}

	/** Websocket upgrade; may return false to refuse it (401). */
	public interface WsHandler {
		boolean onOpen(Ws ws, Req req);
	}

	public interface Streamer {
		void write(OutputStream out) throws IOException;
	}

	public static final class Req {
		public String method, path, query = "";
		public final Map<String, String> headers = new LinkedHashMap<>();
		public byte[] body = new byte[0];

		public String header(String name) {
			return headers.get(name.toLowerCase());
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** The body as JSON (object or array); an empty body gives an empty object. */
		public Object json() throws org.json.JSONException {
			String t = text().trim();
			return t.isEmpty() ? new JSONObject() : new JSONTokener(t).nextValue();
		}

		public String param(String name) {
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0 && kv.substring(0, i).equals(name)) {
					return URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
				}
			}
			return null;
		}

		/** user:password of a Basic Authorization header, or null. */
		public String basicAuth() {
			String a = header("authorization");
			if (a == null || !a.regionMatches(true, 0, "Basic ", 0, 6)) {
				return null;
			}
			try {
				return new String(Base64.getMimeDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}

	public static final class Reply {
		public int status = 200;
		public String type = "application/json";
		public byte[] body = new byte[0];
		public Streamer streamer;
		public final Map<String, String> headers = new LinkedHashMap<>();

		public static Reply json(int status, Object json) {
			Reply r = bytes("application/json", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
			r.status = status;
			return r;
		}

		public static Reply json(Object json) {
			return json(200, json);
		}

		public static Reply text(int status, String text) {
			Reply r = bytes("text/plain", text.getBytes(StandardCharsets.UTF_8));
			r.status = status;
			return r;
		}

		public static Reply bytes(String type, byte[] body) {
			Reply r = new Reply();
			r.type = type;
			r.body = body;
			return r;
		}

		public static Reply stream(String type, Streamer s) {
			Reply r = new Reply();
			r.type = type;
			r.streamer = s;
			return r;
		}
	}

	public static final class Ws {
		public final String path;
		private final Socket socket;
		private final OutputStream out;
		volatile boolean open = true;
		/** Free slot for the owner (for example the account of a cloud socket). */
		public volatile Object tag;

		Ws(Socket socket, String path) throws IOException {
			this.socket = socket;
			this.path = path;
			this.out = socket.getOutputStream();
		}

		public boolean isOpen() {
			return open;
		}

		public void send(String text) {
			frame(1, text.getBytes(StandardCharsets.UTF_8));
		}

		public void ping() {
			frame(9, new byte[0]);
		}

		public void close() {
			frame(8, new byte[] {0x03, (byte) 0xE8});
			open = false;
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		synchronized void frame(int opcode, byte[] payload) {
			if (!open) {
				return;
			}
			try {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				b.write(0x80 | opcode);
				int n = payload.length;
				if (n < 126) {
					b.write(n);
				} else if (n < 65536) {
					b.write(126);
					b.write(n >> 8);
					b.write(n);
				} else {
					b.write(127);
					for (int i = 7; i >= 0; i--) {
						b.write((int) ((long) n >> (8 * i)));
					}
				}
				b.write(payload);
				out.write(b.toByteArray());
				out.flush();
			} catch (IOException e) {
				open = false;
			}
		}
	}

	private final ServerSocket server;
	private final Handler handler;
	private final WsHandler wsHandler;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	});
	private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "stub-ws-ping");
		t.setDaemon(true);
		return t;
	});
	public final List<Ws> sockets = new CopyOnWriteArrayList<>();
	/** Every HTTP request as the owner logs it ("METHOD /path?query body"). */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	/** Listens on 127.0.0.1:port (0 = free port); TLS when ssl is given. Pings websockets every 20 s. */
	public MiniServer(int port, SSLContext ssl, Handler handler, WsHandler wsHandler) throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		server = ssl == null ? new ServerSocket(port, 50, lo) : ssl.getServerSocketFactory().createServerSocket(port, 50, lo);
		this.handler = handler;
		this.wsHandler = wsHandler;
		pool.execute(this::acceptLoop);
		pinger.scheduleAtFixedRate(() -> {
			for (Ws ws : sockets) {
				ws.ping();
			}
		}, 20, 20, TimeUnit.SECONDS);
	}

	public int port() {
		return server.getLocalPort();
	}

	/** A copy of a synchronized list. */
	public static <T> List<T> copy(List<T> list) {
		synchronized (list) {
			return new ArrayList<>(list);
		}
	}

	/** Body of the last request with this method whose path starts with pathPrefix, or null. */
	public String lastBody(String method, String pathPrefix) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				String r = requests.get(i);
				if (r.startsWith(method + " " + pathPrefix)) {
					int sp = r.indexOf(' ', method.length() + 1);
					return sp < 0 ? "" : r.substring(sp + 1);
				}
			}
		}
		return null;
	}

	public void broadcast(String text) {
		for (Ws ws : sockets) {
			ws.send(text);
		}
	}

	@Override
	public void close() {
		try {
			server.close();
		} catch (IOException ignored) {
		}
		for (Ws ws : sockets) {
			ws.close();
		}
		pinger.shutdownNow();
		pool.shutdownNow();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				pool.execute(() -> serve(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try {
			s.setSoTimeout(30000);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			Req req = readRequest(in);
			if (req == null) {
				return;
			}
			// Only websocket upgrades keep the connection open; every other request gets exactly
			// one reply sent with "Connection: close" and the socket is then closed, so unlike the
			// HTTP/1.1 default there is no keep-alive and no second request on the same
			// connection.
			if ("websocket".equalsIgnoreCase(req.header("upgrade")) && wsHandler != null) {
				upgrade(s, req, in, out);
				return;
			}
			Reply reply;
			try {
				reply = handler.handle(req);
			} catch (Exception e) {
				e.printStackTrace();
				reply = Reply.text(500, String.valueOf(e));
			}
			if (reply == null) {
				reply = Reply.text(404, "not found");
			}
			StringBuilder h = new StringBuilder("HTTP/1.1 " + reply.status + " " + reason(reply.status) + "\r\n");
			h.append("Content-Type: ").append(reply.type).append("\r\nConnection: close\r\n");
			reply.headers.forEach((k, v) -> h.append(k).append(": ").append(v).append("\r\n"));
			if (reply.streamer == null) {
				h.append("Content-Length: ").append(reply.body.length).append("\r\n");
			}
			h.append("\r\n");
			out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (reply.streamer != null) {
				s.setSoTimeout(0);
				reply.streamer.write(out);
			} else if (!"HEAD".equals(req.method)) {
				out.write(reply.body);
			}
			out.flush();
		} catch (IOException ignored) {
		} finally {
			if (!s.isClosed() && sockets.stream().noneMatch(w -> w.socket == s)) {
				try {
					s.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private void upgrade(Socket s, Req req, InputStream in, OutputStream out) throws IOException {
		Ws ws = new Ws(s, req.path);
		if (!wsHandler.onOpen(ws, req)) {
			out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			return;
		}
		String accept;
		try {
			accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
					(req.header("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
		} catch (Exception e) {
			throw new IOException(e);
		}
		out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
				+ accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		s.setSoTimeout(0);
		sockets.add(ws);
		try {
			while (ws.open) {
				int b0 = in.read(), b1 = in.read();
				if (b0 < 0 || b1 < 0) {
					break;
				}
				int opcode = b0 & 0x0F;
				long len = b1 & 0x7F;
				if (len == 126) {
					len = (in.read() << 8) | in.read();
				} else if (len == 127) {
					len = 0;
					for (int i = 0; i < 8; i++) {
						len = (len << 8) | in.read();
					}
				}
				byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
				byte[] payload = in.readNBytes((int) len);
				for (int i = 0; mask != null && i < payload.length; i++) {
					payload[i] ^= mask[i % 4];
				}
				// Text, binary and continuation frames from the client are read, unmasked and then
				// dropped; only close (answered with a close frame and socket shutdown) and ping
				// (answered with a pong echoing the payload) are acted on, so nothing a client
				// sends over the socket ever reaches the owner.
				if (opcode == 8) {
					ws.close();
				} else if (opcode == 9) {
					ws.frame(10, payload);
				}
			}
		} finally {
			ws.open = false;
			sockets.remove(ws);
			s.close();
		}
	}

	private static Req readRequest(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null || line.isEmpty()) {
			return null;
		}
		String[] parts = line.split(" ");
		Req req = new Req();
		req.method = parts[0];
		String target = parts.length > 1 ? parts[1] : "/";
		int q = target.indexOf('?');
		req.path = q < 0 ? target : target.substring(0, q);
		req.query = q < 0 ? "" : target.substring(q + 1);
		for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
			int c = h.indexOf(':');
			if (c > 0) {
				req.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
			}
		}
		if (req.header("content-length") != null) {
			req.body = in.readNBytes(Integer.parseInt(req.header("content-length")));
		} else if ("chunked".equalsIgnoreCase(req.header("transfer-encoding"))) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0;) {
				b.write(in.readNBytes(n));
				readLine(in);
			}
			readLine(in);
			req.body = b.toByteArray();
		}
		return req;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) {
				return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
			}
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Beyond the four listed codes the reason phrase is not the standard one: any other status
	 * below 400 is sent as "OK" and any status from 400 up as "Error", so 500 goes out as "500
	 * Error" rather than "500 Internal Server Error".
	 */
	private static String reason(int status) {
		switch (status) {
			case 200: return "OK";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 404: return "Not Found";
			default: return status < 400 ? "OK" : "Error";
		}
	}
}
