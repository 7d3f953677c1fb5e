// Test stand-in for the cloud (api.md section 7): REST and JSON-RPC with accounts, their boxes,
// rooms, devices, scenes and schedules, the /v1/ws websocket, and the firmware index with its
// files, in memory, seeded from cloud-seed.json beside it. 127.0.0.1 only, plain or TLS. Not a product.
package stubs.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.web.MiniServer;
import stubs.web.MiniServer.Reply;
import stubs.web.MiniServer.Req;

public final class CloudStub {

	public static final String STORE_PASSWORD = "changeit";
	private static File keyStore;

	private final MiniServer http;
	private final boolean tls;
	private final JSONObject accounts;
	private final JSONObject firmware;
	/** token -> username, for access tokens, refresh tokens and expired access tokens. */
	private final JSONObject access = new JSONObject(), refresh = new JSONObject(), expired = new JSONObject();
	/** Mails the cloud "sent": {username, type, token}. */
	private final List<JSONObject> mails = Collections.synchronizedList(new ArrayList<>());

	private CloudStub(int port, boolean tls, String seed) throws IOException {
		this.tls = tls;
		try {
			JSONObject s = new JSONObject(seed);
			accounts = s.getJSONObject("accounts");
			firmware = s.getJSONObject("firmware");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		http = new MiniServer(port, tls ? serverContext() : null, this::handle, (ws, req) -> {
			synchronized (CloudStub.this) {
				ws.tag = access.optString(String.valueOf(req.param("jwt")), null);
			}
			return req.path.equals("/v1/ws") && ws.tag != null;
		});
	}

	/** Plain HTTP on 127.0.0.1:port (0 = a free port), seeded from cloud-seed.json. */
	public static CloudStub start(int port) throws IOException {
		return new CloudStub(port, false, seed());
	}

	/** HTTPS on 127.0.0.1:port with a self-signed certificate for cloud.example, cdn.example, api.example, localhost and 127.0.0.1 (see trustStore()). */
	public static CloudStub startTls(int port) throws IOException {
		return new CloudStub(port, true, seed());
	}

	public static CloudStub start(int port, boolean tls, String seedJson) throws IOException {
		return new CloudStub(port, tls, seedJson);
	}

	private static String seed() throws IOException {
		try (InputStream in = CloudStub.class.getResourceAsStream("cloud-seed.json")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public int port() {
		return http.port();
	}

	public String baseUrl() {
		return (tls ? "https" : "http") + "://127.0.0.1:" + port();
	}

	public void stop() {
		http.close();
	}

	/** PKCS12 key store (password STORE_PASSWORD) holding the TLS certificate; usable as a trust store. */
	public static synchronized File trustStore() throws IOException {
		String made = System.getProperty("stubs.cloud.keystore"); // one per JVM, shared by Robolectric's sandboxes
		if (keyStore == null && made != null) {
			keyStore = new File(made);
		}
		if (keyStore == null) {
			File f = File.createTempFile("cloud-stub", ".p12");
			f.delete();
			f.deleteOnExit();
			// The certificate is self-signed and made on the fly by the JDK's keytool, so a client
			// reaches the HTTPS mode only if it trusts trustStore() or uses clientContext().
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=cloud.example",
					"-ext", "SAN=dns:cloud.example,dns:cdn.example,dns:api.example,dns:files.cdn.example,dns:localhost,ip:127.0.0.1",
					"-keystore", f.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
					.redirectErrorStream(true).start();
			try {
				if (p.waitFor() != 0) {
					throw new IOException("keytool: " + new String(p.getInputStream().readAllBytes()));
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			keyStore = f;
			System.setProperty("stubs.cloud.keystore", f.getPath());
		}
		return keyStore;
	}

	/** A client SSLContext that trusts the stand-in's certificate. */
	public static SSLContext clientContext() throws IOException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(load());
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(null, tmf.getTrustManagers(), null);
			return c;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static SSLContext serverContext() throws IOException {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(load(), STORE_PASSWORD.toCharArray());
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(kmf.getKeyManagers(), null, null);
			return c;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static KeyStore load() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(trustStore())) {
			ks.load(in, STORE_PASSWORD.toCharArray());
		}
		return ks;
	}

	// ---- what tests read and do ----

	public List<String> requests() {
		return MiniServer.copy(http.requests);
	}

	/** Body of the last request with this method whose path starts with pathPrefix, or null. */
	public String lastBody(String method, String pathPrefix) {
		return http.lastBody(method, pathPrefix);
	}

	/** The token of the last mail of this type ("activation" or "password_recovery") sent to username, or null. */
	public String lastMailToken(String username, String type) {
		synchronized (mails) {
			for (int i = mails.size() - 1; i >= 0; i--) {
				JSONObject m = mails.get(i);
				if (m.optString("username").equals(username) && m.optString("type").equals(type)) {
					return m.optString("token");
				}
			}
		}
		return null;
	}

	/** A copy of an account (password, activated, boxes with rooms, scenes, schedules), or null. */
	public synchronized JSONObject account(String username) {
		JSONObject a = accounts.optJSONObject(username);
		try {
			return a == null ? null : new JSONObject(a.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Makes every access token issued so far answer 401 {"exp":"token expired"}. */
	public synchronized void expireTokens() {
		for (String t : access.keySet().toArray(new String[0])) {
			try {
				expired.put(t, access.remove(t));
			} catch (JSONException ignored) {
			}
		}
	}

	/** Sends a text to every open cloud socket. */
	public void push(String text) {
		http.broadcast(text);
	}

	// ---- HTTP ----

	private Reply handle(Req req) throws Exception {
		http.requests.add(req.method + " " + req.path + (req.query.isEmpty() ? "" : "?" + req.query) + " " + req.text());
		if (req.path.startsWith("/fw/")) {
			return firmware(req);
		}
		synchronized (this) {
			try {
				if (req.text().contains("\"jsonrpc\"")) {
					return rpc(req);
				}
				return rest(req, req.path.replaceAll("/+$", ""));
			} catch (JSONException | ClassCastException e) {
				return Reply.json(400, new JSONObject().put("message", "Invalid request: " + e.getMessage()));
			}
		}
	}

	private Reply rest(Req req, String p) throws Exception {
		String m = req.method;
		JSONObject body = req.json() instanceof JSONObject ? (JSONObject) req.json() : new JSONObject();
		switch (p) {
			case "/v1/auth/login": {
				JSONObject a = accounts.optJSONObject(body.optString("username"));
				if (a == null || !a.getString("password").equals(body.optString("password"))) {
					return Reply.json(401, new JSONObject().put("message", "Unauthenticated"));
				}
				if (!a.getBoolean("activated")) {
					return Reply.json(401, new JSONObject().put("message", "Unactivated account"));
				}
				return tokens(body.getString("username"));
			}
			case "/v1/auth/refresh": {
				String user = refresh.optString(body.optString("refresh_token"), null);
				if (user == null) {
					return Reply.json(401, new JSONObject().put("message", "Refresh Token Expired"));
				}
				refresh.remove(body.getString("refresh_token"));
				return tokens(user);
			}
			case "/v1/users/create": {
				String user = body.getString("username");
				if (accounts.has(user)) {
					return Reply.json(400, new JSONObject().put("message", new JSONObject().put("username", new JSONArray().put("Already exists."))));
				}
				accounts.put(user, new JSONObject().put("password", body.getString("password")).put("activated", false)
						.put("origin", body.optString("origin")).put("subusers", new JSONArray()).put("boxes", new JSONObject()));
				mail(user, "activation");
				return Reply.json(new JSONObject().put("username", user));
			}
			case "/v1/users/mail": {
				String user = req.param("username") != null ? req.param("username") : body.optString("username");
				String type = req.param("type") != null ? req.param("type") : body.optString("type");
				if (!accounts.has(user) || !(type.equals("activation") || type.equals("password_recovery"))) {
					return Reply.json(400, new JSONObject().put("message", "Unknown user"));
				}
				mail(user, type);
				return Reply.json(new JSONObject().put("sent", true));
			}
			case "/v1/users/activate":
				return useToken(body, "activation", "reg_token");
			case "/v1/users/pwd_recovery":
				return useToken(body, "password_recovery", "rec_token");
			default:
				break;
		}
		String jwt = req.param("jwt");
		String user = access.optString(String.valueOf(jwt), null);
		if (user == null) {
			return Reply.json(401, expired.has(String.valueOf(jwt)) ? new JSONObject().put("exp", "token expired")
					: new JSONObject().put("message", "Unauthenticated"));
		}
		JSONObject boxes = accounts.getJSONObject(user).getJSONObject("boxes");
		if (p.equals("/v1/subusers")) {
			return Reply.json(new JSONObject().put("subusers", accounts.getJSONObject(user).optJSONArray("subusers")));
		}
		if (p.equals("/v1/devices") && m.equals("GET")) {
			JSONArray list = new JSONArray();
			for (String mac : boxes.keySet()) {
				JSONObject b = boxes.getJSONObject(mac);
				list.put(new JSONObject().put("tech", b.getString("tech")).put("label", b.getString("label")).put("mac", mac).put("connected", b.optInt("connected", 1)));
			}
			return Reply.json(list);
		}
		String mac = req.param("mac") != null ? req.param("mac") : body.optString("mac");
		JSONObject box = boxes.optJSONObject(mac);
		if (box == null) {
			return Reply.json(404, new JSONObject().put("message", "Unknown device"));
		}
		switch (m + " " + p) {
			case "DELETE /v1/devices":
				boxes.remove(mac);
				return Reply.json(new JSONObject().put("deleted", mac));
			case "GET /v1/elanrf/rooms":
				return Reply.json(box.getJSONObject("rooms"));
			case "GET /v1/elanrf/scenes":
				return Reply.json(box.getJSONArray("scenes"));
			case "GET /v1/elanrf/autosh":
				return Reply.json(box.getJSONArray("schedules"));
			case "POST /v1/elanrf/scenes/activate": {
				JSONObject scene = find(box.getJSONArray("scenes"), "scene_id", body.optLong("scene_id"));
				if (scene == null) {
					return Reply.json(404, new JSONObject().put("message", "Unknown scene"));
				}
				JSONArray actions = scene.getJSONArray("actions");
				for (int i = 0; i < actions.length(); i++) {
					JSONObject a = actions.getJSONObject(i);
					if (a.has("address")) {
						command(mac, a.getLong("address"), a.getJSONObject("cmd"));
					} else {
						for (String addr : a.keySet()) {
							command(mac, Long.parseLong(addr), a.getJSONObject(addr));
						}
					}
				}
				return Reply.json(new JSONObject());
			}
			case "POST /v1/elanrf/scenes":
			case "PATCH /v1/elanrf/scenes":
				push(mac, new JSONObject().put("result", true).put("scene_id", save(box.getJSONArray("scenes"), "scene_id", body)));
				return Reply.json(new JSONObject());
			case "POST /v1/elanrf/autosh":
			case "PATCH /v1/elanrf/autosh":
				push(mac, new JSONObject().put("result", true).put("schedule_id", save(box.getJSONArray("schedules"), "schedule_id", body)));
				return Reply.json(new JSONObject());
			case "DELETE /v1/elanrf/scenes":
			case "DELETE /v1/elanrf/autosh": {
				String key = p.endsWith("scenes") ? "scene_id" : "schedule_id";
				long id = req.param(key) != null ? Long.parseLong(req.param(key)) : body.optLong(key);
				boolean ok = remove(box.getJSONArray(p.endsWith("scenes") ? "scenes" : "schedules"), key, id);
				JSONObject msg = new JSONObject().put("result", ok).put("mac", mac).put(key, id);
				push(mac, ok ? msg : msg.put("err_code", 254));
				return Reply.json(new JSONObject());
			}
			case "POST /tech/elanrf/command": {
				Object v = body.opt("value");
				JSONObject cmd = new JSONObject();
				if (body.getString("fce").equals("rgb") && v instanceof JSONArray) {
					JSONArray a = (JSONArray) v;
					cmd.put("red", a.get(0)).put("green", a.get(1)).put("blue", a.get(2)).put("brightness", a.get(3));
				} else {
					cmd.put(body.getString("fce"), v);
				}
				return command(mac, body.getLong("dev_id"), cmd) ? Reply.json(new JSONObject()) : Reply.json(404, new JSONObject().put("message", "Unknown device"));
			}
			default:
				return Reply.json(404, new JSONObject().put("message", "Not found"));
		}
	}

	/** JSON-RPC 2.0 over Basic user:accessToken (api.md 7b). */
	private Reply rpc(Req req) throws Exception {
		JSONObject call = new JSONObject(req.text());
		Object id = call.opt("id");
		String auth = req.basicAuth();
		String user = auth == null ? null : access.optString(auth.substring(auth.indexOf(':') + 1), null);
		if (user == null || !java.net.URLDecoder.decode(auth.substring(0, auth.indexOf(':')), StandardCharsets.UTF_8).equals(user)) {
			return Reply.json(new JSONObject().put("jsonrpc", "2.0").put("id", id).put("error", new JSONObject().put("code", 401).put("message", "Unauthorized")));
		}
		Object params = call.opt("params");
		JSONObject ps = params instanceof JSONObject ? (JSONObject) params : new JSONObject();
		JSONObject boxes = accounts.getJSONObject(user).getJSONObject("boxes");
		Object result = true;
		switch (call.getString("method")) {
			case "signout":
				for (String t : access.keySet().toArray(new String[0])) {
					if (access.getString(t).equals(user)) {
						access.remove(t);
					}
				}
				break;
			case "delete_device":
				result = boxes.remove(params instanceof JSONArray ? ((JSONArray) params).getString(0) : ps.getString("mac")) != null;
				break;
			case "do_action":
				String mac = ps.getString("mac");
				if (ps.get("dev_id") instanceof Number && boxes.has(mac)) {
					result = command(mac, ps.getLong("dev_id"), new JSONObject().put("state", ps.get("state")));
				}
				break;
			default:
				return Reply.json(new JSONObject().put("jsonrpc", "2.0").put("id", id).put("error", new JSONObject().put("code", -32601).put("message", "Method not found")));
		}
		return Reply.json(new JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", result));
	}

	/** The firmware index (api.md 7c) and the files it links to. */
	private Reply firmware(Req req) throws Exception {
		if (req.path.equals("/fw/update/pro.json")) {
			JSONObject index = new JSONObject();
			for (String comp : firmware.keySet()) {
				JSONObject f = firmware.getJSONObject(comp);
				byte[] data = f.getString("content").getBytes(StandardCharsets.UTF_8);
				String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
				index.put(comp, new JSONObject().put("version", f.getString("version")).put("hash", md5)
						.put("file", baseUrl() + "/fw/files/" + comp + "/" + f.getString("version") + "/data.bin"));
			}
			return Reply.json(index);
		}
		String[] parts = req.path.split("/");
		if (parts.length == 6 && parts[2].equals("files") && firmware.has(parts[3])) {
			return Reply.bytes("application/octet-stream", firmware.getJSONObject(parts[3]).getString("content").getBytes(StandardCharsets.UTF_8));
		}
		return null;
	}

	private Reply tokens(String user) throws JSONException {
		// Tokens here have no lifetime: an access token stops working only through expireTokens()
		// or a signout call, and a refresh token works once and is removed on use.
		String a = UUID.randomUUID().toString(), r = UUID.randomUUID().toString();
		access.put(a, user);
		refresh.put(r, user);
		return Reply.json(new JSONObject().put("access_token", a).put("refresh_token", r));
	}

	private void mail(String user, String type) throws JSONException {
		// No mail leaves the process; the six-digit code (100000 to 999999) is only kept on the
		// account under "<type> token" and in mails, where lastMailToken reads it.
		String token = String.valueOf(100000 + (int) (Math.random() * 900000));
		accounts.getJSONObject(user).put(type + " token", token);
		mails.add(new JSONObject().put("username", user).put("type", type).put("token", token));
	}

	private Reply useToken(JSONObject body, String type, String field) throws JSONException {
		JSONObject a = accounts.optJSONObject(body.optString("username"));
		if (a == null || !body.has(field) || !body.getString(field).equals(a.optString(type + " token", null))) {
			return Reply.json(400, new JSONObject().put("message", new JSONObject().put(field, new JSONArray().put(body.has(field) ? "Invalid value." : "Missing data for required field."))));
		}
		a.remove(type + " token");
		a.put("activated", true);
		if (body.has("password")) {
			a.put("password", body.getString("password"));
		}
		return Reply.json(new JSONObject().put("username", body.getString("username")));
	}

	/** Applies a command to a device of the box and pushes its new state; false if no such device. */
	private boolean command(String mac, long address, JSONObject cmd) throws JSONException {
		JSONObject rooms = box(mac).getJSONObject("rooms");
		for (String room : rooms.keySet()) {
			JSONArray devs = rooms.getJSONObject(room).getJSONArray("devices");
			for (int i = 0; i < devs.length(); i++) {
				JSONObject d = devs.getJSONObject(i);
				if (d.getLong("address") != address) {
					continue;
				}
				JSONObject st = d.optJSONObject("state") != null ? d.getJSONObject("state") : new JSONObject();
				for (String k : cmd.keySet()) {
					if (k.equals("roll up") || k.equals("roll down")) {
						st.put("roll up", k.equals("roll up")).put("roll down", k.equals("roll down"));
					} else if (k.equals("stop")) {
						st.put("roll up", false).put("roll down", false);
					} else {
						st.put(k, cmd.get(k));
					}
				}
				d.put("state", st);
				JSONObject msg = new JSONObject(st.toString()).put("mac", mac).put("eui", address).put("read_only", d.optBoolean("read_only"));
				push(mac, msg);
				return true;
			}
		}
		return false;
	}

	private JSONObject box(String mac) throws JSONException {
		for (String user : accounts.keySet()) {
			JSONObject b = accounts.getJSONObject(user).getJSONObject("boxes").optJSONObject(mac);
			if (b != null) {
				return b;
			}
		}
		throw new JSONException("no box " + mac);
	}

	/** Sends a message to the sockets of the accounts that own the box. */
	private void push(String mac, JSONObject msg) {
		for (MiniServer.Ws ws : http.sockets) {
			JSONObject a = accounts.optJSONObject(String.valueOf(ws.tag));
			if (a != null && a.optJSONObject("boxes") != null && a.optJSONObject("boxes").has(mac)) {
				ws.send(msg.toString());
			}
		}
	}

	private static JSONObject find(JSONArray items, String key, long id) throws JSONException {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).optLong(key, -1) == id) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	/** Stores or replaces an item (PATCH names it by key); returns its id. */
	private static long save(JSONArray items, String key, JSONObject body) throws JSONException {
		long id = body.optLong(key, -1);
		if (id < 0) {
			for (int i = 0; i < items.length(); i++) {
				id = Math.max(id, items.getJSONObject(i).optLong(key));
			}
			id = Math.max(id, 0) + 1;
		}
		remove(items, key, id);
		body.remove("mac");
		items.put(body.put(key, id).put("id", id));
		return id;
	}

	private static boolean remove(JSONArray items, String key, long id) throws JSONException {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).optLong(key, -1) == id) {
				items.remove(i);
				return true;
			}
		}
		return false;
	}
}
