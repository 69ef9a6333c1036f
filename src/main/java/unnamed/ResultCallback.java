/*
 * Implementations receive either the parsed data object or a numeric code with a message, so both
 * branches need handling.
 */
package unnamed;

import org.json.JSONObject;

/**
 * 接口返回结果的回调：成功时给出数据对象，失败时给出错误码和提示。
 */
public interface ResultCallback {
    void onSuccess(JSONObject data);

    void onFailure(int code, String message);
}
