package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {
    public String name;
    public String url;
    public String version;
    public String md5;
    public String json;

    public RemoteConfig(String str) throws JSONException {
        JSONObject jSONObject = new JSONObject(str);
        this.name = jSONObject.optString(StringDecoder.decode("", ""));
        this.url = jSONObject.optString(StringDecoder.decode("", ""));
        this.version = jSONObject.optString(StringDecoder.decode("", ""));
        this.md5 = jSONObject.optString(StringDecoder.decode("", ""));
        this.json = str;
    }
}
