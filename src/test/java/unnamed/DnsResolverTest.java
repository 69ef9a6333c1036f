/*
 * Walks DnsResolver.lookup through its cache layers by filling static maps directly. A pinned
 * entry in addressCache wins outright. Otherwise the system answer is used, served first from
 * addressArrayCache and refreshed in the background. hostListCache decides whether a system answer
 * is accepted; when the answer is missing from it, the resolvedCache entry is used instead. For a
 * name the system can't resolve, resolvedCache and then fallbackCache answer, and with neither the
 * lookup throws UnknownHostException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.drarobex.shadow.host.ProcessReset;
import com.drarobex.shadow.host.Screens;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DnsResolverTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    @After
    public void clearCaches() {
        // The caches are static, so entries put by one test would otherwise leak into the next.
        for (Map<?, ?> cache : List.of(DnsResolver.addressCache, DnsResolver.addressArrayCache,
                DnsResolver.hostListCache, DnsResolver.resolvedCache, DnsResolver.fallbackCache)) {
            cache.clear();
        }
    }

    @Test
    public void lookupsPreferPinnedThenSystemAnswersAndFallBackWhenTheSystemFailsOrIsHijacked() throws Exception {
        DnsResolver dns = new DnsResolver();
        InetAddress one = InetAddress.getByName("127.0.0.1");
        InetAddress nine = InetAddress.getByName("127.0.0.9");

        DnsResolver.addressCache.put("pinned.test", nine);
        assertEquals(List.of(nine), dns.lookup("pinned.test"));

        assertEquals(List.of(one), dns.lookup("127.0.0.1"));
        DnsResolver.addressArrayCache.put("127.0.0.1", new InetAddress[]{nine});
        assertEquals(List.of(nine), dns.lookup("127.0.0.1")); // served from cache, refreshed behind
        // The background refresh rewrites the cached array with the system answer, one.
        Screens.await(() -> DnsResolver.addressArrayCache.get("127.0.0.1")[0].equals(one));

        DnsResolver.hostListCache.put("127.0.0.1", List.of(one));
        DnsResolver.resolvedCache.put("127.0.0.1", nine);
        // hostListCache lists one, which is the system's answer, so that answer is kept over
        // resolvedCache's nine.
        assertEquals(List.of(one), dns.lookup("127.0.0.1"));
        DnsResolver.hostListCache.put("127.0.0.1", List.of(nine)); // the system answer is not one of the host's
        assertEquals(List.of(nine), dns.lookup("127.0.0.1"));

        String broken = "[not-an-address]";
        DnsResolver.resolvedCache.put(broken, nine);
        // The system resolver fails on this name, so resolvedCache answers for it.
        assertEquals(List.of(nine), dns.lookup(broken));
        DnsResolver.resolvedCache.clear();
        DnsResolver.fallbackCache.put(broken, List.of(one));
        assertEquals(List.of(one), dns.lookup(broken));
        DnsResolver.fallbackCache.clear();
        try {
            dns.lookup(broken);
            fail();
        } catch (Exception expected) {
            // Compares the exact class rather than using instanceof, so a subclass of
            // UnknownHostException would fail the check.
            assertEquals(UnknownHostException.class, expected.getClass());
        }
    }
}
