/*
 * Runs a UdpSendLoop and a UdpReadLoop on their own threads for each test, tied together by one
 * selector and one registration queue. The tests drive them end to end: TunnelPackets go into the
 * out queue, loopback DatagramSockets play the remote servers, and relayed replies are read from
 * the tun queue as IP packets. Every wait is capped at five seconds, so a lost datagram fails a
 * test instead of hanging it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.drarobex.main.LchaService;
import com.drarobex.shadow.host.ProcessReset;
import com.drarobex.shadow.host.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UdpRelayTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    /**
     * Packets for the send loop to relay; tun receives the IP packets the read loop builds from
     * replies.
     */
    private final BlockingQueue<TunnelPacket> out = new LinkedBlockingQueue<>();
    private final BlockingQueue<ByteBuffer> tun = new LinkedBlockingQueue<>();
    private Selector selector;
    private UdpSendLoop send;
    private UdpReadLoop read;
    private Thread sendThread;
    private Thread readThread;

    @Before
    public void startLoops() throws Exception {
        ConcurrentLinkedQueue<RegisterRequest> registrations = new ConcurrentLinkedQueue<>();
        selector = Selector.open();
        send = new UdpSendLoop(out, registrations, selector, Engine.service());
        read = new UdpReadLoop(tun, registrations, selector);
        sendThread = Engine.start(send);
        readThread = Engine.start(read);
    }

    @After
    public void stopLoops() throws Exception {
        send.running = false;
        read.running = false;
        // The interrupt and the selector wakeup break a blocking wait on the queue or in select so
        // the cleared flags are seen; the selector is closed only after both joins, each capped at
        // five seconds.
        sendThread.interrupt();
        selector.wakeup();
        sendThread.join(5000);
        readThread.join(5000);
        selector.close();
    }

    @Test
    public void directDatagramsShareOneChannelPerFlowAndRepliesComeBackAsIpPackets() throws Exception {
        // Port 0 lets the system pick a free port, which getLocalPort reads back.
        try (DatagramSocket server = server("127.0.0.1", 0)) {
            int port = server.getLocalPort();
            SocketAddress first = null;
            for (String word : new String[]{"one", "two"}) {
                out.put(new TunnelPacket(Packets.udp("10.1.0.2", 5000, "127.0.0.1", port, word.getBytes())));
                SocketAddress from = answer(server, word, word + "!");
                if (first == null) first = from;
                assertEquals(first, from);
                TunnelPacket reply = reply();
                assertEquals("127.0.0.1", reply.sourceAddress.getHostAddress());
                assertEquals("10.1.0.2", reply.destinationAddress.getHostAddress());
                assertEquals(port, reply.udpHeader.sourcePort);
                assertEquals(5000, reply.udpHeader.port);
                assertArrayEquals((word + "!").getBytes(), Packets.payload(reply));
            }
            assertEquals(1, send.channelCache.size());

            // another app socket to the same server: a flow, a channel and replies of its own
            out.put(new TunnelPacket(Packets.udp("10.1.0.2", 5001, "127.0.0.1", port, "three".getBytes())));
            // Only the app's source port differs, yet the server sees a new sender and the channel
            // cache grows to two.
            assertNotEquals(first, answer(server, "three", "three!"));
            assertEquals(5001, reply().udpHeader.port);
            assertEquals(2, send.channelCache.size());
        }
    }

    @Test
    public void aDirectLookupGoesToTheNetworksResolverAndItsChannelEndsWithTheAnswer() throws Exception {
        // activeDns is static, so the old value is put back in finally for the other tests.
        InetAddress previous = LchaService.activeDns;
        // a loopback resolver of its own on port 53 (the machines run tests as root)
        try (DatagramSocket resolver = server("127.83.0.1", 53)) {
            LchaService.activeDns = resolver.getLocalAddress();
            byte[] query = Packets.dnsQuery("www.example.org");
            out.put(new TunnelPacket(Packets.udp("10.1.0.2", 5353, "198.51.100.53", 53, query)));
            // ISO-8859-1 maps each byte to one char, so the binary query round-trips exactly for
            // the comparison.
            answer(resolver, new String(query, "ISO-8859-1"), "answer");
            TunnelPacket reply = reply();
            assertEquals("198.51.100.53", reply.sourceAddress.getHostAddress());
            assertEquals(53, reply.udpHeader.sourcePort);
            assertArrayEquals("answer".getBytes(), Packets.payload(reply));
            // Unlike the flows in the other test, this lookup's channel must leave the cache after
            // its single answer; the wait allows for the loops doing that on their own threads.
            Screens.await(() -> send.channelCache.isEmpty());
        } finally {
            LchaService.activeDns = previous;
        }
    }

    private static DatagramSocket server(String address, int port) throws Exception {
        DatagramSocket server = new DatagramSocket(port, InetAddress.getByName(address));
        // A receive with nothing to read throws after five seconds instead of blocking the test
        // forever.
        server.setSoTimeout(5000);
        return server;
    }

    /** Receives the expected datagram and answers its sender; returns the sender. */
    private static SocketAddress answer(DatagramSocket server, String expected, String answer) throws Exception {
        // Datagrams longer than 512 bytes are cut to 512 and would fail the comparison.
        DatagramPacket got = new DatagramPacket(new byte[512], 512);
        server.receive(got);
        assertEquals(expected, new String(got.getData(), 0, got.getLength(), "ISO-8859-1"));
        server.send(new DatagramPacket(answer.getBytes(), answer.length(), got.getSocketAddress()));
        return got.getSocketAddress();
    }

    private TunnelPacket reply() throws Exception {
        // A missing reply gives null after five seconds and fails the assertion below.
        ByteBuffer written = tun.poll(5, TimeUnit.SECONDS);
        assertNotNull(written);
        return Packets.written(written);
    }
}
