// Stand-in for Java-WebSocket's org.java_websocket.client.WebSocketClient (1.3.x) under the ProGuard member names the
// app calls: f() connect, b(String) send, b(int,String) close, g() close, h() ready state, i() isOpen, j() isClosed,
// k() isClosing, e() URI, b_(int) connection-lost timeout. Speaks RFC 6455 (through its Draft) over a plain or TLS
// socket; callbacks run on the client's own thread.
package org.java_websocket.client;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

public abstract class WebSocketClient implements WebSocket {

    private static final Timer TIMER = new Timer("WebSocketTimer", true);

    private final URI uri;
    private final Draft draft;
    private final Map<String, String> headers;
    private final int connectTimeout;
    private final Object writeLock = new Object();

    private volatile READYSTATE state = READYSTATE.NOT_YET_CONNECTED;
    private volatile Socket socket;
    private OutputStream out;
    private Thread thread;
    private int lostTimeout = 60;
    private TimerTask lostTask;
    private volatile long lastReceived;
    // set once this side ends the connection (close call or lost connection); then the close code below is kept
    private volatile boolean ending;
    private int closeCode = 1006;
    private String closeReason = "";
    private boolean closeRemote;

    public WebSocketClient(URI serverUri, Draft draft, Map<String, String> httpHeaders, int connectTimeout) {
        this.uri = serverUri;
        this.draft = draft;
        this.headers = httpHeaders;
        this.connectTimeout = connectTimeout;
    }

    public abstract void onOpen(ServerHandshake handshake);

    public abstract void onMessage(String message);

    public abstract void onClose(int code, String reason, boolean remote);

    public abstract void onError(Exception ex);

    /** Answers a ping with a pong carrying the same payload. */
    public void onWebsocketPing(WebSocket conn, Framedata f) {
        sendFrame(Draft.PONG, f.getPayloadData());
    }

    public void onWebsocketPong(WebSocket conn, Framedata f) {
    }

    /** getURI */
    public URI e() {
        return uri;
    }

    /** getReadyState */
    public READYSTATE h() {
        return state;
    }

    /** isOpen */
    public boolean i() {
        return state == READYSTATE.OPEN;
    }

    /** isClosed */
    public boolean j() {
        return state == READYSTATE.CLOSED;
    }

    /** isClosing */
    public boolean k() {
        return state == READYSTATE.CLOSING;
    }

    /** setConnectionLostTimeout: ping every that many seconds, drop the connection when nothing came back; 0 = off. */
    public void b_(int seconds) {
        lostTimeout = seconds;
    }

    /** connect: starts the connection on a new thread. */
    public void f() {
        synchronized (this) {
            if (thread != null)
                throw new IllegalStateException("WebSocketClient objects are not reuseable");
            state = READYSTATE.CONNECTING;
            thread = new Thread(this::run, "WebSocketClient-" + uri.getHost());
        }
        thread.setDaemon(true);
        thread.start();
    }

    /** send(String) */
    public void b(String text) {
        if (state != READYSTATE.OPEN)
            throw new IllegalStateException("websocket not connected");
        sendFrame(Draft.TEXT, text.getBytes(StandardCharsets.UTF_8));
    }

    /** close() */
    public void g() {
        b(1000, "");
    }

