/*
 * Hand-builds IPv4 or IPv6 packets carrying TCP or UDP, and verifies the checksums of packets the
 * engine writes back. The IP version follows the source literal: a 16-byte address yields an IPv6
 * header. Packets built here leave every checksum field zero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/** Builds the IP packets an app writes into the TUN, and checks the ones the engine writes back. */
public final class Packets {
    private Packets() {
    }

    public static ByteBuffer tcp(String src, int sport, String dst, int dport, int flags, long seq, long ack, byte[] data) {
        ByteBuffer t = ByteBuffer.allocate(20 + data.length);
        // 0x50 sets a data offset of five words, a 20-byte header with no options. The final
        // putInt zeroes the checksum and the urgent pointer.
        t.putShort((short) sport).putShort((short) dport).putInt((int) seq).putInt((int) ack)
                .put((byte) 0x50).put((byte) flags).putShort((short) 0xFFFF).putInt(0).put(data);
        return ip(src, dst, 6, t.array());
    }

    public static ByteBuffer udp(String src, int sport, String dst, int dport, byte[] data) {
        ByteBuffer u = ByteBuffer.allocate(8 + data.length);
        u.putShort((short) sport).putShort((short) dport).putShort((short) (8 + data.length)).putShort((short) 0).put(data);
        return ip(src, dst, 17, u.array());
    }

    public static ByteBuffer ip(String src, String dst, int protocol, byte[] transport) {
        byte[] s = address(src);
        byte[] d = address(dst);
        // One 1500-byte buffer: a transport over 1480 bytes on IPv4, or 1460 on IPv6, throws
        // BufferOverflowException.
        ByteBuffer b = ByteBuffer.allocate(1500);
        if (s.length == 16) {
            b.putInt(0x60000000).putShort((short) transport.length).put((byte) protocol).put((byte) 64);
        } else {
            b.put((byte) 0x45).put((byte) 0).putShort((short) (20 + transport.length)).putInt(0)
                    .put((byte) 64).put((byte) protocol).putShort((short) 0);
        }
        // flip leaves position 0 and the limit at the packet's end, ready to be read.
        b.put(s).put(d).put(transport).flip();
        return b;
    }

    /** A DNS query for one name. */
    public static byte[] dnsQuery(String name) {
        // Size is 12 header bytes, name.length() + 1 for the length-prefixed labels, a zero root
        // byte and four bytes of type and class: a.b gives 21.
        ByteBuffer q = ByteBuffer.allocate(18 + name.length());
        // Flags 0x0100 ask for recursion; there is one question and no other records.
        q.putShort((short) 0x1234).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) {
            q.put((byte) label.length()).put(label.getBytes());
        }
        q.put((byte) 0).putShort((short) 1).putShort((short) 1);
        return q.array();
    }

    /** Parses a packet the engine left for the TUN (position at its end, as the TUN writer takes it). */
    public static TunnelPacket written(ByteBuffer out) throws UnknownHostException {
        // A flipped duplicate, so the caller's buffer keeps its position and limit.
        ByteBuffer copy = out.duplicate();
        copy.flip();
        assertChecksums(copy);
        return new TunnelPacket(copy);
    }

    public static byte[] payload(TunnelPacket packet) {
        byte[] data = new byte[packet.buffer.remaining()];
        packet.buffer.duplicate().get(data);
        return data;
    }

    /** The IPv4 header sum and the transport sum over the pseudo header must both come out as 0xFFFF. */
    public static void assertChecksums(ByteBuffer p) {
        boolean v6 = (p.get(0) >> 4 & 0x0F) == 6;
        // Assumes an IPv4 header of exactly 20 bytes, without options.
        int header = v6 ? 40 : 20;
        int length = p.limit() - header;
        if (!v6) {
            assertEquals("ip checksum", 0xFFFF, fold(sum(p, 0, 20)));
        }
        // The pseudo header is both addresses, the protocol byte and the transport length.
        long pseudo = sum(p, v6 ? 8 : 12, v6 ? 32 : 8) + (p.get(v6 ? 6 : 9) & 0xFF) + length;
        assertEquals("transport checksum", 0xFFFF, fold(pseudo + sum(p, header, length)));
    }

    private static long sum(ByteBuffer p, int from, int length) {
        long sum = 0;
        for (int i = 0; i < length; i++) {
            // Even offsets are high bytes of 16-bit words, so an odd final byte gets a zero low
            // byte.
            sum += (p.get(from + i) & 0xFF) << (i % 2 == 0 ? 8 : 0);
        }
        return sum;
    }

    /**
     * Adds carries back in until 16 bits remain, e.g. 0x1FFFE folds to 0xFFFF.
     */
    private static int fold(long sum) {
        while (sum >> 16 != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) sum;
    }

    private static byte[] address(String literal) {
        try {
            return InetAddress.getByName(literal).getAddress();
        } catch (UnknownHostException e) {
            throw new AssertionError(e);
        }
    }
}
