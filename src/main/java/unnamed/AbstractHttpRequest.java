/*
 * Builds OkHttp requests from the fields set on an instance and reports every outcome to an
 * HttpEventListener as numbered events. Callers set headers, form parameters, a raw body or a file
 * path, then call get, post, download or getSync, and all of them go through execute. execute
 * picks GET, POST or HEAD from requestType, builds the body with buildRequestBody, and runs the
 * call either blocking or enqueued. Each received response goes through handleResponse, which, by
 * responseType, returns a string, raw bytes, or streams the body to filePath through writeToFile.
 * The RecordInfo in config is shared by all these steps: it carries the task id, URL, status and
 * size, and ErrorReporter saves it when a response or failure is handled.
 */
package unnamed;

import android.text.TextUtils;

import com.drarobex.main.util.Signature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Abstract base class for HTTP request handling.
 *
 * Provides synchronous and asynchronous HTTP operations supporting
 * text responses, binary data, and file downloads with resume capability.
 */
public abstract class AbstractHttpRequest extends BaseRequestTask
{
    // Default media type for raw request bodies without a content type header
    public static final MediaType defaultMediaType = MediaType.parse(StringDecoder.decode(
            ""
            ,""));

    // Request execution configuration and state
    public RecordInfo config;

    /**
     * Shared by all instances; init increments it under a class-level lock, so each request record
     * gets the next task id, starting from 1.
     */
    public static long idCounter = 0;

    // Request identification and connection details
    public String host;
    public String protocol;
    public String contentType;
    public boolean redirected;
    /**
     * When true, handleResponse passes string bodies that lack a fixed prefix through Signature.gc
     * before delivering them; setEncrypted also mirrors it into config.
     */
    public boolean encrypted = true;
    /**
     * Selects the method in execute: 0 is GET, 1 is POST, 2 is HEAD.
     */
    public int requestType = 0;
    /**
     * Selects handling in handleResponse: 0 delivers a string, 1 delivers bytes, 2 writes the body
     * to filePath.
     */
    public int responseType = 0;
    public int retryCount = 3;
    /**
     * Size of the copy buffer that writeToFile allocates on each call; 32 KiB unless setBufferSize
     * changes it.
     */
    public int bufferSize = 32 * 1024;
    public int statusCode;
    public String url;
    /**
     * Together with requestType and responseType, decides two things: whether a POST body is a
     * form or multipart, and whether a type-2 response is written to a file or read as text.
     */
    public boolean resumable = false;
    public boolean fileDownload;
    public String filePath;
    /**
     * Set by writeToFile from the body's length cast to int; it is -1 when the server sends no
     * length.
     */
    public int contentLength;
    /**
     * Running total of bytes written by writeToFile; each progress event reports it.
     */
    public int bytesDone = 0;
    /**
     * Insertion order is kept, so buildHeaders adds headers in the order they were first set.
     */
    public Map headers = new LinkedHashMap();
    /**
     * addResponseHeaders lower-cases the keys; a header name that appears twice keeps only its
     * last value.
     */
    public Map responseHeaders = new LinkedHashMap();
    /**
     * post replaces this map as a whole; form bodies skip entries whose key or value is null.
     */
    public Map formParams = new HashMap();
    /**
     * When non-null, a POST sends these bytes as the body and ignores formParams and filePath.
     */
    public byte[] body;

    public HttpEventListener listener;
    /**
     * Assigned by execute before the call runs; isCanceled and cancel read it, so before execute
     * the request counts as not canceled.
     */
    public Call call;



    // Initial setup with default network state
    {
        // Runs before any constructor body, so config and a task id exist as soon as the object is
        // created.
        init(createNetworkState());
    }

