/*
 * Checks TunnelPacket on packets built by Packets. It covers IPv4/TCP and IPv6/UDP header parsing
 * with the payload left after the headers, and the rejection of fragments and short buffers. It
 * also covers the forceDirect mark on DNS queries for a host blocked through NodeManager, and
 * encodeInto and writeInto replies read back through Packets.written with both endpoints swapped.
 * Only the static NodeManager host list is shared between tests.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarobex.shadow.host.ProcessReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class TunnelPacketTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    @Test
    public void parsesTheHeadersAndLeavesThePayloadNext() throws Exception {
        // 0xFFFFFFF0 is 4294967280, or -16 as a signed int, so the sequence assertion checks that
        // the field is read unsigned into a long; flags 0x18 are ACK (0x10) plus PSH (0x08).
        ByteBuffer raw = Packets.tcp("10.1.0.2", 40000, "203.0.113.5", 443, 0x18, 0xFFFFFFF0L, 0x80000001L, "hi".getBytes());
        // The payload must still come out as exactly "hi", so its end has to follow the IP total
        // length, not the buffer limit.
        raw.limit(raw.limit() + 6); // link padding after the IP total length
        TunnelPacket tcp = new TunnelPacket(raw);
        assertTrue(tcp.isTcp());
        assertFalse(tcp.isUdp());
        assertEquals("10.1.0.2", tcp.sourceAddress.getHostAddress());
        assertEquals("203.0.113.5", tcp.destinationAddress.getHostAddress());
        assertEquals(40000, tcp.tcpHeader.sourcePort);
        assertEquals(443, tcp.tcpHeader.port);
        assertEquals(0xFFFFFFF0L, tcp.tcpHeader.sequence);
        assertEquals(0x80000001L, tcp.tcpHeader.acknowledgement);
        assertTrue(tcp.tcpHeader.isAck());
        assertFalse(tcp.tcpHeader.isSyn() || tcp.tcpHeader.isFin() || tcp.tcpHeader.isRst());
        assertArrayEquals("hi".getBytes(), Packets.payload(tcp));

        TunnelPacket udp = new TunnelPacket(Packets.udp("fd00::2", 5000, "2001:db8::1", 9000, "ping".getBytes()));
        assertTrue(udp.ipv6 && udp.isUdp());
        assertEquals(5000, udp.udpHeader.sourcePort);
        assertEquals(9000, udp.udpHeader.port);
        assertArrayEquals("ping".getBytes(), Packets.payload(udp));

        ByteBuffer fragment = Packets.tcp("10.1.0.2", 40000, "203.0.113.5", 443, 0x10, 1, 1, new byte[8]);
        // Offset 6 of the IPv4 header holds the flags and fragment offset; 0x0010 means 16
        // eight-byte units, 128 bytes in, so this is a later fragment with no TCP header of its
        // own.
        fragment.putShort(6, (short) 0x0010);
        assertFalse(new TunnelPacket(fragment).isTcp());
        // Twelve zero bytes are shorter than an IP header; parsing them must not throw, only
        // report no TCP.
        assertFalse(new TunnelPacket(ByteBuffer.wrap(new byte[12])).isTcp());
    }

    @Test
    public void aDnsQueryForANodesHostNameIsMarkedToGoDirect() throws Exception {
        NodeManager.blockHost("node7.example.net");
        try {
            assertTrue(new TunnelPacket(Packets.udp("10.1.0.2", 5353, "198.51.100.53", 53,
                    Packets.dnsQuery("node7.example.net"))).forceDirect);
            assertFalse(new TunnelPacket(Packets.udp("10.1.0.2", 5353, "198.51.100.53", 53,
                    Packets.dnsQuery("www.example.org"))).forceDirect);
            // The blocked name sent to port 5300 is not marked, so only destination port 53 counts
            // as a lookup here.
            assertFalse(new TunnelPacket(Packets.udp("10.1.0.2", 5353, "198.51.100.53", 5300,
                    Packets.dnsQuery("node7.example.net"))).forceDirect);
        } finally {
            // The host list is static, so it is emptied even after a failed assertion and the
            // blocked name reaches no later test.
            NodeManager.hosts.clear();
        }
    }

    @Test
    public void repliesSwapBothEndsAndCarryValidChecksums() throws Exception {
        TunnelPacket tcp = new TunnelPacket(Packets.tcp("10.1.0.2", 40000, "203.0.113.5", 443, 0x10, 1, 1, new byte[0]));
        ByteBuffer out = ByteBuffer.allocateDirect(1500);
        // The payload sits at 40, after room for the 20-byte IPv4 and 20-byte TCP headers that
        // encodeInto puts in front of it.
        out.position(40);
        out.put("abc".getBytes()); // odd length: the last byte is padded in the sum
        tcp.encodeInto(out, (byte) 0x18, 0xFFFFFFFEL, 8000, 3);
        TunnelPacket reply = Packets.written(out);
        assertEquals("203.0.113.5", reply.sourceAddress.getHostAddress());
        assertEquals("10.1.0.2", reply.destinationAddress.getHostAddress());
        assertEquals(443, reply.tcpHeader.sourcePort);
        assertEquals(40000, reply.tcpHeader.port);
        assertEquals(0xFFFFFFFEL, reply.tcpHeader.sequence);
        assertEquals(8000, reply.tcpHeader.acknowledgement);
        assertEquals(0x18, reply.tcpHeader.flags);
        assertArrayEquals("abc".getBytes(), Packets.payload(reply));

        TunnelPacket udp = new TunnelPacket(Packets.udp("fd00::2", 5000, "2001:db8::1", 9000, new byte[1]));
        out.clear();
        // 48 is the 40-byte IPv6 header plus the 8-byte UDP header.
        out.position(48);
        out.put("pong!".getBytes());
        udp.writeInto(out, 5);
        reply = Packets.written(out);
        assertTrue(reply.ipv6);
        // InetAddress prints IPv6 addresses without :: compression, hence the long form of
        // 2001:db8::1.
        assertEquals("2001:db8:0:0:0:0:0:1", reply.sourceAddress.getHostAddress());
        assertEquals(9000, reply.udpHeader.sourcePort);
        assertEquals(5000, reply.udpHeader.port);
        assertArrayEquals("pong!".getBytes(), Packets.payload(reply));
    }
}
