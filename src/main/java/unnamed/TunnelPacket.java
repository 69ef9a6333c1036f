/*
 * Parses a raw IP packet in place using absolute offsets only, then narrows the buffer's limit to
 * the IP length and moves its position to the transport payload. The same object then acts as a
 * reply template: encodeInto and writeInto build an IP header with swapped addresses at the start
 * of another buffer, fill in a TCP or UDP header with swapped ports, and checksum the payload the
 * caller already placed after those headers. While parsing, port-53 traffic is flagged so that
 * routing elsewhere can treat DNS specially.
 */
package unnamed;

import com.drarobex.main.LchaService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 从 TUN 读出的一个 IP 包（IPv4/IPv6 + TCP/UDP）的解析结果。
 * 解析后缓冲区的 position 位于传输层负载的起点；同一对象也是该流回写给应用时的报头模板
 * （{@link #encodeInto} 写 TCP 回包报头，{@link #writeInto} 写 UDP 回包报头，源/目的互换，校验和齐全）。
 */
public class TunnelPacket {

    public static final int PROTOCOL_TCP = 6;
    public static final int PROTOCOL_UDP = 17;

    /**
     * Set only after a version-6 header of at least 40 bytes is seen. It also selects the reply
     * header size and the checksum address range.
     */
    public boolean ipv6;
    /** IP 协议号（IPv6 为首部的下一首部字段）。 */
    public int protocol;
    public InetAddress sourceAddress;
    public InetAddress destinationAddress;
    /** TCP 报头视图，非 TCP 包为 null。 */
    public Segment tcpHeader;
    /** UDP 报头视图，非 UDP 包为 null。 */
    public Header udpHeader;
    /** 读包用的缓冲区，position 位于负载起点。 */
    public ByteBuffer buffer;
    /** 不经节点、直连目的地址。 */
    public boolean direct;
    /** 发往隧道公布的远端 DNS 的查询：经节点时保留原目的地址。 */
    public boolean dnsProxied;
    /** 查询节点自身域名的 DNS 包：任何模式下都直连，免得解析节点还要经过节点。 */
    public boolean forceDirect;
    public boolean handled;
    public boolean connected;

    /** 端口视图：port 为目的端口，sourcePort 为源端口。 */
    public static class Header {
        public int port;
        public int sourcePort;
        public int protocol;
    }

    /** TCP 报头视图。 */
    public static class Segment extends Header {
        public long sequence;
        /** 对方的确认号（ACK 字段）。 */
        public long acknowledgement;
        /**
         * Raw TCP flag byte, tested by the is* methods on standard bits; for example, a SYN-ACK
         * byte 0x12 answers true to both isSyn and isAck.
         */
        public int flags;
        public int window;

        public boolean isFin() {
            return (flags & 0x01) != 0;
        }

        public boolean isSyn() {
            return (flags & 0x02) != 0;
        }

        public boolean isRst() {
            return (flags & 0x04) != 0;
        }

        public boolean isAck() {
            return (flags & 0x10) != 0;
        }
    }

    /**
     * Fills fields only as far as the bytes allow. A packet under 20 bytes, an unknown version, a
     * non-first IPv4 fragment, or a short transport header leaves the matching fields null or
     * false, so callers check isTcp or isUdp first. InetAddress.getByAddress accepts the 4- and
     * 16-byte arrays used here.
     */
    public TunnelPacket(ByteBuffer buffer) throws UnknownHostException {
        this.buffer = buffer;
        // All reads are relative to the starting position, so a packet that begins at a non-zero
        // position still parses.
        int start = buffer.position();
        int end = buffer.limit();
        if (end - start < 20) {
            return;
        }
        // The high nibble of the first byte is the IP version: 0x45 gives 4 and 0x60 gives 6.
        int version = (buffer.get(start) >> 4) & 0x0F;
        int transport;
        if (version == 4) {
            // IHL counts 32-bit words, so the usual low nibble 5 means a 20-byte header.
            int headerLength = (buffer.get(start) & 0x0F) * 4;
            int totalLength = buffer.getShort(start + 2) & 0xFFFF;
            // The mask keeps the 13-bit fragment offset and drops the three flag bits.
            int fragmentOffset = buffer.getShort(start + 6) & 0x1FFF;
            protocol = buffer.get(start + 9) & 0xFF;
            sourceAddress = InetAddress.getByAddress(bytes(buffer, start + 12, 4));
            destinationAddress = InetAddress.getByAddress(bytes(buffer, start + 16, 4));
            // Trims trailing bytes beyond the IP total length, such as padding from a larger read,
            // but never moves the end past the bytes present. A total length smaller than the
            // header is ignored.
            if (totalLength >= headerLength && start + totalLength < end) {
                end = start + totalLength;
            }
            // Later fragments carry no transport header, so only the addresses and protocol are
            // kept, and the limit stays as read.
            if (fragmentOffset != 0) {
                return;
            }
            transport = start + headerLength;
        } else if (version == 6) {
            // The fixed IPv6 header is 40 bytes; a shorter read is abandoned before ipv6 is set.
            if (end - start < 40) {
                return;
            }
            ipv6 = true;
            int payloadLength = buffer.getShort(start + 4) & 0xFFFF;
            // Extension headers are not walked, so a packet whose next header is not TCP or UDP
            // gets no transport view.
            protocol = buffer.get(start + 6) & 0xFF;
            sourceAddress = InetAddress.getByAddress(bytes(buffer, start + 8, 16));
            destinationAddress = InetAddress.getByAddress(bytes(buffer, start + 24, 16));
            // Same trimming as for IPv4, but here the payload length excludes the 40-byte fixed
            // header.
            if (start + 40 + payloadLength < end) {
                end = start + 40 + payloadLength;
            }
            transport = start + 40;
        } else {
            return;
        }
        ((Buffer) buffer).limit(end);
        // The limit has just been cut to the IP end, so the payload callers read stops there. TCP
        // requires its full 20-byte base header.
        if (protocol == PROTOCOL_TCP && end - transport >= 20) {
            Segment segment = new Segment();
            segment.protocol = protocol;
            segment.sourcePort = buffer.getShort(transport) & 0xFFFF;
            segment.port = buffer.getShort(transport + 2) & 0xFFFF;
            // Masking keeps values above 2^31 positive; for example, bytes FF FF FF FF read as
            // 4294967295 rather than -1.
            segment.sequence = buffer.getInt(transport + 4) & 0xFFFFFFFFL;
            segment.acknowledgement = buffer.getInt(transport + 8) & 0xFFFFFFFFL;
            // The data offset counts 32-bit words: 5 means 20 bytes, and 8 means 32 bytes, of
            // which 12 are options.
            int dataOffset = ((buffer.get(transport + 12) >> 4) & 0x0F) * 4;
            segment.flags = buffer.get(transport + 13) & 0xFF;
            segment.window = buffer.getShort(transport + 14) & 0xFFFF;
            // The next step places the position after any options. An offset under 20 is treated
            // as 20 and the result is capped at end, so a header claiming 60 bytes in a 40-byte
            // segment leaves an empty payload.
            tcpHeader = segment;
            ((Buffer) buffer).position(Math.min(transport + Math.max(dataOffset, 20), end));
            // For TCP, only the destination is compared with the remote DNS; the question name is
            // not read, so forceDirect stays false.
            dnsProxied = segment.port == 53 && isRemoteDns();
        } else if (protocol == PROTOCOL_UDP && end - transport >= 8) {
            Header header = new Header();
            header.protocol = protocol;
            header.sourcePort = buffer.getShort(transport) & 0xFFFF;
            header.port = buffer.getShort(transport + 2) & 0xFFFF;
            udpHeader = header;
            ((Buffer) buffer).position(transport + 8);
            // The position now sits just after the 8-byte UDP header, which is where questionName
            // expects the 12-byte DNS header to start.
            if (header.port == 53) {
                dnsProxied = isRemoteDns();
                String name = questionName(buffer);
                // A name that could not be read gives null and leaves forceDirect false.
                forceDirect = name != null && NodeManager.isHostBlocked(name);
            }
        }
    }

    public boolean isTcp() {
        return tcpHeader != null;
    }

    public boolean isUdp() {
        return udpHeader != null;
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    public void markHandled() {
        handled = true;
    }

    public void markConnected() {
        connected = true;
    }

    /**
     * 在 buf 开头写回给应用的 IP + TCP 报头（40 或 60 字节），负载已在报头之后，长度 payloadLength；
     * position 停在包尾。
     */
    public void encodeInto(ByteBuffer buf, byte flags, long sequence, long ack, int payloadLength) {
        // No IP or TCP options are written, so the headers are always 20 or 40 bytes of IP plus 20
        // bytes of TCP.
        int ipLength = ipv6 ? 40 : 20;
        // Example: 100 payload bytes over IPv4 give a tcpLength of 120 and a 140-byte packet, and
        // the position ends at 140.
        int tcpLength = 20 + payloadLength;
        ((Buffer) buf).limit(buf.capacity());
        // The limit was just opened to capacity, so absolute puts up to the packet end cannot
        // fail. The IP header must go in first because the checksum reads the addresses back from
        // it.
        writeIpHeader(buf, PROTOCOL_TCP, tcpLength);
        int t = ipLength;
        // Ports are swapped, so the reply's source is the port the app connected to.
        buf.putShort(t, (short) tcpHeader.port);
        buf.putShort(t + 2, (short) tcpHeader.sourcePort);
        // Casting to int keeps the low 32 bits, which is the wire form of an unsigned sequence
        // number.
        buf.putInt(t + 4, (int) sequence);
        buf.putInt(t + 8, (int) ack);
        // Data offset 5 in the upper nibble announces a 20-byte header.
        buf.put(t + 12, (byte) (5 << 4));
        buf.put(t + 13, flags);
        // Advertises the largest unscaled window, 65535.
        buf.putShort(t + 14, (short) 0xFFFF);
        // The checksum field must be zero while the sum is taken; the result then overwrites the
        // same offset.
        buf.putShort(t + 16, (short) 0);
        buf.putShort(t + 18, (short) 0);
        buf.putShort(t + 16, (short) transportChecksum(buf, PROTOCOL_TCP, t, tcpLength));
        ((Buffer) buf).position(ipLength + tcpLength);
    }

    /**
     * 在 buf 开头写回给应用的 IP + UDP 报头（28 或 48 字节），负载已在报头之后，长度 payloadLength；
     * position 停在包尾。
     */
    public void writeInto(ByteBuffer buf, int payloadLength) {
        int ipLength = ipv6 ? 40 : 20;
        // Example: 30 payload bytes over IPv6 give a udpLength of 38 and a 78-byte packet.
        int udpLength = 8 + payloadLength;
        ((Buffer) buf).limit(buf.capacity());
        writeIpHeader(buf, PROTOCOL_UDP, udpLength);
        int u = ipLength;
        buf.putShort(u, (short) udpHeader.port);
        buf.putShort(u + 2, (short) udpHeader.sourcePort);
        buf.putShort(u + 4, (short) udpLength);
        buf.putShort(u + 6, (short) 0);
        int sum = transportChecksum(buf, PROTOCOL_UDP, u, udpLength);
        // A computed sum of 0 is sent as 0xFFFF, because 0 in this field means that no checksum
        // was computed.
        buf.putShort(u + 6, (short) (sum == 0 ? 0xFFFF : sum));
        ((Buffer) buf).position(ipLength + udpLength);
    }

    /** 回包的 IP 报头：源为本包的目的地址，目的为本包的源地址。 */
    private void writeIpHeader(ByteBuffer buf, int transportProtocol, int transportLength) {
        // The reply appears to come from the original destination. getAddress returns 4 or 16
        // bytes, matching the version that was parsed.
        byte[] src = destinationAddress.getAddress();
        byte[] dst = sourceAddress.getAddress();
        if (ipv6) {
            // Version 6 with zero traffic class and flow label, and a hop limit of 64.
            buf.putInt(0, 0x60000000);
            buf.putShort(4, (short) transportLength);
            buf.put(6, (byte) transportProtocol);
            buf.put(7, (byte) 64);
            for (int i = 0; i < 16; i++) {
                buf.put(8 + i, src[i]);
                buf.put(24 + i, dst[i]);
            }
        } else {
            // 0x45 means version 4 with a 20-byte header. The header then gets identification 0,
            // 0x4000 (Don't Fragment) and TTL 64.
            buf.put(0, (byte) 0x45);
            buf.put(1, (byte) 0);
            buf.putShort(2, (short) (20 + transportLength));
            buf.putShort(4, (short) 0);
            buf.putShort(6, (short) 0x4000);
            buf.put(8, (byte) 64);
            buf.put(9, (byte) transportProtocol);
            // The header checksum is zeroed first, then the sum over all 20 bytes is written into
            // the same field.
            buf.putShort(10, (short) 0);
            for (int i = 0; i < 4; i++) {
                buf.put(12 + i, src[i]);
                buf.put(16 + i, dst[i]);
            }
            buf.putShort(10, (short) finish(sum(buf, 0, 20, 0)));
        }
    }

    /** 传输层校验和：伪首部 + 报头 + 负载。 */
    private int transportChecksum(ByteBuffer buf, int transportProtocol, int offset, int length) {
        // The pseudo-header addresses are read from the reply IP header already in buf, at bytes
        // 12–19 for IPv4 and 8–39 for IPv6, so writeIpHeader has to run first.
        int addressStart = ipv6 ? 8 : 12;
        int addressLength = ipv6 ? 32 : 8;
        long sum = sum(buf, addressStart, addressLength, 0);
        // Adding the protocol and length as plain numbers gives the same one's-complement result
        // as summing their 16-bit words.
        sum += transportProtocol;
        sum += length;
        return finish(sum(buf, offset, length, sum));
    }

    /**
     * Adds big-endian 16-bit words into a wide accumulator. An odd last byte is padded with a zero
     * low byte, so a trailing 0xAB adds 0xAB00.
     */
    private static long sum(ByteBuffer buf, int offset, int length, long sum) {
        int i = offset;
        int end = offset + length;
        for (; i + 1 < end; i += 2) {
            sum += buf.getShort(i) & 0xFFFF;
        }
        if (i < end) {
            sum += (buf.get(i) & 0xFF) << 8;
        }
        return sum;
    }

    /**
     * Folds the carries back into 16 bits, then inverts: 0x1A2B3 becomes 0xA2B3 + 0x1 = 0xA2B4,
     * giving 0x5D4B.
     */
    private static int finish(long sum) {
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) (~sum & 0xFFFF);
    }

    /**
     * Copies with absolute gets so that parsing never moves the buffer's position.
     */
    private static byte[] bytes(ByteBuffer buffer, int offset, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = buffer.get(offset + i);
        }
        return out;
    }

    /**
     * Compares the destination, as text, with the tunnel's announced remote DNS addresses for IPv4
     * and IPv6.
     */
    private boolean isRemoteDns() {
        String host = destinationAddress.getHostAddress();
        return host.equals(LchaService.remoteDns) || host.equals(LchaService.remoteDnsV6);
    }

    /** DNS 查询的第一个问题名（点分），读不出时返回 null；不移动 position。 */
    private static String questionName(ByteBuffer buffer) {
        // Skips the fixed 12-byte DNS header to reach the first question's labels.
        int i = buffer.position() + 12;
        int end = buffer.limit();
        StringBuilder name = new StringBuilder();
        // Labels are length-prefixed: 3 a b c 2 d e 0 yields "abc.de".
        while (i < end) {
            int length = buffer.get(i) & 0xFF;
            if (length == 0) {
                return name.toString();
            }
            // Any length over 63, including a compression pointer, is not followed; a label that
            // runs past the limit also gives null.
            if (length > 63 || i + 1 + length > end) {
                return null;
            }
            if (name.length() > 0) {
                name.append('.');
            }
            for (int k = 1; k <= length; k++) {
                // Each byte becomes one char, so bytes above 0x7F map to their Latin-1 characters.
                name.append((char) (buffer.get(i + k) & 0xFF));
            }
            i += 1 + length;
        }
        // Running out of bytes before the terminating zero length gives null.
        return null;
    }
}
