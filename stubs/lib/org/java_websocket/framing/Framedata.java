// Stand-in for Java-WebSocket's org.java_websocket.framing.Framedata: one received websocket frame.
package org.java_websocket.framing;

public class Framedata {

    private final boolean fin;
    private final int opcode;
    private final byte[] payload;

    public Framedata(boolean fin, int opcode, byte[] payload) {
        this.fin = fin;
        this.opcode = opcode;
        this.payload = payload;
    }

    public boolean isFin() {
        return fin;
    }

    public int getOpcode() {
        return opcode;
    }

    public byte[] getPayloadData() {
        return payload;
    }
}
