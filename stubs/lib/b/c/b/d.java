// Stand-in for Java-WebSocket's RFC 6455 draft (drafts.Draft_17 / Draft_6455), ProGuard name b.c.b.d.
package b.c.b;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import org.java_websocket.drafts.Draft;
import org.java_websocket.framing.Framedata;

public class d extends Draft {

    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private final SecureRandom random = new SecureRandom();

    @Override
    public String createKey() {
        byte[] key = new byte[16];
        random.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    @Override
    public String acceptFor(String key) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            return Base64.getEncoder().encodeToString(sha1.digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] createFrame(int opcode, byte[] payload) {
        int len = payload.length;
        int head = len < 126 ? 2 : len <= 0xFFFF ? 4 : 10;
        byte[] frame = new byte[head + 4 + len];
        frame[0] = (byte) (0x80 | opcode);
        if (len < 126) {
            frame[1] = (byte) (0x80 | len);
        } else if (head == 4) {
            frame[1] = (byte) (0x80 | 126);
            frame[2] = (byte) (len >> 8);
            frame[3] = (byte) len;
        } else {
            frame[1] = (byte) (0x80 | 127);
            for (int i = 0; i < 8; i++)
                frame[2 + i] = (byte) ((long) len >> (56 - 8 * i));
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        System.arraycopy(mask, 0, frame, head, 4);
        for (int i = 0; i < len; i++)
            frame[head + 4 + i] = (byte) (payload[i] ^ mask[i & 3]);
        return frame;
    }

    @Override
    public Framedata readFrame(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int b0 = data.readUnsignedByte();
        int b1 = data.readUnsignedByte();
        long len = b1 & 0x7F;
        if (len == 126)
            len = data.readUnsignedShort();
        else if (len == 127)
            len = data.readLong();
        if (len < 0 || len > Integer.MAX_VALUE - 8)
            throw new IOException("frame too large: " + len);
        byte[] mask = null;
        if ((b1 & 0x80) != 0) {
            mask = new byte[4];
            data.readFully(mask);
        }
        byte[] payload = new byte[(int) len];
        data.readFully(payload);
        if (mask != null)
            for (int i = 0; i < payload.length; i++)
                payload[i] ^= mask[i & 3];
        return new Framedata((b0 & 0x80) != 0, b0 & 0x0F, payload);
    }
}
