package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器返回的详细信息，原样保存其 JSON。
 */
public class DetailInfo {
    public String rawJson;

    public DetailInfo(String json) throws JSONException {
        new JSONObject(json);
        this.rawJson = json;
    }
}
