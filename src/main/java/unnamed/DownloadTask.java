/*
 * Holds one download's state and drives it through a RequestTask. start resumes from the temp
 * file's length using a range header, and its callback handles failure, the reported content
 * length, completion and progress. State changes are broadcast as message 1002 through
 * AppBootstrap. Completion and failure then ask DownloadManager to start waiting tasks.
 */
package unnamed;

public class DownloadTask {

    public String taskId;
    public String fileName;
    public String filePath;
    public String tempPath;
    public long totalSize;
    public long downloadedBytes;
    public DownloadListener listener;
    public RequestTask request;
    public boolean paused;
    public int status;
    public long speed;
    public double progress;
    public long startTime;
    public long lastNotifyTime;
    public long lastBytes;

    public double getProgress() {
        return progress;
    }

    /**
     * A forced call always sends. Otherwise a message goes out only if more than 1000 ms have
     * passed since the last unforced send.
     */
    public final void notifyStatus(boolean force) {
        long current = System.currentTimeMillis();
        if (force) {
            AppBootstrap.sendMessage(1002, this);
        } else if (current - lastNotifyTime > 1000) {
            lastNotifyTime = current;
            AppBootstrap.sendMessage(1002, this);
        }
        return;
    }

    public void start() {
        // If the final file already exists, success is reported at once. The status is left
        // unchanged and no request is made.
        if (FileUtils.exists(filePath)) {
            DownloadListener downloadListener = listener;
            if (downloadListener != null) {
                downloadListener.onSuccess(filePath);
            }
            return;
        }
        // Any earlier request is cancelled first, so at most one request writes to the temp file.
        if (request != null) {
            request.cancel();
            request = null;
        }
        RequestTask task = new RequestTask();
        request = task;
        status = 1;
        task.withHttpEvent((httpTask, event, data) -> {
            switch (event) {
                case 0:
                    request = null;
                    DownloadListener downloadListener = listener;
                    if (downloadListener != null) {
                        downloadListener.onFailure(this.filePath);
                    }
                    status = -1;
                    speed = 0;
                    notifyStatus(true);
                    DownloadManager.getInstance().startNextWaiting();
                    break;
                case 4:
                    long contentLength = ((DownloadInfo) data).contentLength;
                    if (totalSize == 0) {
                        // The reported length covers only the remaining range. For example, 400
                        // bytes already on disk plus 600 reported gives 1000. The total is set and
                        // saved only while it is still 0.
                        totalSize = downloadedBytes + contentLength;
                        DownloadManager.getInstance().saveTask(this);
                    }
                    break;
                case 7:
                    this.request = null;
                    if (FileUtils.exists(this.tempPath)) {
                        // The download is written to the temp path and moved to the final path
                        // here. readTask relies on this when it treats a missing temp file as
                        // finished.
                        FileUtils.rename(this.tempPath, this.filePath);
                    }
                    DownloadListener downloadListener1 = listener;
                    if (downloadListener1 != null) {
                        downloadListener1.onSuccess(this.filePath);
                    }
                    this.status = 4;
                    this.speed = 0;
                    notifyStatus(true);
                    DownloadManager.getInstance().startNextWaiting();
                    break;
                case 8:
                    long nowTime = System.currentTimeMillis();
                    // Progress is sampled at most once a second. For example, 65536 new bytes over
                    // 2000 ms gives a speed of 32768 bytes per second. The sample window and byte
                    // baseline then restart.
                    if (nowTime - startTime > 1000) {
                        long downloaded = FileUtils.getLength(tempPath);
                        progress = (double) downloaded / totalSize;
                        speed = 1000 * (downloaded - lastBytes) / (nowTime - startTime);
                        startTime = nowTime;
                        lastBytes = downloaded;
                        downloadedBytes = downloaded;
                        AppBootstrap.sendMessage(1002, this);
                    }
                    break;
            }
        });
        // The resume point is read from the temp file just before the request. The range header
        // below asks the server to continue from that byte count.
        downloadedBytes = FileUtils.getLength(tempPath);
        startTime = System.currentTimeMillis();
        lastBytes = downloadedBytes;
        speed = 0;
        String rangeValue = StringDecoder.decode("", "") + downloadedBytes + StringDecoder.decode("", "");
        request.addHeader(StringDecoder.decode("", ""), rangeValue);
        request.setBufferSize(32768);
        request.download(taskId, tempPath);
        notifyStatus(true);
    }

    public void pause() {
        AbstractHttpRequest abstractHttpRequest = request;
        if (abstractHttpRequest != null) {
            abstractHttpRequest.cancel();
        }
        // Cancelling the request leaves the temp file in place, so a later start resumes from its
        // length.
        status = 2;
        speed = 0;
        notifyStatus(true);
    }

    public void markWaiting() {
        AbstractHttpRequest abstractHttpRequest = request;
        if (abstractHttpRequest != null) {
            abstractHttpRequest.cancel();
        }
        // Status 3 marks the task for startNextWaiting once a slot frees up.
        status = 3;
        speed = 0;
        notifyStatus(true);
    }
}
