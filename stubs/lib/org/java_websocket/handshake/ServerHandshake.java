// Stand-in for Java-WebSocket's org.java_websocket.handshake.ServerHandshake: the server's upgrade answer.
package org.java_websocket.handshake;

import java.util.Map;

public class ServerHandshake {

    private final Map<String, String> fields;

    /** fields: the response headers, names in lower case */
    public ServerHandshake(Map<String, String> fields) {
        this.fields = fields;
    }
}
