package unnamed;

/**
 * 下载事件（4 长度、7 完成、8 进度）携带的数据。
 */
public class DownloadInfo {
    public String filePath;
    public int contentLength;
    public int bytesDone;
    public String contentType;
}
