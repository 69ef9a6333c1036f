/*
 * Robolectric tests for the tunnel's packet dispatch and TUN writer. The dispatch helper writes
 * each packet into its own 1500-byte slot of a temp file that is read as the TUN device. It then
 * runs a PacketDispatcher on a reader thread until the given number of packets sits in the UDP and
 * packet sender queues, and stops both the reader and the writer. The first test checks, in global
 * and then smart mode, which queue each TunnelPacket lands in and whether it is marked direct. The
 * second checks that a PacketWriter drains its queue into the channel and counts the bytes.
 */
package com.drarobex.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarobex.shadow.host.PluginProcess;
import com.drarobex.shadow.host.ProcessReset;
import com.drarobex.shadow.host.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.AppBootstrap;
import unnamed.NodeManager;
import unnamed.Packets;
import unnamed.TunnelPacket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginProcess.class)
public class PacketDispatchTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    private final BlockingQueue<Object> udpSender = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> packetSender = new LinkedBlockingQueue<>();

    @Test
    public void eachPacketGoesToTheWorkerForItsRouteAndTransport() throws Exception {
        Screens.loadPlugin();
        NodeManager nodes = NodeManager.getInstance();
        // Marks the node's host name as blocked so that NodeManager.isHostBlocked flags a DNS
        // query for it as forceDirect.
        NodeManager.blockHost("node7.example.net");
        // Protocol 1 is neither TCP nor UDP, so this packet is read and counted but reaches no
        // queue; that is why dispatch waits for 3 of the 4 packets.
        ByteBuffer icmp = Packets.ip("10.1.0.2", "203.0.113.5", 1, new byte[8]);
        ByteBuffer tcp = Packets.tcp("10.1.0.2", 40000, "203.0.113.5", 443, 0x02, 1, 0, new byte[0]);
        ByteBuffer udp = Packets.udp("10.1.0.2", 5000, "203.0.113.5", 9000, new byte[4]);
        ByteBuffer nodeLookup = Packets.udp("10.1.0.2", 5353, "198.51.100.53", 53, Packets.dnsQuery("node7.example.net"));
        try {
            nodes.networkMode = 2; // global: all through the node, but a lookup of a node's own name
            long before = LchaService.uploadBytes.get();
            dispatch(3, icmp, tcp, udp, nodeLookup);
            // Upload counts whole 1500-byte reads, one per packet including the ICMP one, not IP
            // lengths.
            assertEquals(4 * 1500, LchaService.uploadBytes.get() - before);
            // In global mode, both the TCP packet and the non-DNS UDP packet go to packetSender
            // through the node.
            assertFalse(next(packetSender).isDirect());
            assertFalse(next(packetSender).isDirect());
            // The lookup of the node's own name is the only packet that goes to udpSender.
            assertEquals(53, next(udpSender).udpHeader.port);
            assertTrue(packetSender.isEmpty() && udpSender.isEmpty());

            // smart mode: destinations outside the country (no GeoIP data: all of them) bypass the node
            nodes.networkMode = 1;
            nodes.enabled = true;
            // In smart mode the plain UDP packet goes to udpSender instead, and both it and the
            // TCP packet are marked direct.
            dispatch(2, tcp, udp);
            TunnelPacket directTcp = next(packetSender);
            assertTrue(directTcp.isTcp() && directTcp.isDirect());
            TunnelPacket directUdp = next(udpSender);
            assertTrue(directUdp.isUdp() && directUdp.isDirect());
        } finally {
            // Removes the blocked host and the connecting flag so that later tests do not inherit
            // them.
            NodeManager.hosts.clear();
            AppBootstrap.setConnecting(false);
        }
    }

    @Test
    public void theTunWriterWritesEveryQueuedPacketAndCountsTheBytes() throws Exception {
        File file = File.createTempFile("tun", null);
        file.deleteOnExit();
        FileChannel tun = FileChannel.open(file.toPath(), StandardOpenOption.WRITE);
        BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        ByteBuffer a = Packets.udp("203.0.113.5", 9000, "10.1.0.2", 5000, "one".getBytes());
        ByteBuffer b = Packets.udp("203.0.113.5", 9000, "10.1.0.2", 5000, "three".getBytes());
        // The expected output is the two packets back to back, copied from duplicates before their
        // positions are moved.
        byte[] expected = new byte[a.remaining() + b.remaining()];
        a.duplicate().get(expected, 0, a.remaining());
        b.duplicate().get(expected, a.remaining(), b.remaining());
        // Each buffer is queued with its position at the packet end, as encodeInto and writeInto
        // leave it. The assertion below shows the writer sends the bytes before that position.
        queue.put(a.position(a.limit()));
        queue.put(b.position(b.limit()));
        long before = LchaService.downloadBytes.get();

        LchaService.PacketDispatcher.PacketWriter writer = new LchaService.PacketDispatcher.PacketWriter(tun, queue);
        writer.running = false; // drains what is queued, then closes the TUN side
        writer.run();
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        // Download counts exactly the bytes written to the TUN side.
        assertEquals(expected.length, LchaService.downloadBytes.get() - before);
        assertFalse(tun.isOpen());
    }

    /** Feeds the packets to a PacketDispatcher as TUN reads (one per read) until it has routed that many. */
    private void dispatch(int routed, ByteBuffer... packets) throws Exception {
        File file = File.createTempFile("tun", null);
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (ByteBuffer p : packets) {
                // A fixed slot per packet gives one packet per read; the zero padding is ignored
                // because TunnelPacket trims to the IP length.
                byte[] slot = new byte[1500];
                p.duplicate().get(slot, 0, p.remaining());
                out.write(slot);
            }
        }
        ExecutorService pool = Executors.newSingleThreadExecutor();
        BlockingQueue<Object> toTun = new LinkedBlockingQueue<>();
        try (FileInputStream in = new FileInputStream(file)) {
            LchaService.PacketDispatcher dispatcher = new LchaService.PacketDispatcher(pool, in.getFD(), udpSender, packetSender, toTun);
            // The connecting flag is set before the reader starts and cleared once enough packets
            // are routed, so the reader can be joined.
            AppBootstrap.setConnecting(true);
            Thread reader = new Thread(dispatcher);
            reader.start();
            // Waits until the two sender queues together hold exactly routed packets.
            Screens.await(() -> udpSender.size() + packetSender.size() == routed);
            AppBootstrap.setConnecting(false);
            reader.join(5000);
            // Clears running and queues an empty buffer, so a writer waiting on toTun gets an item
            // and sees the flag.
            dispatcher.writer.running = false;
            toTun.put(ByteBuffer.allocate(0));
            pool.shutdown();
            // Fails the test if the pool's tasks have not finished within 5 seconds.
            assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        }
    }

    /**
     * poll returns null on an empty queue, so a missing packet makes the following method call
     * throw NullPointerException.
     */
    private static TunnelPacket next(BlockingQueue<Object> queue) {
        return (TunnelPacket) queue.poll();
    }
}