    /**
     * Reads a field by reflection, searching the class hierarchy.
     *
     * @return the field's value, or null if the object is null or the field is missing
     */
    public static Object getFieldValue(Object object, String fieldName)
    {
        Object value = null;
        if (object == null)
        {
            return null;
        }
        Class clazz = object.getClass();
        Field field = null;
        // Walks up from the runtime class until the field is found or the superclass becomes null,
        // so private fields of superclasses are found too; when a name is shadowed, the nearest
        // declaration wins.
        while (field == null && clazz != null)
        {
            try
            {
                // getDeclaredField throws NoSuchFieldException when the field is absent; the empty
                // catch leaves field null, so the loop moves on to the superclass.
                field = clazz.getDeclaredField(fieldName);
                if (field != null)
                {
                    field.setAccessible(true);
                }
            }
            catch (Exception e) {}
            if (field == null)
            {
                clazz = clazz.getSuperclass();
            }
        }
        if (field != null)
        {
            try
            {
                // A field that is found but cannot be read leaves value null, the same result as a
                // missing field.
                value = field.get(object);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Sets whether text responses are decoded with {@link Signature}
     * and records the setting on the request record.
     */
    public AbstractHttpRequest setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        // config.visible follows the flag. Turning the flag off also sets config.mode to 3;
        // turning it back on leaves mode as it was.
        config.visible = encrypted;
        if (!encrypted) {
            config.mode = 3;
        }
        return this;
    }

    /**
     * Sets the event listener for async operations.
     */
    public AbstractHttpRequest setListener(HttpEventListener listener)
    {
        this.listener = listener;
        return this;
    }

    /**
     * Configures buffer size for stream operations.
     */
    public void setBufferSize(int size)
    {
        // Zero or negative sizes are ignored and the previous buffer size is kept.
        if (size <= 0)
        {
            return;
        }
        this.bufferSize = size;
    }

    /**
     * Sets a custom header for the HTTP request.
     *
     * @param key the header name
     * @param value the header value
     */
    public void addHeader(String key, String value)
    {
        // A repeated key replaces the earlier value but keeps its original position in the map.
        headers.put(key, value);
    }

    /**
     * Stores response headers in a case-insensitive map.
     */
    public final void addResponseHeaders(Headers headers)
    {
        for(int i=0; i<headers.size(); i++)
        {
            // Lower-casing lets readers look up headers by lower-case name whatever casing the
            // server used.
            String key = headers.name(i).toLowerCase();
            String value = headers.value(i);
            responseHeaders.put(key, value);
        }
    }

    /**
     * Resolves and transforms the provided URL if needed.
     *
     * @param url The original URL to be resolved
     * @return The resolved URL (in this implementation, returns the input unchanged)
     */
    public String resolveUrl(String url)
    {
        return url;
    }

    /**
     * Logs the error, deletes the local file unless this is a download,
     * and notifies the listener.
     */
    public final void handleError(String message)
    {
        // A canceled call is neither logged nor reported to the listener, but the file deletion
        // below still runs.
        if (!isCanceled())
        {
            ErrorReporter.logTask(config.taskId, true, message);
        }
        // Only requests that were not started by download remove filePath here, so a partial
        // download stays on disk.
        if (!fileDownload)
        {
            deleteDownloadFile();
        }
        if (!isCanceled())
        {
            HttpEventListener listener = this.listener;
            if (listener != null)
            {
                // Event code 0 carries the error message string.
                listener.onEvent(this, 0, message);
            }
        }
    }

    /**
     * Cancels the ongoing request and performs cleanup of associated resources.
     * This method stops any in-progress network operation and logs the cancellation.
     */
    public void cancel()
    {
        // Only proceed with cancellation if a call was started and hasn't already been canceled
        if (call != null && !isCanceled())
        {
            // Cancel the ongoing HTTP call to stop network activity
            call.cancel();
            // Log the cancellation event
            ErrorReporter.logTask(config.taskId, false, StringDecoder.decode(
                    ""
                    ,""));
        }
    }

    /**
     * Deletes the local file associated with this request.
     */
    public void deleteDownloadFile()
    {
        // this handles checks file path is null
        if ((this.filePath == null) || (this.filePath.length() == 0))
            return;
        IoUtils.deleteFile(filePath);
    }

    /**
     * Streams response body to file with progress tracking.
     */
    public final boolean writeToFile(Response response) throws IOException {
        // Wrapping the body in ProgressResponseBody lets reads also report to the listener; the
        // original response is still used for its status code below.
        Response wrapped = response.newBuilder()
                .body(new ProgressResponseBody(response.body(), listener, this))
                .build();

        byte[] buffer = new byte[bufferSize];
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        boolean completed = true;
        try {
            inputStream = wrapped.body().byteStream();
            // OkHttp reports -1 for an unknown length, and that value is kept here as is.
            contentLength = (int) wrapped.body().contentLength();

            // Creates the parent directory when the target file does not exist yet, so the
            // FileOutputStream below can open it.
            if (!IoUtils.isExistingFile(filePath)) {
                IoUtils.getOrCreateParentDir(filePath);
            }

            // 服务器返回 206 时续写（断点续传），否则从头写
            outputStream = new FileOutputStream(filePath, response.code() == 206);

            int bytesRead;
            // Cancellation is checked after each read. The buffer just read is then discarded, and
            // the method returns false.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                if (isCanceled()) {
                    completed = false;
                    break;
                }
                // Example: with bufferSize 32768 and a 100000-byte body, full reads push bytesDone
                // to 32768, 65536, 98304 and 100000, with a progress event after each write.
                bytesDone += bytesRead;

                outputStream.write(buffer, 0, bytesRead);
                this.notifyProgress(8);
            }

            outputStream.flush();
        } finally {
            // The streams and the wrapped response are closed even when a read or write throws;
            // the IOException still reaches handleResponse.
            AppUtils.closeQuietly(inputStream);
            AppUtils.closeQuietly(outputStream);
            AppUtils.closeQuietly(wrapped);
        }

        // True only when the loop reached the end of the stream without being canceled.
        return completed;
    }

