/*
 * Two hooks: one before each request goes out and one for each response.
 */
package unnamed;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络层对每次请求/响应（含重定向）的回调，挂在 RecordInfo.callback 上。
 */
public interface ResponseCallback {
    void onRequest(Request request);

    void onResponse(Response response);
}
