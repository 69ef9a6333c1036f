/*
 * Parses a JSON string into four string fields and keeps the raw text. optString gives an empty
 * string for a missing key. Malformed JSON makes the constructor throw JSONException.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {
    public String name;
    public String url;
    public String version;
    public String md5;
    public String json;

    public RemoteConfig(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        this.name = object.optString(StringDecoder.decode("", ""));
        this.url = object.optString(StringDecoder.decode("", ""));
        this.version = object.optString(StringDecoder.decode("", ""));
        this.md5 = object.optString(StringDecoder.decode("", ""));
        this.json = json;
    }
}
