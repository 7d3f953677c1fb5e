// Test stand-in for the eLAN controller box (api.md sections 2-6), in memory, seeded from
// elan-seed.json beside it: HTTP API and /api/ws websocket on one 127.0.0.1 port, the UDP search
// reply, the raw TCP byte upload, and a plain MJPEG camera of generated frames. Not a product.
package stubs.elan;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.web.MiniServer;
import stubs.web.MiniServer.Reply;
import stubs.web.MiniServer.Req;

public final class ElanStub {

	/** One raw TCP upload: action 1 = backup restore (/data), 2 = firmware. */
	public static final class Upload {
		public final int action;
		public final byte[] payload;

		Upload(int action, byte[] payload) {
			this.action = action;
			this.payload = payload;
		}
	}

	private static final String[] COLLECTIONS = {"devices", "rooms", "scenes", "temperature schedules", "temperature sources", "automat schedules"};

	private final MiniServer http;
	private JSONObject model;
	private final Map<String, byte[]> floorplans = new LinkedHashMap<>();
	private int counter = 1;
	private int nextIrCode = 100;
	private long timeOffset;
	private double timezone = 2;
	private int dhcp = 1;
	private String user, password;
	private volatile boolean stopped;
	private DatagramSocket udp;
	private ServerSocket tcp;

