package unnamed;

/**
 * 下载结束的回调（参数为任务的文件路径或任务 id）。
 */
public interface DownloadListener {
    void onSuccess(String path);

    void onFailure(String path);
}
