/*
 * Builds a JSONObject only to validate the text, so JSONException is thrown before json is
 * assigned; the original string is kept, not the parsed object.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器返回的用户资料，原样保存其 JSON。
 */
public class UserProfile {
    public String json;

    public UserProfile(String json) throws JSONException {
        new JSONObject(json);
        this.json = json;
    }
}
