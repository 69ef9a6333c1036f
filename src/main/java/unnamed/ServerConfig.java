package unnamed;

import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig {
    public int flags;
    public InetSocketAddress address;
    public int priority;
    public int timeout;
    public int weight;
    public long updatedAt;
    public String rawAddress;

    public ServerConfig() {
    }

    @Override
    public String toString() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put(StringDecoder.decode("", ""), this.priority);
            jSONObject.put(StringDecoder.decode("", ""), this.rawAddress);
            jSONObject.put(StringDecoder.decode("", ""), this.weight);
            jSONObject.put(StringDecoder.decode("", ""), this.timeout);
        } catch (JSONException unused) {
        }
        return jSONObject.toString();
    }

    public ServerConfig(String str) {
        try {
            JSONObject jSONObject = new JSONObject(str);
            this.priority = jSONObject.optInt(StringDecoder.decode("", ""));
            String str2;
            this.rawAddress = jSONObject.optString(StringDecoder.decode("", ""));
            if (this.rawAddress.contains(StringDecoder.decode("", ""))) {
                String str3 = this.rawAddress;
                str2 = str3.substring(str3.indexOf(StringDecoder.decode("", "")) + 1,
                        this.rawAddress.indexOf(StringDecoder.decode("", "")));
            } else {
                str2 = this.rawAddress.split(StringDecoder.decode("", ""))[0].substring(1);
            }
            if (!AppUtils.matchesAnyPattern(str2)) {
                NodeManager.blockHost(str2);
            }
            int i = 45777;
            try {
                i = Integer.parseInt(this.rawAddress.substring(this.rawAddress.lastIndexOf(StringDecoder.decode("", "")) + 1));
            } catch (Throwable th) {
                th.printStackTrace();
            }
            this.address = new InetSocketAddress(str2, i);
            this.weight = jSONObject.optInt(StringDecoder.decode("", ""));
            this.timeout = jSONObject.optInt(StringDecoder.decode("", ""));
        } catch (JSONException | RuntimeException e) {
            DebugLog.logThrowable(e);
        }
    }
}
