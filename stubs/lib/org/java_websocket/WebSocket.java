// Stand-in for Java-WebSocket's org.java_websocket.WebSocket: the connection type and its ready states.
package org.java_websocket;

public interface WebSocket {

    enum READYSTATE { NOT_YET_CONNECTED, CONNECTING, OPEN, CLOSING, CLOSED }
}
