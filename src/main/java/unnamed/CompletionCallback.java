package unnamed;

/**
 * 无数据的结果回调（NodeListCallback、INodeReadyCallback 与它是同一个接口）。
 */
public interface CompletionCallback {
    void onSuccess();

    void onFailure(int code, String message);
}
