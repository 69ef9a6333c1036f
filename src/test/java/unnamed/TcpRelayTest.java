/*
 * Drives the TCP relay end to end. A PacketSender thread takes app packets from in, and a
 * SelectorLoop thread serves the sockets. The two share results, and both write packets for the
 * app into tun, where next() checks their checksums and parses them. Flows are built by hand,
 * registered in the static RequestPool registry with tun as output, and each real peer is a
 * loopback ServerSocket. The tests follow sequence and ack numbers through handshake, data,
 * half-close and reset, then check selector rebuilding and merged interest.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drarobex.main.LchaService;
import com.drarobex.shadow.host.ProcessReset;
import com.drarobex.shadow.host.Screens;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.RequestPool.PacketState;

@RunWith(RobolectricTestRunner.class)
public class TcpRelayTest {
    private static final String APP = "10.1.0.2";

    @Rule public final ProcessReset reset = new ProcessReset();

    /**
     * Packets from the app, taken by the sender.
     */
    private final BlockingQueue<Object> in = new LinkedBlockingQueue<>();
    /**
     * Shared by sender and loop; the loop takes Registration entries from this position, as the
     * queued-write test shows.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Packets the engine writes for the app, each a ByteBuffer whose position sits at the packet
     * end.
     */
    private final BlockingQueue<Object> tun = new LinkedBlockingQueue<>();
    private LchaService service;
    private PacketSender sender;
    private SelectorLoop loop;
    private Thread senderThread;
    private Thread loopThread;

    @After
    public void stop() throws Exception {
        // Running flags are cleared first. Interrupting and waking the selector then lets a thread
        // blocked in select see them, and each join waits at most 5 s.
        if (sender != null) sender.running = false;
        if (loop != null) loop.running = false;
        for (Thread t : new Thread[]{senderThread, loopThread}) {
            if (t != null) {
                t.interrupt();
                service.writeSelector.wakeup();
                t.join(5000);
            }
        }
        // Only registered flows are closed here; a test whose flow leaves the registry closes that
        // connection itself.
        for (RequestPool flow : RequestPool.registry.values()) if (flow.connection != null) flow.connection.closeChannel();
        RequestPool.clear();
        service.writeSelector.close();
    }

    @Test
    public void aDirectFlowRelaysBothWaysAndTheServersCloseReachesTheApp() throws Exception {
        start(true);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            int port = server.getLocalPort();
            RequestPool flow = connect(port, 40000);
            // The loop completes the connect and answers the app's SYN with SYN|ACK 0x12. It
            // carries the flow's initial sequence 1000 and acks 5000 + 1, from the server's port
            // to app port 40000.
            TunnelPacket synAck = next();
            assertEquals(0x12, synAck.tcpHeader.flags);
            assertEquals(1000, synAck.tcpHeader.sequence);
            assertEquals(5001, synAck.tcpHeader.acknowledgement);
            assertEquals(port, synAck.tcpHeader.sourcePort);
            assertEquals(40000, synAck.tcpHeader.port);
            assertEquals(APP, synAck.destinationAddress.getHostAddress());

            Socket peer = server.accept();
            peer.setSoTimeout(5000);
            // App data at sequence 5001, acknowledging 1001, must reach the server.
            in.put(packet(port, 40000, 0x10, 5001, 1001, "hello"));
            byte[] got = new byte[5];
            new DataInputStream(peer.getInputStream()).readFully(got);
            assertArrayEquals("hello".getBytes(), got);
            // The relay acks the five bytes, 5001 + 5 = 5006, and the flow is established.
            TunnelPacket ack = next();
            assertEquals(0x10, ack.tcpHeader.flags);
            assertEquals(1001, ack.tcpHeader.sequence);
            assertEquals(5006, ack.tcpHeader.acknowledgement);
            assertEquals(PacketState.ESTABLISHED, flow.state);

            peer.getOutputStream().write("world".getBytes());
            TunnelPacket data = next();
            // Server data comes back as PSH|ACK 0x18 from sequence 1001.
            assertEquals(0x18, data.tcpHeader.flags);
            assertEquals(1001, data.tcpHeader.sequence);
            assertArrayEquals("world".getBytes(), Packets.payload(data));

            peer.shutdownOutput();
            // The server's half-close becomes FIN|ACK at 1001 + 5 = 1006, moving the flow to
            // FIN_WAIT_1.
            TunnelPacket fin = next();
            assertEquals(0x11, fin.tcpHeader.flags); // a segment without ACK is dropped by the app's stack (RFC 793)
            assertEquals(1006, fin.tcpHeader.sequence);
            assertEquals(PacketState.FIN_WAIT_1, flow.state);
            // The app acks the FIN with 1007. The state changes on another thread, hence the
            // await, and no packet answers this bare ACK.
            in.put(packet(port, 40000, 0x10, 5006, 1007, ""));
            Screens.await(() -> flow.state == PacketState.FIN_WAIT_2);
            assertNull(tun.poll());
            peer.close();
        }
    }

    @Test
    public void theAppsSegmentsMoveEachFlowAsTcpRequires() throws Exception {
        // Sender only, no loop, so port 7 never needs a real socket.
        start(false);
        // An ACK for an unknown flow gets a bare RST whose sequence is that segment's ack, 777.
        in.put(packet(7, 41000, 0x10, 300, 777, ""));
        TunnelPacket reset = next();
        assertEquals(0x04, reset.tcpHeader.flags);
        assertEquals(777, reset.tcpHeader.sequence);
        // A FIN without ACK gets RST|ACK 0x14 acknowledging 300 + 1, because the FIN takes one
        // sequence number.
        in.put(packet(7, 41001, 0x01, 300, 0, ""));
        reset = next();
        assertEquals(0x14, reset.tcpHeader.flags);
        assertEquals(301, reset.tcpHeader.acknowledgement);

        RequestPool connecting = flow(packet(7, 42000, 0x02, 9000, 0, ""), 1);
        connecting.state = PacketState.CONNECTING;
        // A repeated SYN while connecting, at 9100 instead of 9000, moves the ack number to 9101.
        in.put(packet(7, 42000, 0x02, 9100, 0, ""));
        Screens.await(() -> connecting.ackNumber == 9101);

        RequestPool idle = flow(packet(7, 43000, 0x02, 5000, 0, ""), 100);
        idle.state = PacketState.SYN_RECEIVED;
        // With no data pending, an app FIN at 5001 is answered at once by FIN|ACK acking 5002,
        // leaving LAST_ACK.
        in.put(packet(7, 43000, 0x11, 5001, 101, ""));
        TunnelPacket finAck = next();
        assertEquals(0x11, finAck.tcpHeader.flags);
        assertEquals(5002, finAck.tcpHeader.acknowledgement);
        assertEquals(PacketState.LAST_ACK, idle.state);

        RequestPool busy = flow(packet(7, 44000, 0x02, 5000, 0, ""), 100);
        busy.state = PacketState.ESTABLISHED;
        busy.hasData = true;
        // With data pending, a FIN at 5050 gets only an ACK of 5051 and CLOSE_WAIT; no FIN
        // follows, so tun stays empty.
        in.put(packet(7, 44000, 0x11, 5050, 101, ""));
        TunnelPacket ack = next();
        assertEquals(0x10, ack.tcpHeader.flags);
        assertEquals(5051, ack.tcpHeader.acknowledgement);
        assertEquals(PacketState.CLOSE_WAIT, busy.state);
        assertNull(tun.poll());
    }

    @Test
    public void aServerResetResetsTheAppsFlow() throws Exception {
        start(true);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            RequestPool flow = connect(server.getLocalPort(), 40000);
            assertEquals(0x12, next().tcpHeader.flags);
            Socket peer = server.accept();
            // Linger 0 makes close send a TCP reset instead of a FIN.
            peer.setSoLinger(true, 0);
            peer.close();
            TunnelPacket reset = next();
            assertEquals(0x04, reset.tcpHeader.flags);
            // The app's flow gets RST at sequence 1001, one past the SYN|ACK's 1000.
            assertEquals(1001, reset.tcpHeader.sequence);
            // The reset flow leaves the registry, so stop() would not close its connection; it is
            // closed below.
            Screens.await(() -> RequestPool.find(flow.key) == null);
            flow.connection.closeChannel();
        }
    }

    @Test
    public void rebuildingTheSelectorKeepsOnlyLiveConnectionsWithTheirInterest() throws Exception {
        // No threads here: rebuildSelector runs directly on the test thread.
        service = Engine.service();
        loop = new SelectorLoop(tun, results, service);
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            TcpConnection live = new TcpConnection("live", false);
            TcpConnection released = new TcpConnection("released", false);
            TcpConnection connecting = new TcpConnection("connecting", false);
            connecting.connect(server.getLocalSocketAddress()); // finishConnect not yet called: still pending
            assertFalse(connecting.connected);
            // The selectionKey field is set so the test can check that the rebuild points it at
            // the new key.
            connecting.selectionKey = connecting.register(service.writeSelector, SelectionKey.OP_CONNECT, connecting);
            for (TcpConnection conn : new TcpConnection[]{live, released}) {
                conn.connect(server.getLocalSocketAddress());
                // A blocking connect plus finishConnect completes the connection. The channel then
                // goes back to non-blocking because a selector only registers non-blocking
                // channels.
                conn.channel.configureBlocking(true);
                conn.finishConnect();
                conn.channel.configureBlocking(false);
                conn.register(service.writeSelector, SelectionKey.OP_READ, conn);
            }
            // A released connection must not be carried over to the new selector.
            released.released = true;
            Selector before = service.getWriteSelector();
            loop.rebuildSelector();
            // The old selector is closed, and live keys move with their interest and attachment.
            assertFalse(before.isOpen());
            SelectionKey moved = live.channel.keyFor(service.getWriteSelector());
            assertEquals(SelectionKey.OP_READ, moved.interestOps());
            assertSame(live, moved.attachment());
            assertNull(released.channel.keyFor(service.getWriteSelector()));
            SelectionKey pending = connecting.channel.keyFor(service.getWriteSelector());
            assertEquals(SelectionKey.OP_CONNECT, pending.interestOps());
            assertSame(pending, connecting.selectionKey);
            live.closeChannel();
            released.closeChannel();
            connecting.closeChannel();
        }
    }

    @Test
    public void aQueuedWriteRegistrationKeepsTheReadInterest() throws Exception {
        service = Engine.service();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            TunnelPacket syn = packet(server.getLocalPort(), 40000, 0x02, 5000, 0, "");
            RequestPool flow = flow(syn, 1000);
            TcpConnection conn = flow.connection;
            conn.channel.configureBlocking(true);
            conn.connect(server.getLocalSocketAddress());
            conn.channel.configureBlocking(false);
            // The connection already reads, and the queued registration asks for write as well.
            conn.selectionKey = conn.register(service.writeSelector, SelectionKey.OP_READ, conn);
            Registration write = Registration.obtain();
            write.request = flow;
            write.ops = SelectionKey.OP_WRITE;
            // one round of the loop: it stops once the queued registrations are drained
            Queue<Object> once = new ConcurrentLinkedQueue<Object>(List.of(write)) {
                @Override
                public Object poll() {
                    Object next = super.poll();
                    if (next == null) loop.running = false;
                    return next;
                }
            };
            loop = new SelectorLoop(tun, once, service);
            // A wakeup before select makes the first select return at once instead of blocking.
            service.writeSelector.wakeup();
            loop.run();
            // The write interest is added to the existing read interest, not put in its place.
            assertEquals(SelectionKey.OP_READ | SelectionKey.OP_WRITE, conn.selectionKey.interestOps());
        }
    }

    @Test
    public void aDatagramFlowOnADirectConnectionGetsItsRepliesAsUdp() throws Exception {
        start(true);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            int port = server.getLocalPort();
            TunnelPacket first = new TunnelPacket(Packets.udp(APP, 5353, "127.0.0.1", port, "ask".getBytes()));
            // A UDP packet from app port 5353 to the loopback server, relayed over a TCP
            // connection opened here.
            first.setDirect(true);
            TcpConnection conn = new TcpConnection(Engine.flowKey(first), false);
            conn.channel.configureBlocking(true);
            conn.connect(server.getLocalSocketAddress());
            conn.channel.configureBlocking(false);
            RequestPool flow = new RequestPool(Engine.flowKey(first), conn, first, true);
            flow.outputQueue = tun;
            RequestPool.register(flow.key, flow);
            // Read interest lets the loop pick up what the server sends.
            sender.postInterest(flow, SelectionKey.OP_READ);
            try (Socket peer = server.accept()) {
                peer.getOutputStream().write("reply".getBytes());
                // The server's bytes come back as a UDP datagram from the server's port to 5353.
                TunnelPacket reply = next();
                assertTrue(reply.isUdp());
                assertEquals(port, reply.udpHeader.sourcePort);
                assertEquals(5353, reply.udpHeader.port);
                assertEquals(APP, reply.destinationAddress.getHostAddress());
                assertArrayEquals("reply".getBytes(), Packets.payload(reply));
            }
        }
    }

    /** openConnection's direct branch stops in ConnectionPool (AppUtils): set the flow up as it does. */
    private RequestPool connect(int port, int appPort) throws Exception {
        // The app's SYN is at sequence 5000, and the flow's own initial sequence is 1000.
        TunnelPacket syn = packet(port, appPort, 0x02, 5000, 0, "");
        RequestPool flow = flow(syn, 1000);
        // This connect stays pending, so the loop finishes it before sending the SYN|ACK.
        flow.connection.connect(new InetSocketAddress(syn.destinationAddress, port));
        flow.state = PacketState.CONNECTING;
        // 8 is SelectionKey.OP_CONNECT.
        sender.postInterest(flow, 8);
        return flow;
    }

    private void start(boolean withLoop) throws Exception {
        service = Engine.service();
        sender = new PacketSender(in, results, tun, service);
        // The thread is kept so stop() can interrupt and join it.
        senderThread = Engine.start(sender);
        if (withLoop) {
            loop = new SelectorLoop(tun, results, service);
            loopThread = Engine.start(loop);
        }
    }

    private static TunnelPacket packet(int port, int appPort, int flags, long seq, long ack, String data) throws Exception {
        // port is the server's loopback port and appPort the app's own port.
        TunnelPacket p = new TunnelPacket(Packets.tcp(APP, appPort, "127.0.0.1", port, flags, seq, ack, data.getBytes()));
        p.setDirect(true);
        return p;
    }

    private RequestPool flow(TunnelPacket first, int initialSequence) throws Exception {
        String key = Engine.flowKey(first);
        // The SYN's sequence plus one is what the SYN|ACK acknowledges: 5001 for a SYN at 5000.
        RequestPool flow = new RequestPool(key, initialSequence, first.tcpHeader.sequence, first.tcpHeader.sequence + 1,
                first.tcpHeader.acknowledgement, new TcpConnection(key, false), first);
        flow.address = first.destinationAddress;
        flow.destPort = first.tcpHeader.port;
        // Points the flow's output at tun so its packets reach next().
        flow.outputQueue = tun;
        // Registering under the flow key lets the sender find the flow for later app segments.
        RequestPool.register(key, flow);
        return flow;
    }

    private TunnelPacket next() throws Exception {
        // Waits at most 5 s, so a missing packet fails with the message instead of hanging.
        Object out = tun.poll(5, TimeUnit.SECONDS);
        assertNotNull("no packet for the app", out);
        return Packets.written((ByteBuffer) out);
    }
}
