/*
 * Parses a JSON string into three string fields, each empty when its key is missing, and keeps the
 * original text in rawJson; invalid JSON makes the constructor throw JSONException.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerInfo
{

	public String primaryValue;
	public String secondaryValue;
	public String tertiaryValue;
	public String rawJson;

	public ServerInfo(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		this.primaryValue = jsonObject.optString(
				StringDecoder.decode("", ""));
		this.secondaryValue = jsonObject.optString(
				StringDecoder.decode("", ""));
		this.tertiaryValue = jsonObject.optString(
				StringDecoder.decode("", ""));
		this.rawJson = jsonString;
	}
}
