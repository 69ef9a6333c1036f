/*
 * Delegates type, length and source to the wrapped body. The first source() call also reports a
 * DownloadInfo as event 4, carrying the request's file path, bytes already done, content type and
 * this body's length.
 */
package unnamed;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;

/**
 * 包装下载的响应体：数据流打开时向监听者发出一次事件 4，DownloadInfo.contentLength 为本次响应体的长度。
 */
public class ProgressResponseBody extends ResponseBody {
    public final ResponseBody body;
    public final HttpEventListener listener;
    public final AbstractHttpRequest request;
    public boolean lengthSent;

    public ProgressResponseBody(ResponseBody body, HttpEventListener listener, AbstractHttpRequest request) {
        this.body = body;
        this.listener = listener;
        this.request = request;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        // The flag makes the event fire once even if source() is called repeatedly. It is set
        // before the listener check, so a null listener also uses it up.
        if (!lengthSent) {
            lengthSent = true;
            if (listener != null) {
                DownloadInfo info = new DownloadInfo();
                info.filePath = request.filePath;
                // Narrowed to int; an unknown length of -1 stays -1.
                info.contentLength = (int) body.contentLength();
                info.bytesDone = request.bytesDone;
                info.contentType = request.contentType;
                listener.onEvent(request, 4, info);
            }
        }
        return body.source();
    }
}
