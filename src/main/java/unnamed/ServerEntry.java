package unnamed;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerEntry {

    public String name;
    public String url;
    public String host;

    public ServerEntry(String url, String name) {
        if(url.startsWith(StringDecoder.decode("", ""))) {
            this.url = url;
        } else {
            this.url = StringDecoder.decode("", "") + url;
        }
        this.name = name;
        Uri serverUri = Uri.parse(this.url);
        boolean resolve = serverUri != null && serverUri.getScheme() != null && serverUri.getScheme().startsWith(StringDecoder.decode("", ""));
        if (resolve) {
            host = serverUri.getScheme() + StringDecoder.decode("", "") + serverUri.getHost()
                    + StringDecoder.decode("", "");
        }
    }
    /** @return The server name. */
    public String getName() {
        return name;
    }
    /** @return The server's base URL. */
    public String getUrl() {
        return url;
    }
    /** @param url The new base URL. */
    public void setUrl(String url) {
        this.url = url;
    }
    /** @return The host value derived from the URL's scheme and host, or null when it was not derived. */
    public String getHost() {
        return host;
    }
    /** @param host The new host value. */
    public void setHost(String host) {
        this.host = host;
    }
    /** Serialises this entry to its JSON object representation. */
    public JSONObject toJson() throws JSONException {
        JSONObject server = new JSONObject();
        if(!AppUtils.isBlank(host)) {
            server.put(StringDecoder.decode("", ""), host);
        }
        server.put(StringDecoder.decode("", ""), url);
        server.put(StringDecoder.decode("", ""), name);
        return server;
    }
    /** Rebuild an entry from its JSON representation. */
    public ServerEntry(JSONObject obj) {
        this.host = AppBootstrap.resolveUrl(obj.optString(StringDecoder.decode("", "")));
        this.url = obj.optString(StringDecoder.decode("", ""));
        this.name = obj.optString(StringDecoder.decode("", ""));
    }

}
