/*
 * Maps IP addresses to country codes using a process-wide singleton that wraps a database reader.
 * loadDatabase must run first; until a reader exists, both lookups return their "no answer" value
 * (false or ""). Results, including failures stored as "", go into a shared cache of up to 1000
 * addresses, so each address is looked up in the database at most once while it stays cached.
 */
package unnamed;

import android.util.LruCache;

import com.maxmind.db.CHMCache;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.model.CountryResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;

public class GeoIpLookup {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    public static volatile GeoIpLookup instance;

    public DatabaseReader reader;
    public LruCache<String, String> cache = new LruCache<>(1000);

    public boolean loaded = false;

    public static GeoIpLookup getInstance() {
        if (instance == null) {
            synchronized (GeoIpLookup.class) {
                if (instance == null) {
                    instance = new GeoIpLookup();
                }
            }
        }
        return instance;
    }

    public void loadDatabase() {
        File dbFile = null;
        // The flag is set before the attempt, so a failed load is not retried by this instance.
        if (!loaded) {
            loaded = true;
            try {
                dbFile = new File(AppBootstrap.getApplication().getFilesDir() + StringDecoder.decode("", ""));
                // the reader keeps its own copy of the database, so the file is closed once it is built
                try (FileInputStream in = new FileInputStream(dbFile)) {
                    reader = new DatabaseReader.Builder(in).withCache(new CHMCache()).build();
                }
            } catch (IOException e) {
                // On an I/O failure the database file is deleted; reader stays null, and lookups
                // keep returning false or "".
                FileUtils.delete(AppBootstrap.getApplication().getFilesDir() + StringDecoder.decode("", ""));
                e.printStackTrace();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * 判断IP是否属于指定国家
     */
    public boolean isInCountry(InetAddress inetAddress) {
        if (reader == null) return false;

        String ipStr = inetAddress.getHostAddress();
        // The host address string is the cache key, shared with getCountryCode's keys.
        String countryCode = cache.get(ipStr);

        if (countryCode == null) {
            try {
                CountryResponse response = reader.country(inetAddress);
                countryCode = response.getCountry().getIsoCode();
            } catch (Throwable e) {
                if (NetConfig.debugLog) {
                    e.printStackTrace();
                }
            }
            // Unknown or failed lookups are cached as "", so a failing address is not queried
            // again.
            if (countryCode == null) countryCode = "";
            cache.put(ipStr, countryCode);
        }
        // Result is true only when the cached or looked-up code equals the decoded target code.
        return StringDecoder.decode("", "").equals(countryCode);
    }

    public String getCountryCode(String ipAddress) {
        if (reader == null) return "";
        String countryCode = cache.get(ipAddress);

        if (countryCode == null) {
            try {
                // getByName accepts a literal address; for a host name it may do a name lookup
                // first.
                CountryResponse response = reader.country(InetAddress.getByName(ipAddress));
                countryCode = response.getCountry().getIsoCode();
            } catch (Throwable e) {
                // Lookup failures are cached as an empty code
            }
            if (countryCode == null) countryCode = "";
            cache.put(ipAddress, countryCode);
        }
        return countryCode;
    }

}