	private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());

	private ElanStub(int port, String seed) throws IOException {
		try {
			model = new JSONObject(seed);
			for (Object name : iterable(model.getJSONArray("floorplans"))) {
				floorplans.put((String) name, picture(600, 400, (String) name, 0));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		http = new MiniServer(port, null, this::handle, (ws, req) -> req.path.equals("/api/ws"));
	}

	/** Starts on 127.0.0.1:port (0 = a free port) with the seed file beside this class. */
	public static ElanStub start(int port) throws IOException {
		try (InputStream in = ElanStub.class.getResourceAsStream("elan-seed.json")) {
			return start(port, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public static ElanStub start(int port, String seedJson) throws IOException {
		return new ElanStub(port, seedJson);
	}

	public int port() {
		return http.port();
	}

	/** http://127.0.0.1:port, the base of every URL the box hands out. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public String mac() {
		return model.optJSONObject("info").optString("mac");
	}

	public void stop() {
		stopped = true;
		http.close();
		if (udp != null) {
			udp.close();
		}
		try {
			if (tcp != null) {
				tcp.close();
			}
		} catch (IOException ignored) {
		}
	}

	/** Makes every HTTP request but GET /api need Basic user:password (401 otherwise); null turns it off. */
	public synchronized void setCredentials(String user, String password) {
		this.user = user;
		this.password = password;
	}

	// ---- what tests read ----

	/** Every HTTP request received, as "METHOD /path?query body". */
	public List<String> requests() {
		return MiniServer.copy(http.requests);
	}

	/** Body of the last request with this method whose path starts with pathPrefix, or null. */
	public String lastBody(String method, String pathPrefix) {
		return http.lastBody(method, pathPrefix);
	}

	public List<Upload> uploads() {
		return MiniServer.copy(uploads);
	}

	/** A copy of the whole in-memory state (the seed's shape; device states under "state"). */
	public synchronized JSONObject snapshot() {
		return copy(model);
	}

	/** A copy of one item of a collection ("devices", "rooms", "scenes", ...), or null. */
	public synchronized JSONObject item(String collection, String id) {
		JSONObject o = model.optJSONObject(collection).optJSONObject(id);
		return o == null ? null : copy(o);
	}

	public synchronized JSONObject deviceState(String id) {
		return copy(model.optJSONObject("devices").optJSONObject(id).optJSONObject("state"));
	}

	public synchronized byte[] floorplan(String name) {
		return floorplans.get(name);
	}

	public int openSockets() {
		return http.sockets.size();
	}

	// ---- what tests do as the box ----

	/** Changes a device state as the box would (a press on the wall) and pushes it on /api/ws. */
	public synchronized void setState(String deviceId, String key, Object value) {
		try {
			model.getJSONObject("devices").getJSONObject(deviceId).getJSONObject("state").put(key, value);
			pushState(deviceId);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends a raw text message to every open /api/ws socket. */
	public void push(String text) {
		http.broadcast(text);
	}

	// ---- UDP search (api.md 4) and raw TCP upload (api.md 3) ----

	/** Answers search probes on 127.0.0.1:udpPort (0 = free); returns the bound port. */
	public synchronized int startSearch(int udpPort) throws IOException {
		udp = new DatagramSocket(udpPort, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			byte[] buf = new byte[1024];
			while (!udp.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					udp.receive(p);
					byte[] d = p.getData();
					if (p.getLength() >= 4 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xFA && (d[2] & 0xFF) == 0xFA && (d[3] & 0xFF) == 0xFF) {
						byte[] r = searchReply();
						udp.send(new DatagramPacket(r, r.length, p.getAddress(), p.getPort()));
					}
				} catch (IOException | JSONException e) {
					return;
				}
			}
		}, "elan-stub-udp");
		t.setDaemon(true);
		t.start();
		return udp.getLocalPort();
	}

	/** FF FA FA FF, 2 echo bytes, 09 80 02, 00 01, version (3 bytes), type, IPv4, MAC, 2-byte mask offset 0. */
	private byte[] searchReply() throws JSONException {
		String[] v = model.getJSONObject("info").getString("firmware").split("\\.");
		int version = Integer.parseInt(v[0] + v[1] + v[2]);
		byte[] r = new byte[27];
		byte[] head = {(byte) 0xFF, (byte) 0xFA, (byte) 0xFA, (byte) 0xFF, 0, 0, 0x09, (byte) 0x80, 0x02, 0x00, 0x01,
				(byte) (version >> 16), (byte) (version >> 8), (byte) version, 1, 127, 0, 0, 1};
		System.arraycopy(head, 0, r, 0, head.length);
		String[] mac = mac().split(":");
		for (int i = 0; i < 6; i++) {
			r[19 + i] = (byte) Integer.parseInt(mac[i], 16);
		}
		return r;
	}

	/** Takes raw uploads on 127.0.0.1:tcpPort (0 = free; the app uses 8080); returns the bound port. */
	public synchronized int startUpload(int tcpPort) throws IOException {
		tcp = new ServerSocket(tcpPort, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!tcp.isClosed()) {
				try (Socket s = tcp.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					int magic = in.readInt();
					int len = in.readInt();
					int action = in.readUnsignedByte();
					in.readFully(new byte[40]);
					byte[] payload = new byte[len];
					in.readFully(payload);
					if (magic != 0xAABBCCDD) {
						continue;
					}
					uploads.add(new Upload(action, payload));
					received(action == 1 ? "/data" : "/firmware", payload);
				} catch (IOException e) {
					if (tcp.isClosed()) {
						return;
					}
				}
			}
		}, "elan-stub-tcp");
		t.setDaemon(true);
		t.start();
		return tcp.getLocalPort();
	}

	// ---- HTTP ----

	private Reply handle(Req req) throws Exception {
		String log = req.method + " " + req.path + (req.query.isEmpty() ? "" : "?" + req.query);
		boolean binary = req.path.endsWith("/data") || req.path.endsWith("/firmware") || req.path.endsWith(".jpg");
		http.requests.add(binary ? log + " <" + req.body.length + " bytes>" : log + " " + req.text());
		Reply camera = camera(req);
		if (camera != null) {
			return camera;
		}
		synchronized (this) {
			if (password != null && !req.path.equals("/api") && !(user + ":" + password).equals(req.basicAuth())) {
				Reply r = Reply.text(401, "Unauthorized");
				r.headers.put("WWW-Authenticate", "Basic realm=\"eLAN\"");
				return r;
			}
			try {
				return route(req);
			} catch (JSONException e) {
				return Reply.text(400, String.valueOf(e.getMessage()));
			}
		}
	}

	private Reply route(Req req) throws Exception {
		String m = req.method, p = req.path, b = baseUrl();
		JSONObject info = model.getJSONObject("info");
		switch (p) {
			case "/api": {
				JSONObject i = new JSONObject().put(info.getString("type") + " version", info.getString("firmware"))
						.put("API version", info.getString("api")).put("MAC address", info.getString("mac"))
						.put("configuration", b + "/api/configuration");
				return Reply.json(new JSONObject().put("info", i).put("notifications", "ws://127.0.0.1:" + port() + "/api/ws")
						.put("configuration", b + "/api/configuration").put("devices", b + "/api/devices").put("rooms", b + "/api/rooms")
						.put("floorplans", b + "/api/floorplans").put("scenes", b + "/api/scenes").put("ir", b + "/api/ir")
						.put("temperature", b + "/api/temperature").put("automat", b + "/api/automat").put("energy", b + "/api/energy"));
			}
			case "/api/configuration":
				return Reply.json(new JSONObject().put("configuration changes counter", counter)
						.put("device types", b + "/api/configuration/device-types").put("product types", b + "/api/configuration/product-types")
						.put("room types", b + "/api/configuration/room-types").put("limits", b + "/api/configuration/limits")
						.put("firmware", b + "/api/configuration/firmware"));
			case "/api/configuration/device-types":
			case "/api/configuration/product-types":
			case "/api/configuration/room-types":
				return Reply.json(new JSONArray());
			case "/api/configuration/limits":
				return Reply.json(model.getJSONObject("limits"));
			case "/api/configuration/firmware":
				// A firmware POST installs nothing: the body is only logged by its size in
				// requests, and GET keeps reporting the seeded info firmware.
				if (m.equals("POST")) {
					return received("/firmware", req.body);
				}
				return Reply.json(new JSONObject().put("version", info.getString("firmware")));
			case "/api/configuration/data":
				if (m.equals("POST")) {
					return received("/data", req.body);
				}
				return Reply.bytes("application/octet-stream", model.toString().getBytes(StandardCharsets.UTF_8));
			case "/api/configuration/label":
				if (m.equals("POST")) {
					info.put("label", ((JSONObject) req.json()).getString("ELAN label"));
					changed(b + "/api/configuration/label");
					return Reply.json(new JSONObject());
				}
				return Reply.json(new JSONObject().put("ELAN label", info.getString("label")));
			case "/api/configuration/time":
				// No clock is set; a PUT stores only the difference from this JVM's clock in
				// seconds, which GET adds back, and GET returns the timezone cut to an int (1.5
				// gives 1).
				if (m.equals("PUT")) {
					JSONObject t = (JSONObject) req.json();
					timeOffset = t.getLong("timestamp") - System.currentTimeMillis() / 1000;
					timezone = t.getDouble("timezone");
					return Reply.json(new JSONObject());
				}
				return Reply.json(new JSONObject().put("timestamp", System.currentTimeMillis() / 1000 + timeOffset).put("timezone", (int) timezone));
			case "/api/configuration/networking":
				return Reply.json(model.getJSONObject("networking"));
			case "/tcp.shtml":
				return Reply.text(200, new JSONObject().put("DHCP", dhcp).toString());
			case "/tcp_ip":
				for (String kv : req.text().split("&")) {
					String[] f = kv.split("=", 2);
					if (f.length == 2) {
						if (f[0].equals("DHCP")) {
							dhcp = Integer.parseInt(f[1]);
						} else if (f[0].matches("ip|mask|gateway")) {
							model.getJSONObject("networking").put(f[0].equals("ip") ? "IP" : f[0].equals("mask") ? "Mask" : "Gateway", f[1]);
						}
					}
				}
				return Reply.text(200, "OK");
			case "/reboot":
				// Answers OK but restarts nothing: the port, open websockets and the in-memory
				// model all stay as they were.
				return Reply.text(200, "OK");
			case "/api/configuration/cloud":
				if (m.equals("POST")) {
					JSONObject c = (JSONObject) req.json();
					info.put("cloud", new JSONObject().put("CloudName", c.getString("CloudName")).put("EnableCloudConnection", c.getInt("EnableCloudConnection")));
					// the box then logs in to the cloud and tells on its websocket
					Thread login = new Thread(() -> {
						try {
							Thread.sleep(300);
						} catch (InterruptedException ignored) {
						}
						push("cloud ok login");
					});
					login.setDaemon(true);
					login.start();
					return Reply.text(200, "OK");
				}
				return Reply.json(info.has("cloud") ? info.getJSONObject("cloud") : new JSONObject().put("CloudName", "").put("EnableCloudConnection", 0));
			case "/api/weather":
				if (m.equals("GET")) {
					return model.isNull("weather") ? Reply.text(200, "null") : Reply.json(model.getJSONObject("weather"));
				}
				if (m.equals("DELETE")) {
					model.put("weather", JSONObject.NULL);
				} else {
					JSONObject w = model.optJSONObject("weather") != null ? model.getJSONObject("weather") : new JSONObject().put("source", "giom 3000");
					model.put("weather", w.put("request", req.json()));
				}
				changed(b + "/api/weather");
				return Reply.json(new JSONObject());
			case "/api/temperature":
				return Reply.json(new JSONObject().put("sources", b + "/api/temperature/sources").put("schedules", b + "/api/temperature/schedules"));
			case "/api/floorplans":
				JSONObject fl = new JSONObject();
				for (String name : floorplans.keySet()) {
					fl.put(name, b + "/api/floorplans/" + name + ".jpg");
				}
				return Reply.json(fl);
			case "/api/ir":
				return Reply.json(new JSONObject().put("ir code", nextIrCode++));
			default:
				break;
		}
		if (p.startsWith("/api/energy/energy")) {
			return Reply.json(model.getJSONObject("energy"));
		}
		if (p.startsWith("/api/ir/")) {
			return Reply.json(new JSONObject());
		}
		if (p.startsWith("/api/floorplans/")) {
			String name = p.substring("/api/floorplans/".length()).replaceAll("\\.jpg$", "");
			if (m.equals("GET")) {
				byte[] img = floorplans.get(name);
				return img == null ? null : Reply.bytes("image/jpeg", img);
			}
			if (m.equals("POST")) {
				floorplans.put(name, req.body);
			} else if (m.equals("DELETE")) {
				floorplans.remove(name);
			}
			changed(b + "/api/floorplans");
			return m.equals("DELETE") ? Reply.json(new JSONObject()) : Reply.text(200, "OK");
		}
		if (p.startsWith("/api/devices/") && p.endsWith("/state")) {
			JSONObject dev = model.getJSONObject("devices").optJSONObject(p.split("/")[3]);
			return dev == null ? Reply.json(404, new JSONObject().put("error", "no such device")) : Reply.json(dev.getJSONObject("state"));
		}
		if (p.startsWith("/api/scenes/") && m.equals("PUT")) {
			JSONObject scene = model.getJSONObject("scenes").optJSONObject(p.substring("/api/scenes/".length()));
			if (scene == null) {
				return Reply.json(400, new JSONObject().put("error", "no such scene"));
			}
			runScene(scene);
			return Reply.json(new JSONObject());
		}
		if (p.startsWith("/api/devices/") && m.equals("PUT")) {
			String id = p.substring("/api/devices/".length());
			JSONObject dev = model.getJSONObject("devices").optJSONObject(id);
			if (dev == null) {
				return Reply.json(400, new JSONObject().put("error", "no such device"));
			}
			apply(id, (JSONObject) req.json());
			return Reply.json(new JSONObject());
		}
		return collection(req);
	}

	/** GET/POST/DELETE on the list resources and their items. */
	private Reply collection(Req req) throws JSONException {
		String[][] map = {{"/api/devices", "devices"}, {"/api/rooms", "rooms"}, {"/api/scenes", "scenes"},
				{"/api/temperature/schedules", "temperature schedules"}, {"/api/temperature/sources", "temperature sources"},
				{"/api/automat/schedules", "automat schedules"}};
		for (String[] e : map) {
			if (!req.path.equals(e[0]) && !req.path.startsWith(e[0] + "/")) {
				continue;
			}
			JSONObject items = model.getJSONObject(e[1]);
			String url = baseUrl() + e[0];
			String id = req.path.length() > e[0].length() ? req.path.substring(e[0].length() + 1) : null;
			if (id == null && req.method.equals("GET")) {
				JSONObject list = new JSONObject();
				for (String key : items.keySet()) {
					if (e[1].equals("devices") || e[1].equals("rooms") || e[1].equals("automat schedules")) {
						list.put(key, new JSONObject().put("url", url + "/" + key));
					} else {
						list.put(key, url + "/" + key);
					}
				}
				return Reply.json(list);
			}
			if (id != null && req.method.equals("GET")) {
				JSONObject item = items.optJSONObject(id);
				if (item == null) {
					return Reply.json(404, new JSONObject().put("error", "not found"));
				}
				JSONObject out = new JSONObject(item.toString()).put("id", id);
				out.remove("state");
				return Reply.json(out);
			}
			if (id != null && req.method.equals("DELETE")) {
				items.remove(id);
				changed(e[1].equals("devices") ? url : url + "/" + id);
				return Reply.json(new JSONObject());
			}
			if (req.method.equals("POST")) {
				JSONObject body = (JSONObject) req.json();
				String newId = id != null ? id : body.has("id") ? body.get("id").toString() : nextId(items);
				body.remove("id");
				if (e[1].equals("devices")) {
					newDevice(body, items.optJSONObject(newId));
				} else if (e[1].equals("rooms") && body.has("floorplan") && body.get("floorplan") instanceof String) {
					body.put("floorplan", new JSONObject().put("image", body.getString("floorplan")));
				}
				items.put(newId, body);
				changed(e[1].equals("devices") ? url : url + "/" + newId);
				return Reply.json(new JSONObject().put("id", newId));
			}
		}
		return null;
	}

	/** A new device keeps its old state, or takes actions and state from a seeded one of the same product type. */
	private void newDevice(JSONObject body, JSONObject old) throws JSONException {
		if (old != null) {
			body.put("state", old.getJSONObject("state"));
		}
		String product = body.getJSONObject("device info").optString("product type");
		for (String key : model.getJSONObject("devices").keySet()) {
			JSONObject like = model.getJSONObject("devices").getJSONObject(key);
			if (like.getJSONObject("device info").optString("product type").equals(product)) {
				for (String k : new String[] {"actions info", "primary actions", "secondary actions", "state"}) {
					if (!body.has(k) && like.has(k)) {
						body.put(k, new JSONObject(like.toString()).get(k));
					}
				}
				break;
			}
		}
		if (!body.has("state")) {
			body.put("state", new JSONObject());
		}
	}

	private static String nextId(JSONObject items) {
		int max = 0;
		for (String k : items.keySet()) {
			try {
				max = Math.max(max, Integer.parseInt(k));
			} catch (NumberFormatException ignored) {
			}
		}
		return String.valueOf(max + 1);
	}

	/** Applies a device PUT body to its state. */
	private void apply(String id, JSONObject body) throws JSONException {
		JSONObject st = model.getJSONObject("devices").getJSONObject(id).getJSONObject("state");
		for (String key : body.keySet()) {
			Object v = body.get(key);
			switch (key) {
				case "roll up":
				case "roll down":
					st.put("roll up", key.equals("roll up")).put("roll down", key.equals("roll down"));
					break;
				case "stop":
					if (st.has("roll up")) {
						st.put("roll up", false).put("roll down", false);
					}
					if (st.has("motor")) {
						st.put("motor", false);
					}
					break;
				case "deactivate":
					st.put("alarm", false).put("detect", false);
					break;
				case "device action":
					for (Object o : iterable((JSONArray) v)) {
						for (String dev : ((JSONObject) o).keySet()) {
							apply(dev, ((JSONObject) o).getJSONObject(dev));
						}
					}
					break;
				case "rgba":
					JSONArray a = (JSONArray) v;
					st.put("red", a.get(0)).put("green", a.get(1)).put("blue", a.get(2)).put("brightness", a.get(3));
					break;
				default:
					if (key.equals("open") || key.equals("close") || key.startsWith("intermediate position")) {
						st.put("motor", true).put("direction", key.contains("open") ? 1 : 2);
					} else if (v != JSONObject.NULL) {
						st.put(key, v);
					}
			}
		}
		pushState(id);
	}

	private void runScene(JSONObject scene) throws JSONException {
		JSONObject devices = model.getJSONObject("devices");
		for (Object o : iterable(scene.getJSONArray("actions"))) {
			JSONObject action = (JSONObject) o;
			if (action.has("address")) {
				for (String id : devices.keySet()) {
					if (String.valueOf(devices.getJSONObject(id).getJSONObject("device info").opt("address")).equals(action.get("address").toString())) {
						apply(id, action.getJSONObject("cmd"));
					}
				}
			} else {
				for (String id : action.keySet()) {
					if (devices.has(id)) {
						apply(id, action.getJSONObject(id));
					}
				}
			}
		}
	}

	/** A /data restore or /firmware upload; the outcome goes out on the websocket as on the box. */
	private Reply received(String what, byte[] body) {
		boolean ok = true;
		if (what.equals("/data")) {
			try {
				JSONObject restored = new JSONObject(new String(body, StandardCharsets.UTF_8));
				for (String c : COLLECTIONS) {
					restored.getJSONObject(c);
				}
				synchronized (this) {
					model = restored;
					changed(baseUrl() + "/api/devices");
				}
			} catch (JSONException e) {
				ok = false;
			}
		}
		String result = ok ? "backup ok" : "backup fail";
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException ignored) {
			}
			push(result);
			if (what.equals("/firmware")) {
				push(baseUrl() + "/api/configuration/firmware");
			}
		});
		t.setDaemon(true);
		t.start();
		return Reply.text(200, "OK");
	}

	private void changed(String url) {
		counter++;
		push(url);
	}

	private void pushState(String id) throws JSONException {
		JSONObject st = model.getJSONObject("devices").getJSONObject(id).getJSONObject("state");
		push(new JSONObject().put("type", "state").put("device", id).put("result", st).toString());
	}

	// ---- camera (api.md 6) ----

	private int frame;

	private Reply camera(Req req) throws IOException {
		switch (req.path) {
			case "/mjpg/video.mjpg":
				return Reply.stream("multipart/x-mixed-replace; boundary=frame", this::mjpeg);
			case "/image/jpeg.cgi":
			case "/cgi-bin/snapshot.cgi":
				return Reply.bytes("image/jpeg", picture(320, 240, "camera", frame++));
			case "/pantiltcontrol.cgi":
			case "/axis-cgi/com/ptz.cgi":
			case "/cgi-bin/accessControl.cgi":
				return Reply.text(200, "OK");
			case "/audio.cgi":
			case "/axis-cgi/audio/receive.cgi":
			case "/dgaudio.cgi":
				return Reply.bytes("audio/basic", new byte[0]);
			default:
				return null;
		}
	}

	private void mjpeg(OutputStream out) throws IOException {
		while (!stopped) {
			byte[] jpg = picture(320, 240, "camera", frame++);
			out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(jpg);
			out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** A generated JPEG: a grey field with a moving bar and the frame number. */
	private static byte[] picture(int w, int h, String text, int n) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(90, 90, 90));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(200, 200, 60));
		g.fillRect((n * 8) % w, h / 3, 24, h / 3);
		g.setColor(Color.WHITE);
		g.drawString(text + " " + n, 10, 20);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", b);
		return b.toByteArray();
	}

	private static Iterable<Object> iterable(JSONArray a) {
		return () -> new Iterator<Object>() {
			int i;

			public boolean hasNext() {
				return i < a.length();
			}

			public Object next() {
				return a.opt(i++);
			}
		};
	}
}