    /**
     * Builds request headers from internal map.
     */
    public final Headers buildHeaders()
    {
        Headers.Builder builder = new Headers.Builder();
        // 非法的头部会抛出异常，由 execute 报告错误并终止请求
        Iterator iter = headers.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry)iter.next();
            // Keys and values are cast to String, so a non-String entry throws ClassCastException,
            // which execute's catch reports.
            builder.add(((String)entry.getKey()), (String)entry.getValue());
        }
        return builder.build();
    }

    /**
     * Constructs request body based on request type.
     * Supports raw bodies, form data, and file uploads.
     */
    public final RequestBody buildRequestBody() {
        // A raw body takes priority over form parameters and over any file upload.
        if (body != null) {
            String mediaType = (String) headers.get(StringDecoder.decode(
                    ""
                    ,""));
            // When IoUtils reports the header value as blank, defaultMediaType is used; otherwise
            // the header value is parsed as the media type.
            if (IoUtils.isBlankOrEqualsIgnoreCase(mediaType)) {
                return RequestBody.create(defaultMediaType, this.body);
            }

            MediaType contentType = MediaType.parse(mediaType);
            return RequestBody.create(contentType, this.body);
        }

        // Every combination except resumable false, requestType 1 and responseType 2 builds a
        // url-encoded form; that one combination builds the multipart upload below. Example:
        // post() uses requestType 1 with responseType 0, so it sends a form.
        if (((resumable) || (requestType != 1) ||
                (responseType != 2)))
        {
            FormBody.Builder builder = new FormBody.Builder();
            try
            {
                Iterator iter = formParams.entrySet().iterator();
                while (iter.hasNext())
                {
                    Map.Entry entry = (Map.Entry) iter.next();
                    // Entries with a null key or value are skipped rather than rejected.
                    if ((entry != null) && (entry.getKey() != null) && (entry.getValue() != null))
                    {
                        builder.add((String) entry.getKey(), (String) entry.getValue());
                    }
                }
                return builder.build();
            }
            catch (Exception e)
            {
                // A ClassCastException from a non-String entry ends up here; handleError reports
                // it and the method returns null to execute.
                handleError(StringDecoder.decode(
                        ""
                        ,"") +e);
            }
            return null;
        }

        // 文件上传使用 MultipartBody
        MultipartBody.Builder multiPart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Each form parameter becomes its own part, with headers built from fixed strings around
        // the parameter name.
        if ((formParams != null) && (formParams.size() > 0))
        {
            Iterator iter = this.formParams.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry)iter.next();
                Headers headers = Headers.of(new String[] { StringDecoder.decode(
                        ""
                        ,""), StringDecoder.decode(
                        ""
                        ,"") + (String)entry.getKey() + StringDecoder.decode(
                        ""
                        ,"") });
                // A null media type means the part carries no Content-Type of its own.
                RequestBody body = RequestBody.create((MediaType) null, (String)entry.getValue());
                multiPart.addPart(headers, body);
            }
        }

        // filePath must be non-null here, because new File(null) throws NullPointerException; a
        // path that does not exist just adds no file part.
        File f = new File(filePath);
        if (f.exists())
        {
            // The media type comes from IoUtils.getMimeType on the path, and the full path is sent
            // as the part's filename.
            MediaType fileType = MediaType.parse(IoUtils.getMimeType(filePath));
            RequestBody body = RequestBody.create(fileType, f);
            multiPart.addFormDataPart(StringDecoder.decode(
                    ""
                    ,""), filePath, body);
        }
        return multiPart.build();
    }

    /**
     * Initiates file download from the specified URL and saves to the given path.
     * This method configures the request as a file download operation.
     *
     * @param url the URL of the file to download
     * @param filePath the local file system path where the downloaded file will be saved
     */
    public void download(String url, String filePath)
    {
        // Setting fileDownload before execute stops execute from deleting an existing file at
        // filePath, and stops handleError from deleting a partial download.
        this.filePath = filePath;
        fileDownload = true;
        // An asynchronous GET with responseType 2, so handleResponse streams the body to filePath
        // through writeToFile.
        execute(false, url, 0, 2);
    }

    public void setOnHttpExceptionListener(HttpExceptionListener listener) {}

    /**
     * Initiates a GET request to the specified URL.
     * This method configures the request as a GET operation with string response type.
     *
     * @param url the target URL for the GET request
     */
    public void get(String url)
    {
        execute(false, url, 0, 0);
    }

    /**
     * Initiates a POST request with form parameters to the specified URL.
     * This method configures the request as a POST operation with form data.
     *
     * @param url the target URL for the POST request
     * @param formParams the form parameters to be sent in the request body
     */
    public void post(String url, Map formParams)
    {
        // Replaces any earlier map rather than merging with it; the asynchronous POST then sends
        // these entries as a url-encoded form unless body is set.
        this.formParams = formParams;
        execute(false, url, 1, 0);
    }

    /**
     * Same as {@link #post(String, Map)}.
     */
    public void postWithParams(String url, Map formParams)
    {
        post(url, formParams);
    }

    /**
     * Same as {@link #post(String, Map)}.
     */
    public void send(String url, Map formParams)
    {
        post(url, formParams);
    }

    /**
     * Notifies listener of download progress.
     */
    public final void notifyProgress(int eventCode)
    {
        // Without a listener, no snapshot is built. Each call copies the current fields into a new
        // DownloadInfo, so the listener gets fixed values rather than fields that keep changing.
        if (listener != null)
        {
            DownloadInfo info = new DownloadInfo();
            info.filePath = filePath;
            info.contentLength = contentLength;
            info.bytesDone = bytesDone;
            info.contentType = contentType;

            listener.onEvent(this, eventCode, info);
        }
    }

    /**
     * 同步发起 GET 请求（阻塞调用）。
     */
    public void getSync(String url)
    {
        // Runs on the calling thread and returns only after handleResponse has finished. On
        // Android, blocking network calls are not allowed on the main thread.
        execute(true, url, 0, 0);
    }

    /**
     * Builds and executes the HTTP request, synchronously or asynchronously.
     */
    public final void execute(final boolean isSync, String url, int requestType, int responseType)
    {
        try
        {
            if (networkState != null)
            {
                NetworkState state = networkState;
                // networkState is set by init; type -1 stops the request before anything is built.
                if (state.getType() == -1)
                {
                    // This early exit, like the blank-URL one below, reports event 0 to the
                    // listener but does not save config.
                    listener.onEvent(this, 0
                            , StringDecoder.decode(
                            ""
                            ,""));
                    return;
                }
            }

            if (IoUtils.isBlankOrEqualsIgnoreCase(url))
            {
                listener.onEvent(this, 0, StringDecoder.decode(
                        ""
                        ,""));
                return;
            }
            // resolveUrl is the override point for rewriting the URL; the base class returns it
            // unchanged.
            this.url = resolveUrl(url);
            this.requestType = requestType;
            this.responseType = responseType;

            // For a file response not started by download, any existing file at filePath is
            // removed first, so writeToFile starts from an empty file.
            if ((requestType != 1 || resumable) &&
                    (responseType == 2) && (!fileDownload))
            {
                deleteDownloadFile();
            }

            Request.Builder requestBuilder = new Request.Builder().url(this.url).tag(
                    config);
            // Records the URL as passed in, before resolveUrl.
            config.requestUrl = url;
            if ((networkState != null) && (networkState.getType() == 3))
            {
                // ORs 1 into config.state when networkState reports type 3; failure paths OR in 2,
                // so both flags can be set at once.
                config.state = (config.state | 1);
            }
            Headers finalHeaders = buildHeaders();
            if (finalHeaders != null)
            {
                requestBuilder.headers(finalHeaders);
            }
            // A requestType outside 0 to 2 leaves the builder with OkHttp's default method, GET.
            switch (this.requestType)
            {
                case 0:
                    requestBuilder = requestBuilder.get();
                    break;
                case 1:
                    requestBuilder = requestBuilder.post(buildRequestBody());
                    break;
                case 2:
                    requestBuilder = requestBuilder.head();
                    break;
            }

            // Stored on config. When invoked, it records the status, takes the new url from a
            // header on 301, 302 or 303, and then sends the lower-cased response headers to the
            // listener with event 10.
            config.callback = new ResponseCallback()
            {
                @Override
                public void onRequest(Request request)
                {

                }

                @Override
                public void onResponse(Response response)
                {
                    if (response == null) return;
                    statusCode = response.code();
                    // On a redirect status, only the url field is updated, and only when the
                    // header value is non-empty; nothing is re-sent here.
                    if (isRedirectStatus())
                    {
                        if (response.body() != null)
                        {
                            try
                            {
                                // Read the redirect location from the response headers
                                String location = response.header(StringDecoder.decode(
                                        ""
                                        ,""));
                                if (!TextUtils.isEmpty(location))
                                {
                                    AbstractHttpRequest.this.url = location;
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (AbstractHttpRequest.this.listener != null)
                    {
                        addResponseHeaders(response.headers());

                        // contentType is filled from the response headers only when redirected is
                        // true.
                        if(redirected)
                        {
                            contentType = (String)responseHeaders.get(StringDecoder.decode(
                                    ""
                                    ,""));
                        }
                        listener.onEvent(AbstractHttpRequest.this,
                                10,
                                responseHeaders);
                    }
                }
            };

            Request request = requestBuilder.build();
            HttpUrl requestUrl = request.url();
            // host and protocol are kept for the error reports made on failure.
            host = requestUrl.host();
            protocol = requestUrl.scheme();

            // get prepared http client
            OkHttpClient client = ErrorReporter.createClient(config);

            // HTTPS calls use a copy of the client that adds a proxy and proxy authenticator from
            // ErrorReporter. newBuilder shares the base client's connection pool and dispatcher.
            if (requestUrl.isHttps())
            {
                ErrorReporter.ProxyConfig proxyConfig = ErrorReporter.createProxyConfig(null, null, null, null);

                client = client.newBuilder()
                        .proxyAuthenticator(ErrorReporter.proxyAuthenticator)
                        .proxy(ErrorReporter.proxyFor(proxyConfig.host, proxyConfig.port))
                        .build();

            }
            // call is assigned before it runs, so cancel and isCanceled can see it while the
            // request is in flight.
            call = client.newCall(request);
            if (isSync)
            {
                // Blocking path: handleResponse runs on this thread, and an IOException from
                // execute lands in the catch blocks below.
                handleResponse(call.execute());
            }
            else
            {
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e)
                    {
                        // A canceled asynchronous call ends silently, with no error event and no
                        // record save.
                        if (!isCanceled())
                        {
                            // handle error 异步网络请求报错
                            handleError(StringDecoder.decode(
                                    ""
                                    ,"") +e);

                            // log 报错
                            ErrorReporter.reportError(999,
                                    config.tag, e.toString(),
                                    host, protocol, e);
                            // Sets the failure bit in config.state and persists the record.
                            config.state = 2 | config.state;
                            ErrorReporter.saveRecord(config);
                        }

                    }

                    @Override
                    public void onResponse(Call call, Response response)
                    {
                        // handle the response
                        handleResponse(response);
                    }
                });
            }
        }
        catch (SocketTimeoutException e)
        {
            // Timeouts are reported with code 2 and any other throwable with 999. Unless the call
            // was canceled, both report through handleError, set the failure bit and save the
            // record. This catch must come before the Throwable catch because
            // SocketTimeoutException is also a Throwable.
            if (!isCanceled())
            {
                String msg = (StringDecoder.decode(
                        ""
                        ,"")+e);

                // handle request error
                this.handleError(msg);

                // log the error
                ErrorReporter.reportError(2, host,
                        config.tag, protocol, e.getMessage());
                config.state = config.state | 2;
                ErrorReporter.saveRecord(config);
            }
            else
            {
                e.printStackTrace();
            }
        }
        catch (Throwable e)
        {
            if (!isCanceled())
            {
                String msg = (StringDecoder.decode(
                        ""
                        ,"")+e);

                // handle request error
                this.handleError(msg);

                // log the error
                ErrorReporter.reportError(999,
                        config.tag, e.toString(),
                        host, protocol, e);
                config.state = config.state | 2;
                ErrorReporter.saveRecord(config);
            }
            else
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Processes response based on status and content type.
     */
    public final void handleResponse(Response response)
    {
        try
        {
            // A canceled call is still routed through handleError, which stays silent when
            // canceled; the finally block still closes the response and saves the record.
            if (isCanceled())
            {
                handleError(StringDecoder.decode(
                        ""
                        ,""));
                return;
            }

            this.statusCode = response.code();
            // The HTTP status is stored in config.errorCode for every response, whether successful
            // or not.
            this.config.errorCode = (this.statusCode);
            // isSuccessful covers codes 200 to 299, so 304 and redirect codes go to the else
            // branch.
            if (response.isSuccessful())
            {
                switch (responseType)
                {
                    case 0:
                        if (!isCanceled() && listener != null)
                        {
                            String value = response.body().string();
                            if (value != null)
                            {
                                // responseSize records the character count of the decoded string,
                                // not the byte count.
                                this.config.responseSize = (value.length());
                            }
                            // With encrypted set, a body without the fixed prefix is replaced by a
                            // String built from Signature.gc's result; a body with the prefix is
                            // delivered unchanged.
                            if (encrypted && !value.startsWith(StringDecoder.decode(
                                    ""
                                    ,"")))
                            {
                                value = new String(Signature.gc(value));
                                ErrorReporter.logTask(config.taskId, false, StringDecoder.decode(
                                        ""
                                        ,"") +value);
                            }
                            else
                            {
                                ErrorReporter.logTask(config.taskId, false, StringDecoder.decode(
                                        ""
                                        ,"") +value);
                            }
                            // Event 5 carries the final string.
                            this.listener.onEvent(this,
                                    5,
                                    value);
                            break;
                        }
                        break;
                    case 1:
                        if (!isCanceled() && listener != null)
                        {
                            // Event 6 carries the whole body as bytes, and responseSize is set to
                            // their byte count.
                            byte[] value = response.body().bytes();
                            if (value != null)
                            {
                                this.config.responseSize = (value.length);
                            }
                            this.listener.onEvent(this,
                                    6,
                                    value);
                            break;
                        }
                        break;
                    case 2:
                        // Same condition as in buildRequestBody. Only a POST with resumable false
                        // takes the else branch, which reads the body as a string instead of
                        // writing a file.
                        if (resumable || (requestType != 1) ||
                                (responseType != 2))
                        {
                            try
                            {
                                if (!isCanceled())
                                {
                                    // Set to -1 when the server sends no length.
                                    this.config.responseSize = (response.body().contentLength());
                                    // Event 7 fires only when writeToFile reached the end of the
                                    // stream; a canceled copy sends nothing further.
                                    if (writeToFile(response))
                                    {
                                        notifyProgress(7);
                                    }
                                }
                            }
                            catch (IOException e)
                            {
                                // delete the incomplete file
                                if (!fileDownload)
                                {
                                    // After a read or write failure, the partial file is removed
                                    // unless the request came from download.
                                    deleteDownloadFile();
                                }
                                if (!isCanceled())
                                {
                                    String errMsg = (StringDecoder.decode(
                                            ""
                                            ,""));
                                    handleError(errMsg);
                                    if (!isCanceled())
                                    {
                                        ErrorReporter.reportError(
                                                999, config.tag
                                                , e.toString(), host, protocol, e);
                                    }
                                }
                            }
                        }
                        else
                        {
                            if (!isCanceled() && (listener != null))
                            {
                                String responseStr = response.body().string();
                                listener.onEvent(this,
                                        5,
                                        responseStr);
                            }
                        }
                }
            }
            else
            {
                // 304 yields event 9 with no payload and no error; every other non-2xx code goes
                // to handleError with the status code appended.
                if ((this.statusCode == 304) && (!isCanceled()) && (listener != null))
                {
                    this.listener.onEvent(this,
                            9,
                            null);
                }
                if (this.statusCode != 304)
                {
                    // log the status code
                    if (this.statusCode != 699)
                    {
                        // Status 699 skips the error report but still reaches handleError below.
                        ErrorReporter.reportError(4
                                , this.statusCode, protocol, config.tag, host);
                    }
                    String errMsg = (StringDecoder.decode(
                            ""
                            ,"")+this.statusCode);
                    this.handleError(errMsg);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception from reading, decoding or a listener callback sets the failure bit,
            // even when the call was canceled.
            config.state = config.state | 2;
            if (!isCanceled())
            {
                handleError(StringDecoder.decode(
                        ""
                        ,"")+e);
                if (!isCanceled())
                {
                    // log the error
                    ErrorReporter.reportError(999, config.tag
                            , e.toString(), host, protocol, e);
                }
            }
        }
        finally
        {
            // Runs on success, error and cancellation alike, so the response is always closed and
            // the record always saved.
            AppUtils.closeQuietly(response);
            ErrorReporter.saveRecord(config);
        }
    }

    /**
     * Initialises the request record and its log task.
     * 初始化日志 Task
     */
    public final void init(NetworkState nullableNetworkState)
    {
        // Opens a log task named by createTaskName before the id counter is touched.
        taskName = createTaskName();
        ErrorReporter.beginTask(taskName);
        networkState = nullableNetworkState;
        // The class-level lock keeps the increment and the id assignment together when several
        // threads create requests at once.
        synchronized (AbstractHttpRequest.class)
        {
            // The record is created only when absent; calling init again keeps the same record but
            // gives it a new task id.
            if (this.config == null)
            {
                this.config = (new RecordInfo());
            }
            // The first request in the process also writes a log entry under task id 1 before any
            // id is assigned.
            if (idCounter == 0L)
            {
                ErrorReporter.logTask(1L, false, StringDecoder.decode(
                        ""
                        ,""));
            }
            ++idCounter;
            // Ids run 1, 2, 3 and on, in creation order across all instances.
            config.taskId = idCounter;
        }
    }

    public final boolean isCanceled()
    {
        try
        {
            // Returns false when no call exists yet; any throwable from the check counts as
            // canceled, so the method returns true.
            return (call != null) && call.isCanceled();
        }
        catch (Throwable ignored){}// throwable for implicit exceptions
        return true;
    }

    public boolean isRedirectStatus()
    {
        // Only 301, 302 and 303 count as redirects here; 307 and 308 do not.
        return (this.statusCode == 301) || (this.statusCode == 302) || (this.statusCode == 303);
    }
}