    /** close(code, reason): sends a close frame; onClose follows when the server answers or the socket ends. */
    public void b(int code, String reason) {
        synchronized (this) {
            if (state == READYSTATE.CLOSING || state == READYSTATE.CLOSED)
                return;
            ending = true;
            closeCode = code;
            closeReason = reason;
            closeRemote = false;
            if (state == READYSTATE.NOT_YET_CONNECTED) {
                state = READYSTATE.CLOSED;
                return;
            }
            boolean open = state == READYSTATE.OPEN;
            state = READYSTATE.CLOSING;
            if (!open) {
                closeSocket();
                return;
            }
        }
        byte[] utf = reason == null ? new byte[0] : reason.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[2 + utf.length];
        payload[0] = (byte) (code >> 8);
        payload[1] = (byte) code;
        System.arraycopy(utf, 0, payload, 2, utf.length);
        sendFrame(Draft.CLOSE, payload);
        // a server that never answers the close does not keep the socket
        TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                closeSocket();
            }
        }, Math.max(connectTimeout, 1000));
    }

    private void run() {
        InputStream in;
        ServerHandshake handshake;
        try {
            boolean tls = "wss".equalsIgnoreCase(uri.getScheme());
            int port = uri.getPort() != -1 ? uri.getPort() : tls ? 443 : 80;
            Socket s = new Socket();
            socket = s;
            s.connect(new InetSocketAddress(uri.getHost(), port), connectTimeout);
            if (tls) {
                s = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, uri.getHost(), port, true);
                socket = s;
            }
            s.setSoTimeout(connectTimeout);
            in = new BufferedInputStream(s.getInputStream());
            out = s.getOutputStream();
            String key = draft.createKey();
            write(request(key, port).getBytes(StandardCharsets.ISO_8859_1));
            handshake = readHandshake(in, key);
            s.setSoTimeout(0);
        } catch (Exception ex) {
            boolean closed = ending;
            state = READYSTATE.CLOSED;
            closeSocket();
            if (closed) {
                onClose(closeCode, closeReason, false);
            } else {
                onError(ex);
                onClose(-1, String.valueOf(ex.getMessage()), false);
            }
            return;
        }
        synchronized (this) {
            if (state == READYSTATE.CONNECTING)
                state = READYSTATE.OPEN;
        }
        lastReceived = System.currentTimeMillis();
        startLostTimer();
        if (state == READYSTATE.OPEN)
            dispatch(() -> onOpen(handshake));
        readLoop(in);
        if (lostTask != null)
            lostTask.cancel();
        state = READYSTATE.CLOSED;
        closeSocket();
        onClose(closeCode, closeReason, closeRemote);
    }

    private void readLoop(InputStream in) {
        ByteArrayOutputStream message = null;
        int messageOpcode = Draft.TEXT;
        try {
            while (true) {
                Framedata frame = draft.readFrame(in);
                lastReceived = System.currentTimeMillis();
                if (b.c.d_2.b_4)
                    Log.d("WebSocketClient", "in: opcode " + frame.getOpcode() + ", " + frame.getPayloadData().length + " bytes");
                int opcode = frame.getOpcode();
                if (opcode == Draft.TEXT || opcode == Draft.BINARY || opcode == Draft.CONTINUOUS) {
                    if (opcode != Draft.CONTINUOUS) {
                        message = new ByteArrayOutputStream();
                        messageOpcode = opcode;
                    }
                    if (message == null)
                        continue;
                    message.write(frame.getPayloadData());
                    if (frame.isFin()) {
                        byte[] bytes = message.toByteArray();
                        message = null;
                        // binary messages have no listener in this client
                        if (messageOpcode == Draft.TEXT)
                            dispatch(() -> onMessage(new String(bytes, StandardCharsets.UTF_8)));
                    }
                } else if (opcode == Draft.PING) {
                    dispatch(() -> onWebsocketPing(this, frame));
                } else if (opcode == Draft.PONG) {
                    dispatch(() -> onWebsocketPong(this, frame));
                } else if (opcode == Draft.CLOSE) {
                    byte[] p = frame.getPayloadData();
                    int code = p.length >= 2 ? ((p[0] & 0xFF) << 8) | (p[1] & 0xFF) : 1005;
                    synchronized (this) {
                        if (!ending) {
                            ending = true;
                            closeCode = code;
                            closeReason = p.length > 2 ? new String(p, 2, p.length - 2, StandardCharsets.UTF_8) : "";
                            closeRemote = true;
                            state = READYSTATE.CLOSING;
                            sendFrame(Draft.CLOSE, p.length >= 2 ? new byte[]{p[0], p[1]} : new byte[0]);
                        }
                    }
                    return;
                }
            }
        } catch (IOException ex) {
            if (!ending) {
                if (!(ex instanceof EOFException))
                    onError(ex);
                closeCode = 1006;
                closeReason = "";
                closeRemote = true;
            }
        }
    }

    private void dispatch(Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException ex) {
            onError(ex);
        }
    }

    private void startLostTimer() {
        if (lostTimeout <= 0)
            return;
        final long period = lostTimeout * 1000L;
        lostTask = new TimerTask() {
            @Override
            public void run() {
                if (state != READYSTATE.OPEN) {
                    cancel();
                } else if (System.currentTimeMillis() - lastReceived > period * 3 / 2) {
                    synchronized (WebSocketClient.this) {
                        ending = true;
                        closeCode = 1006;
                        closeReason = "The connection was lost";
                        closeRemote = false;
                    }
                    closeSocket();
                } else {
                    sendFrame(Draft.PING, new byte[0]);
                }
            }
        };
        TIMER.schedule(lostTask, period, period);
    }

    private String request(String key, int port) {
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null)
            path += "?" + uri.getRawQuery();
        StringBuilder sb = new StringBuilder();
        sb.append("GET ").append(path).append(" HTTP/1.1\r\n");
        sb.append("Host: ").append(uri.getHost()).append(uri.getPort() != -1 ? ":" + port : "").append("\r\n");
        sb.append("Upgrade: websocket\r\nConnection: Upgrade\r\n");
        sb.append("Sec-WebSocket-Key: ").append(key).append("\r\nSec-WebSocket-Version: 13\r\n");
        if (headers != null)
            for (Map.Entry<String, String> h : headers.entrySet())
                if (h.getValue() != null)
                    sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        return sb.append("\r\n").toString();
    }

    private ServerHandshake readHandshake(InputStream in, String key) throws IOException {
        String status = readLine(in);
        String[] parts = status.split(" ");
        int code = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        Map<String, String> fields = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0)
                fields.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        if (code != 101)
            throw new IOException("Invalid handshake response: " + status);
        if (!draft.acceptFor(key).equals(fields.get("sec-websocket-accept")))
            throw new IOException("Invalid handshake response: wrong Sec-WebSocket-Accept");
        return new ServerHandshake(fields);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1)
                throw new EOFException("handshake ended early");
            if (c != '\r')
                sb.append((char) c);
        }
        return sb.toString();
    }

    private void sendFrame(int opcode, byte[] payload) {
        if (b.c.d_2.b_4)
            Log.d("WebSocketClient", "out: opcode " + opcode + ", " + payload.length + " bytes");
        try {
            write(draft.createFrame(opcode, payload));
        } catch (IOException ex) {
            onError(ex);
            closeSocket();
        }
    }

    private void write(byte[] data) throws IOException {
        synchronized (writeLock) {
            if (out == null)
                throw new IOException("websocket not connected");
            out.write(data);
            out.flush();
        }
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
