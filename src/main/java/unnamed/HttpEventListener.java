/*
 * One callback for every request event; the type of data depends on the event code.
 */
package unnamed;

/**
 * 请求事件回调（HttpTask、RequestListener 与 AbstractHttpRequest.HttpEvent 都是这一个回调）。
 * 事件：0 出错，4 长度，5 文本，6 字节，7 文件完成，8 进度，9 未修改（304），10 响应头。
 */
public interface HttpEventListener {
    void onEvent(AbstractHttpRequest request, int event, Object data);
}
