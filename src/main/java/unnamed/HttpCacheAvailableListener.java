package unnamed;

/**
 * 缓存可用监听（RequestTask.setOnHttpCacheAvailableListener 的参数类型）。
 */
public interface HttpCacheAvailableListener {
}
