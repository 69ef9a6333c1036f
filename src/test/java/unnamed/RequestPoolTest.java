/*
 * Checks stream bookkeeping on a connection and the flow registry. On a node connection each new
 * flow takes the next id from sequenceCounter. Removing a flow that neither finished nor was
 * closed remotely reports it to the close listener. Recycling an old flow must not remove the one
 * registered after it under the same key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.drarobex.shadow.host.ProcessReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestPoolTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    @Test
    public void streamsOnANodeConnectionGetWrappingIdsAndAnEarlyRemovalResetsTheStream() throws Exception {
        TunnelPacket udp = new TunnelPacket(Packets.udp("10.1.0.2", 5000, "203.0.113.5", 9000, new byte[1]));
        TcpConnection conn = new TcpConnection("node", true);
        List<RequestPool> reset = new ArrayList<>();
        conn.setOnClientCloseListener(reset::add);

        RequestPool a = new RequestPool("a", conn, udp, false);
        RequestPool b = new RequestPool("b", conn, udp, false);
        assertEquals(1, a.id);
        assertEquals(2, b.id);
        // From Short.MAX_VALUE - 1 the ids run to 32767 and then wrap to 1, skipping 0 and
        // negatives.
        conn.sequenceCounter.set(Short.MAX_VALUE - 1);
        RequestPool c = new RequestPool("c", conn, udp, false);
        RequestPool d = new RequestPool("d", conn, udp, false);
        assertEquals(Short.MAX_VALUE, c.id);
        assertEquals(1, d.id);
        assertSame(b, conn.findRequest(2));

        b.finished = true;
        conn.removeRequest(b);
        c.remoteOpen = false;
        conn.removeRequest(c);
        conn.removeRequest(a);
        // Only a was reported: b had finished and c was no longer open remotely.
        assertEquals(List.of(a), reset);
        // Idle time starts only once the last stream is gone; until then it stays Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, conn.idleStartNanos);
        conn.removeRequest(d);
        assertEquals(List.of(a, d), reset);
        assertNotEquals(Long.MAX_VALUE, conn.idleStartNanos);
        // a and d shared id 1, so with both removed the lookup finds nothing.
        assertNull(conn.findRequest(1));
        conn.closeChannel();

        TcpConnection direct = new TcpConnection("direct", false);
        direct.setOnClientCloseListener(reset::add);
        RequestPool e = new RequestPool("e", direct, udp, true);
        direct.removeRequest(e);
        // Removal on a direct connection reports nothing, so the count stays at 2.
        assertEquals(2, reset.size());
        direct.closeChannel();
    }

    @Test
    public void aStaleFlowDoesNotUnregisterTheFlowThatReplacedIt() throws Exception {
        TunnelPacket tcp = new TunnelPacket(Packets.tcp("10.1.0.2", 40000, "203.0.113.5", 443, 0x02, 1, 0, new byte[0]));
        RequestPool old = new RequestPool("k", 1, 1, 2, 0, null, tcp);
        RequestPool replacement = new RequestPool("k", 1, 1, 2, 0, null, tcp);
        RequestPool.register("k", old);
        RequestPool.register("k", replacement);
        // Recycling old leaves the replacement registered under k.
        RequestPool.recycle(old);
        assertSame(replacement, RequestPool.find("k"));
        RequestPool.recycle(replacement);
        assertNull(RequestPool.find("k"));
    }
}
