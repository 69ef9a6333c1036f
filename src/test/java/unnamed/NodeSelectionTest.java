/*
 * Exercises how NodeManager chooses a node. The setup fills its static region map with nodes a, b
 * and d in region 7 and c in region 8. Each test then sets the route mode, the last, best or
 * current node and the excluded addresses, and checks the address returned or the active region.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import com.drarobex.shadow.host.PluginProcess;
import com.drarobex.shadow.host.ProcessReset;
import com.drarobex.shadow.host.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Region 0 would ask for the hidden ISO code (AppUtils), so these pick within a chosen region. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginProcess.class)
public class NodeSelectionTest {
    /**
     * Latency given to b and to region 9's lone node. routeMode 1 gives up a last node that has
     * it, and a region holding only such nodes reports -1.
     */
    private static final long DEAD = Long.MAX_VALUE;

    @Rule public final ProcessReset reset = new ProcessReset();

    private NodeManager nodes;
    private final ServerConfig a = node(7, "192.0.2.1", 30);
    private final ServerConfig b = node(7, "192.0.2.2", DEAD);
    private final ServerConfig c = node(8, "192.0.2.3", 10);
    private final ServerConfig d = node(7, "192.0.2.4", 5);

    @Before
    public void regions() throws Exception {
        Screens.loadPlugin();
        nodes = new NodeManager();
        region(7, a, b, d);
        region(8, c);
        nodes.selectedRegion = 7;
    }

    @After
    public void clearRegions() {
        // regions is static, so entries left here would reach the next test.
        NodeManager.regions.clear();
    }

    @Test
    public void theFastestNodeOfTheRegionUnlessTheRouteModeKeepsTheLastOne() {
        nodes.nodeList = List.of(d, c, a, b); // latency order, as selectBestNodes leaves it
        assertEquals(d.address, nodes.selectNextAddress());
        assertSame(d, nodes.currentNode);
        nodes.excludedAddresses = new CopyOnWriteArrayList<>(List.of(d.address));
        // With d excluded the pick is a, not the faster c, because c lies outside selected region
        // 7.
        assertEquals(a.address, nodes.selectNextAddress());
        nodes.excludedAddresses = null;

        nodes.routeMode = 1; // keep the last node while it answers
        nodes.lastNode = a;
        assertEquals(a.address, nodes.selectNextAddress());
        nodes.lastNode = b;
        // b carries DEAD, so region 7's fastest node replaces it and becomes the new last node.
        assertEquals(d.address, nodes.selectNextAddress());
        assertSame(d, nodes.lastNode);
        nodes.lastNode = a;
        nodes.selectedRegion = 8;
        // A last node from region 7 is not kept once region 8 is selected.
        assertEquals(c.address, nodes.selectNextAddress());

        nodes.routeMode = 2; // stay in the last node's region, on its fastest node
        nodes.selectedRegion = 7;
        nodes.lastNode = a;
        assertEquals(d.address, nodes.selectNextAddress());

        // Integer halving truncates: d's 5 ms gives 2. With the flag set and a's type 4, the
        // answer comes from a, 30 / 2 = 15.
        assertEquals(2, nodes.getLatency(7, false)); // half the measured round trip, in ms
        a.type = 4;
        assertEquals(15, nodes.getLatency(7, true));
        region(9, node(9, "192.0.2.9", DEAD));
        assertEquals(-1, nodes.getLatency(9, false));
    }

    @Test
    public void withoutLatenciesTheLastNodeThenTheRegionsFirstUsableNodeServe() {
        nodes.lastNode = a;
        assertEquals(a.address, nodes.selectNextAddress());
        nodes.excludedAddresses = new CopyOnWriteArrayList<>(List.of(a.address));
        // Without a latency list the choice follows region order a, b, d, so b follows the
        // excluded a and is kept as last node.
        assertEquals(b.address, nodes.selectNextAddress());
        assertSame(b, nodes.lastNode);
        NodeManager.regions.clear();
        nodes.lastNode = null;
        assertNull(nodes.selectNextAddress());
    }

    @Test
    public void theActiveRegionIsTheChosenOneElseThatOfTheNodeInUse() {
        // Order seen below: a selected region wins. Without one, bestNode beats lastNode, but
        // under routeMode 1 lastNode beats bestNode until currentNode is set.
        assertEquals(7, nodes.getActiveRegion());
        nodes.selectedRegion = 0;
        assertEquals(RegionIds.defaultId, nodes.getActiveRegion());
        nodes.lastNode = a;
        assertEquals(7, nodes.getActiveRegion());
        nodes.bestNode = c;
        assertEquals(8, nodes.getActiveRegion());
        nodes.routeMode = 1;
        assertEquals(7, nodes.getActiveRegion());
        nodes.currentNode = c;
        assertEquals(8, nodes.getActiveRegion());
    }

    @Test
    public void withoutAnyNodeNothingIsPickedAndNothingThrows() {
        assertNull(nodes.pickNode(null, new Bundle(), false)); // a node list never loaded
        assertNull(nodes.pickNode(new ArrayList(), new Bundle(), false));
        NodeManager.regions.clear();
        assertNull(nodes.getAddress());
        // A missing address prints as the text null.
        assertEquals("null", nodes.getAddressString());

        ServerConfig unaddressed = new ServerConfig("{}"); // a stored node without its address
        assertNull(unaddressed.address);
        assertEquals(0, unaddressed.regionId);
    }

    private static ServerConfig node(int region, String ip, long latencyMs) {
        ServerConfig node = new ServerConfig();
        node.regionId = region;
        node.address = new InetSocketAddress(ip, 45777);
        node.rawAddress = ip + ":45777";
        // Multiplying DEAD by 1,000,000 would overflow a long, so it is kept as is.
        node.latencyNanos = latencyMs == DEAD ? DEAD : latencyMs * 1_000_000;
        return node;
    }

    @SuppressWarnings("unchecked")
    private static void region(int id, ServerConfig... members) {
        Region region = new Region();
        region.id = id;
        region.nodes.addAll(List.of(members));
        NodeManager.regions.put(id, region);
    }
}
