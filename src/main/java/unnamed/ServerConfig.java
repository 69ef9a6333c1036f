/*
 * A server entry stored as JSON. toString writes the region, raw address, weight and type. The
 * String constructor reads those fields back and splits rawAddress into a host and port to build
 * the socket address.
 */
package unnamed;

import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig {
    public int flags;
    public InetSocketAddress address;
    public int regionId;
    public int type;
    public int weight;
    public long latencyNanos;
    public String rawAddress;

    public ServerConfig() {
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put(StringDecoder.decode("", ""), this.regionId);
            json.put(StringDecoder.decode("", ""), this.rawAddress);
            json.put(StringDecoder.decode("", ""), this.weight);
            json.put(StringDecoder.decode("", ""), this.type);
        } catch (JSONException unused) {
        }
        return json.toString();
    }

    public ServerConfig(String stored) {
        try {
            JSONObject json = new JSONObject(stored);
            this.regionId = json.optInt(StringDecoder.decode("", ""));
            String host;
            this.rawAddress = json.optString(StringDecoder.decode("", ""));
            // When the decoded marker is present, the host is the text between the two decoded
            // separators. Otherwise it is the first split piece with its first character dropped.
            if (this.rawAddress.contains(StringDecoder.decode("", ""))) {
                host = this.rawAddress.substring(this.rawAddress.indexOf(StringDecoder.decode("", "")) + 1,
                        this.rawAddress.indexOf(StringDecoder.decode("", "")));
            } else {
                host = this.rawAddress.split(StringDecoder.decode("", ""))[0].substring(1);
            }
            // A host that matches none of the patterns is passed to NodeManager.blockHost before
            // the address is built.
            if (!AppUtils.matchesAnyPattern(host)) {
                NodeManager.blockHost(host);
            }
            // This default stays when the text after the last separator is not a valid number.
            int port = 45777;
            try {
                port = Integer.parseInt(this.rawAddress.substring(this.rawAddress.lastIndexOf(StringDecoder.decode("", "")) + 1));
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // With a host name, InetSocketAddress tries to resolve it immediately. A port outside
            // 0 to 65535 throws IllegalArgumentException, which the catch below handles.
            this.address = new InetSocketAddress(host, port);
            this.weight = json.optInt(StringDecoder.decode("", ""));
            this.type = json.optInt(StringDecoder.decode("", ""));
        } catch (JSONException | RuntimeException e) {
            DebugLog.logThrowable(e);
        }
    }
}
