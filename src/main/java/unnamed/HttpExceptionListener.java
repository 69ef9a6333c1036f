package unnamed;

/**
 * 请求异常监听（AbstractHttpRequest.setOnHttpExceptionListener 的参数类型）。
 */
public interface HttpExceptionListener {
}
