// Stand-in for Java-WebSocket's org.java_websocket.drafts.Draft: the wire protocol a client speaks
// (handshake key and frame coding).
package org.java_websocket.drafts;

import java.io.IOException;
import java.io.InputStream;

import org.java_websocket.framing.Framedata;

public abstract class Draft {

    public static final int CONTINUOUS = 0, TEXT = 1, BINARY = 2, CLOSE = 8, PING = 9, PONG = 10;

    /** A fresh Sec-WebSocket-Key value. */
    public abstract String createKey();

    /** The Sec-WebSocket-Accept value a server must answer for the key. */
    public abstract String acceptFor(String key);

    /** One complete client frame (masked) for the opcode and payload. */
    public abstract byte[] createFrame(int opcode, byte[] payload);

    /** Reads one frame; throws EOFException at the end of the stream. */
    public abstract Framedata readFrame(InputStream in) throws IOException;
}
