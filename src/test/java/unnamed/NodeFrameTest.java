/*
 * Checks, byte for byte, the plaintext that each frame builder writes for a node connection before
 * sealing. Every frame starts with a two-byte big-endian stream id and a command byte. An open
 * frame then adds protocol, family, the raw address bytes and a big-endian port, followed by any
 * payload. The connect frame carries a key-length byte and the key ahead of a whole open frame.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.drarobex.shadow.host.ProcessReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** What each frame to a node carries before it is sealed (sealing needs the hidden cipher name). */
@RunWith(RobolectricTestRunner.class)
public class NodeFrameTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    @Test
    public void framesCarryTheStreamIdTheCommandAndTheTarget() throws Exception {
        TcpConnection conn = new TcpConnection("node", true);
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 7);
        conn.setKey(key);

        OpenMessageBuilder open = new OpenMessageBuilder();
        open.id = 0x0102;
        open.connection = conn;
        open.header.protocol = 1;
        open.header.family = 1;
        open.header.address = InetAddress.getByName("203.0.113.5");
        open.header.port = 443;
        open.payload = ByteBuffer.wrap("GET".getBytes());
        // Id 0x0102 gives 1, 2, then command 1. Port 443 is 0x01BB, hence 1 and 0xBB before the
        // payload.
        byte[] openTcp = bytes(1, 2, 1, 1, 1, 203, 0, 113, 5, 1, 0xBB, 'G', 'E', 'T');
        assertArrayEquals(openTcp, plain(open));

        // Writing the open frame moved its payload buffer to the end. Without the rewind, the
        // connect frame would embed the open frame with no GET bytes.
        open.payload.rewind();
        ConnectMessageBuilder connect = new ConnectMessageBuilder();
        connect.connection = conn;
        connect.openMessage = open;
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        first.write(16);
        first.write(key);
        first.write(openTcp);
        assertArrayEquals(first.toByteArray(), plain(connect));

        OpenMessageBuilder openUdp6 = new OpenMessageBuilder();
        openUdp6.id = 3;
        openUdp6.connection = conn;
        openUdp6.header.protocol = 2;
        openUdp6.header.family = 2;
        openUdp6.header.address = InetAddress.getByName("2001:db8::1");
        openUdp6.header.port = 53;
        // An IPv6 target takes all sixteen address bytes, and a frame with no payload ends right
        // after the port.
        assertArrayEquals(bytes(0, 3, 1, 2, 2, 0x20, 0x01, 0x0d, 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 53), plain(openUdp6));

        DataMessageBuilder data = new DataMessageBuilder();
        data.id = 5;
        data.connection = conn;
        data.payload = ByteBuffer.wrap("xy".getBytes());
        assertArrayEquals(bytes(0, 5, 2, 'x', 'y'), plain(data));

        ControlMessageBuilder control = new ControlMessageBuilder();
        control.id = 5;
        control.command = 2;
        control.connection = conn;
        // A control frame carries command 3 followed by its own command value, here 2.
        assertArrayEquals(bytes(0, 5, 3, 2), plain(control));
        conn.closeChannel();
    }

    private static byte[] plain(MessageBuilder builder) {
        ByteBuffer out = ByteBuffer.allocate(builder.plaintextLength());
        builder.writePlaintext(out);
        // The buffer holds exactly plaintextLength bytes, so this proves the declared length and
        // the bytes written agree.
        assertFalse(out.hasRemaining());
        return out.array();
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }
}
