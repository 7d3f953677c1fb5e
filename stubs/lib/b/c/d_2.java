// Stand-in for Java-WebSocket's org.java_websocket.WebSocketImpl (ProGuard name b.c.d_2); only its DEBUG flag is used.
package b.c;

public class d_2 {

    /** DEBUG: when set, clients log every frame they send and receive. */
    public static boolean b_4 = false;
}
