package unnamed;

/**
 * 响应内容的缓存写入（DiskCache 实现）。
 */
public interface CacheWriter {
    boolean put(String content);

    void close();
}
