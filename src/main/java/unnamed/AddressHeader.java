package unnamed;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * 打开一条流时发给节点的目的地址：协议（1 TCP，2 UDP）、地址族（1 IPv4，2 IPv6）、地址、端口。
 */
public class AddressHeader {
    public byte protocol;
    public byte family;
    public InetAddress address;
    public int port;

    public int length() {
        return 2 + address.getAddress().length + 2;
    }

    public void writeTo(ByteBuffer out) {
        out.put(protocol);
        out.put(family);
        out.put(address.getAddress());
        out.putShort((short) port);
    }
}
