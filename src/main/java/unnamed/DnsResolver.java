/*
 * Implements OkHttp's Dns by trying several static caches, the system resolver, an HTTP lookup
 * endpoint and finally Dns.SYSTEM. An addressCache entry wins outright; otherwise system results
 * are cached per host in addressArrayCache and refreshed in the background on later calls. When
 * hostListCache holds expected addresses for the host and the system's first address is not among
 * them, an HTTP-fetched address is returned instead and the mismatch is reported. The caches are
 * static, so every instance and thread shares them.
 */
package unnamed;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/**
 * DNS解析与缓存
 */
public class DnsResolver implements Dns {
    public static final String baseUrl = StringDecoder.decode("", "");
    /**
     * Expected addresses per host, used only to detect a system answer that is not in the list.
     */
    public static volatile ConcurrentHashMap<String, List<InetAddress>> hostListCache = new ConcurrentHashMap<>();
    /**
     * Written only when an HTTP fetch on the mismatch path succeeds; the final fallback path reads
     * it but does not store into it.
     */
    public static volatile ConcurrentHashMap<String, InetAddress> resolvedCache = new ConcurrentHashMap<>();
    public static volatile ConcurrentHashMap<String, InetAddress[]> addressArrayCache = new ConcurrentHashMap<>();
    public static volatile ConcurrentHashMap<String, InetAddress> addressCache = new ConcurrentHashMap<>();
    public static volatile ConcurrentHashMap<String, List<InetAddress>> fallbackCache = new ConcurrentHashMap<>();

    @Override
    public List<InetAddress> lookup(String hostname) {
        try {
            if (hostname == null) {
                // Passed through sneakyThrow below, so OkHttp sees the checked
                // UnknownHostException itself.
                throw new UnknownHostException(StringDecoder.decode("", ""));
            }

            InetAddress definedDnsAddress = null;
            // Entries found here bypass the system resolver and every later check.
            if (addressCache.containsKey(hostname)) {
                definedDnsAddress = addressCache.get(hostname);
                if (definedDnsAddress != null) {
                    return Collections.singletonList(definedDnsAddress);
                }
            }

            InetAddress systemDnsAddress = null;
            InetAddress[] systemDnsAddresses = null;
            // A first lookup resolves synchronously; if resolution throws or returns null nothing
            // is cached, so the next call resolves synchronously again.
            if (!addressArrayCache.containsKey(hostname)) {
                try {
                    systemDnsAddresses = IoUtils.resolveHostAddresses(hostname);
                    if (systemDnsAddresses != null && systemDnsAddresses.length > 0) {
                        systemDnsAddress = systemDnsAddresses[0];
                    }
                } catch (Exception ignored) {
                }
                if (systemDnsAddresses != null) {
                    addressArrayCache.put(hostname, systemDnsAddresses);
                }
            } else {
                systemDnsAddresses = addressArrayCache.get(hostname);
                if (systemDnsAddresses != null && systemDnsAddresses.length > 0) {
                    systemDnsAddress = systemDnsAddresses[0];
                }

                // Each cache hit answers from the stored array now and queues one PrefetchTask so
                // a later call sees fresher addresses.
                BackgroundExecutor.execute(new PrefetchTask(hostname));
            }

            List<InetAddress> resolvedAddresses;
            if (hostListCache.containsKey(hostname)) {
                resolvedAddresses = hostListCache.get(hostname);
                // When the system gave no address, systemDnsAddress is null and a list without
                // null still enters this branch. Example: expected [A, B], system returns C, so
                // the cached or fetched address D is returned and reported with TRUE; if the
                // system returns A, this branch is skipped.
                if (resolvedAddresses != null && !resolvedAddresses.contains(systemDnsAddress)) {
                    if (systemDnsAddress != null) {
                        ErrorReporter.log(-1L, false, StringDecoder.decode("", "") + systemDnsAddress.toString());
                    }
                    InetAddress resolvedAddress = resolvedCache.get(hostname);
                    if (resolvedAddress == null) {
                        resolvedAddress = fetchAddress(hostname);
                        if (resolvedAddress != null) {
                            ErrorReporter.log(-1L, false, StringDecoder.decode("", "") + resolvedAddress.toString());
                            resolvedCache.put(hostname, resolvedAddress);
                        } else {
                            ErrorReporter.report(6, hostname);
                        }
                    }
                    if (resolvedAddress != null) {
                        if (systemDnsAddress != null) {
                            ErrorReporter.log(-1L, false,
                                    StringDecoder.decode("", "") + systemDnsAddress.toString()
                                    + StringDecoder.decode("", "") + resolvedAddress.toString());
                        }
                        ErrorReporter.report(1, hostname, systemDnsAddress, Boolean.TRUE);
                        return Collections.singletonList(resolvedAddress);
                    }
                    // No replacement could be obtained, so the report carries FALSE and the system
                    // answer below is used.
                    ErrorReporter.report(1, hostname, systemDnsAddress, Boolean.FALSE);
                }
            }

            if (systemDnsAddress != null) {
                if (systemDnsAddresses != null) {
                    // Returns the whole system array so OkHttp can try each address in turn.
                    return Arrays.asList(systemDnsAddresses);
                }

                return Collections.singletonList(systemDnsAddress);
            } else {
                // A fetch made on this path is not stored in resolvedCache, so each such lookup
                // fetches again.
                InetAddress resolvedAddress = resolvedCache.get(hostname);
                if (resolvedAddress == null) {
                    resolvedAddress = fetchAddress(hostname);
                }

                if (resolvedAddress != null) {
                    return Collections.singletonList(resolvedAddress);
                } else if (fallbackCache.containsKey(hostname)) {
                    return fallbackCache.get(hostname);
                } else {
                    return Dns.SYSTEM.lookup(hostname);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, including checked exceptions that lookup
            // does not declare.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as UnknownHostException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static ConcurrentHashMap<String, InetAddress[]> getAddressArrayCache() {
        return addressArrayCache;
    }

    /**
     * Appends the host to baseUrl, reads the response body as text and parses it with
     * InetAddress.getByName. Connect and read time out after 10 s and 20 s; a non-200 status, an
     * empty body or any exception yields null.
     */
    public static InetAddress fetchAddress(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                url = baseUrl + url;
                URL requestUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setUseCaches(false);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream stream = connection.getInputStream();
                    String content;
                    if (stream != null && !TextUtils.isEmpty(content = IoUtils.readStreamToString(stream))) {
                        return InetAddress.getByName(content);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Refreshes one host's addressArrayCache entry off the calling thread; a failure is reported
     * with code 5 and leaves the old entry in place.
     */
    public static class PrefetchTask implements Runnable {
        public String host;

        public PrefetchTask(String host) {
            this.host = host;
        }

        @Override
        public void run() {
            if (!TextUtils.isEmpty(host)) {
                try {
                    InetAddress[] addresses = IoUtils.resolveHostAddresses(this.host);
                    if (addresses != null) {
                        DnsResolver.getAddressArrayCache().put(host, addresses);
                    }
                } catch (Throwable e) {
                    ErrorReporter.report(5, host);
                }
            }
        }
    }
}
