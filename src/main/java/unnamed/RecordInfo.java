/*
 * Mutable per-record state covering request headers, file location, byte counts, timing, state and
 * mode codes, and a callback.
 */
package unnamed;

public final class RecordInfo {
    public long startTime;
    public long responseSize;
    public String url;
    public String referer;
    public String userAgent;
    public String cookie;
    public String requestUrl;
    public String savePath;
    public String fileName;
    public String filePath;
    public long totalBytes;
    public long downloadedBytes;
    public int state;
    public int mode;
    public boolean enabled = true;
    /**
     * Starts one below the number of host URLs, so three hosts give 2.
     */
    public int retryCount = ApiUrls.hostUrls.length - 1;
    public int errorCode;
    public boolean visible = true;
    public long endTime;
    public long speed;
    public long lastUpdateTime;
    public String tag;

    public ResponseCallback callback;
    public long taskId;

    public void reset() {
        enabled = true;
        // Keeps only bit 0 of state: 5 (binary 101) becomes 1 and 2 becomes 0.
        state = 1 & state;
    }

    public static final String LOG_TAG = StringDecoder.decode("", "");

    public RecordInfo() {
        tag = StringDecoder.decode("", "");
    }
}
