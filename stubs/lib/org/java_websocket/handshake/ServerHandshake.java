// Stand-in for Java-WebSocket's org.java_websocket.handshake.ServerHandshake: the server's upgrade answer.
package org.java_websocket.handshake;

import java.util.Map;

public class ServerHandshake {

    private final Map<String, String> fields;

    /** fields: the response headers, names in lower case */
    public ServerHandshake(Map<String, String> fields) {
        this.fields = fields;
    }

    /** Header value by name, case-insensitive; null when absent. */
    public String getFieldValue(String name) {
        return fields.get(name.toLowerCase(java.util.Locale.ROOT));
    }
}
