/*
 * Checks the object pools and the UDP channel cache. Buffers, key arrays and registrations come
 * back reset on reuse, and sizes a pool does not hold are dropped. The cache evicts its least
 * recently used channel beyond 50 and closes what it removes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drarobex.shadow.host.ProcessReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PoolsTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    @Test
    public void pooledBuffersAndKeysComeBackClearedAndForeignSizesAreDropped() throws Exception {
        BufferPool.clear();
        ByteBuffer packet = BufferPool.acquire();
        assertTrue(packet.capacity() >= 1500);
        packet.put(new byte[100]).limit(200);
        BufferPool.release(packet);
        // A 64-byte buffer is not the pool's size, so it is not kept; the second acquire below
        // gets a new buffer.
        BufferPool.release(ByteBuffer.allocate(64));
        ByteBuffer again = BufferPool.acquire();
        assertSame(packet, again);
        // The earlier position 100 and limit 200 are gone.
        assertEquals(0, again.position());
        assertEquals(again.capacity(), again.limit());
        assertNotSame(packet, BufferPool.acquire());

        ConnectionBufferPool.clear();
        assertTrue(ConnectionBufferPool.obtain().capacity() >= 4 + 70000);

        SecureBytes.clear();
        byte[] key = SecureBytes.getBuffer();
        key[3] = 9;
        SecureBytes.wipe(key);
        // A five-byte array is not pooled, so the next getBuffer still returns the wiped 16-byte
        // key.
        SecureBytes.wipe(new byte[5]);
        assertSame(key, SecureBytes.getBuffer());
        assertArrayEquals(new byte[16], key);
        assertEquals(16, SecureBytes.getBuffer().length);

        Registration.release();
        Registration reg = Registration.obtain();
        reg.request = new RequestPool("k", null, new TunnelPacket(Packets.udp("10.1.0.2", 1, "203.0.113.5", 2, new byte[1])), true);
        reg.ops = 5;
        Registration.recycle(reg);
        Registration reused = Registration.obtain();
        assertSame(reg, reused);
        assertNull(reused.request);
        // Recycling clears the request and ops before the object is handed out again.
        assertEquals(0, reused.ops);
    }

    @Test
    public void theUdpChannelCacheClosesWhatItEvictsAndADnsReplyEndsItsChannel() throws Exception {
        UdpSendLoop loop = new UdpSendLoop(null, null, null, null);
        List<DatagramChannel> opened = new ArrayList<>();
        for (int i = 0; i <= 50; i++) {
            DatagramChannel channel = DatagramChannel.open();
            opened.add(channel);
            loop.channelCache.put("flow" + i, channel);
            // Reading flow0 makes it the most recent entry, so adding flow50 evicts flow1 instead.
            if (i == 49) loop.channelCache.get("flow0");
        }
        assertEquals(50, loop.channelCache.size());
        assertTrue(opened.get(0).isOpen());
        assertFalse(opened.get(1).isOpen());
        assertNull(loop.channelCache.get("flow1"));

        RegisterRequest dns = new RegisterRequest();
        dns.channel = opened.get(7);
        dns.channelCache = loop.channelCache;
        // Closes the channel and removes its entry from the cache it was given.
        dns.closeAfterReply();
        assertFalse(dns.channel.isOpen());
        assertNull(loop.channelCache.get("flow7"));
        assertEquals(49, loop.channelCache.size());
        // Closes every channel still cached, flow50 included.
        loop.closeAllChannels();
        assertFalse(opened.get(50).isOpen());
    }
}
