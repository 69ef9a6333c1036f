/*
 * Holds mutable network settings read as plain static fields. GeoIpLookup checks debugLog to
 * decide whether lookup errors are printed.
 */
package unnamed;

public abstract class NetConfig {

    /**
     * A timeout in milliseconds; it defaults to five seconds.
     */
    public static int timeoutMs = 5000;
    public static String primaryHost = StringDecoder.decode("", "");
    public static String secondaryHost = StringDecoder.decode("", "");
    public static String fallbackHost = StringDecoder.decode("", "");

    public static int bufferSize = 1500;

    public static boolean ipv6Enabled = false;
    public static boolean debugLog = false;
    public static boolean verbose = false;
    public static boolean strictMode = false;

    public static boolean useProxy = true;

    public static boolean retryOnError = false;

}
