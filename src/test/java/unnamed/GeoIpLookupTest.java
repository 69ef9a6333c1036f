/*
 * Checks that GeoIpLookup answers country codes from a MaxMind reader and caches every answer,
 * including the empty one for a miss. The database is built in memory: a 24-node search tree along
 * the bits of 198.51.100, one data record for JP, then the metadata DatabaseReader needs to read
 * the tree.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.drarobex.shadow.host.ProcessReset;
import com.maxmind.db.CHMCache;
import com.maxmind.geoip2.DatabaseReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GeoIpLookupTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    @Test
    public void countryCodesComeFromTheDatabaseAndUnknownAddressesAreCachedAsEmpty() throws Exception {
        GeoIpLookup geo = new GeoIpLookup();
        // With no reader set, the lookup answers empty.
        assertEquals("", geo.getCountryCode("198.51.100.7"));
        geo.reader = new DatabaseReader.Builder(new ByteArrayInputStream(countryDatabase())).withCache(new CHMCache()).build();
        assertEquals("JP", geo.getCountryCode("198.51.100.7"));
        assertEquals("JP", geo.cache.get("198.51.100.7"));
        // 203 leaves the tree at the fifth bit: 198 is 11000110 and 203 is 11001011, so at node 4
        // the lookup follows a record equal to node_count, which means no data.
        assertEquals("", geo.getCountryCode("203.0.113.5"));
        assertEquals("", geo.cache.get("203.0.113.5"));
        geo.cache.put("198.51.100.8", "KR");
        assertEquals("KR", geo.getCountryCode("198.51.100.8"));
    }

    /** A minimal MaxMind DB (IPv4, 24-bit records): 198.51.100.0/24 is in JP. */
    private static byte[] countryDatabase() throws Exception {
        ByteArrayOutputStream db = new ByteArrayOutputStream();
        // One node per prefix bit; a record equal to nodes (24) means no data.
        int nodes = 24;
        // 198.51.100 packed into 24 bits; node i tests bit 23 - i, starting from the top bit of
        // 198.
        int prefix = 198 << 16 | 51 << 8 | 100;
        for (int i = 0; i < nodes; i++) {
            int next = i == nodes - 1 ? nodes + 16 : i + 1; // past the tree: data at offset 0
            // Only the branch matching the prefix bit continues to the next node, and the other
            // points at nodes. At i = 0 the bit is 1, so the left record is 24 and the right one
            // is 1.
            boolean one = (prefix >> (23 - i) & 1) == 1;
            record(db, one ? nodes : next);
            record(db, one ? next : nodes);
        }
        // Sixteen zero bytes separate the tree from the data section, which is why the last record
        // is nodes + 16.
        db.write(new byte[16]);
        db.write(0xE1);
        text(db, "country");
        db.write(0xE1);
        text(db, "iso_code");
        text(db, "JP");
        // Marks the start of the metadata, which the reader searches for. The map that follows
        // must give a node_count, record_size and ip_version that match the tree above.
        db.write(new byte[]{(byte) 0xAB, (byte) 0xCD, (byte) 0xEF});
        db.write("MaxMind.com".getBytes());
        db.write(0xE9);
        text(db, "node_count");
        db.write(new byte[]{(byte) 0xC1, (byte) nodes});
        text(db, "record_size");
        db.write(new byte[]{(byte) 0xA1, 24});
        text(db, "ip_version");
        db.write(new byte[]{(byte) 0xA1, 4});
        text(db, "database_type");
        text(db, "GeoIP2-Country");
        text(db, "languages");
        db.write(new byte[]{0x01, 0x04});
        text(db, "en");
        text(db, "binary_format_major_version");
        db.write(new byte[]{(byte) 0xA1, 2});
        text(db, "binary_format_minor_version");
        db.write(0xA0);
        text(db, "build_epoch");
        db.write(new byte[]{0x01, 0x02, 1});
        text(db, "description");
        db.write(0xE0);
        return db.toByteArray();
    }

    private static void record(ByteArrayOutputStream db, int value) {
        // Each record is three bytes, big-endian; write(int) keeps only the low 8 bits of each
        // shifted value.
        db.write(value >> 16);
        db.write(value >> 8);
        db.write(value);
    }

    private static void text(ByteArrayOutputStream db, String s) {
        // The length shares the control byte with the type, so only short strings fit. Because
        // s.length() counts chars, the strings must be ASCII for the byte count to match.
        db.write(0x40 | s.length());
        db.write(s.getBytes(), 0, s.length());
    }
}
