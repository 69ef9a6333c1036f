/*
 * Wraps the caller's HttpEventListener in an EventForwarder installed as the request's listener,
 * so each event reaches the caller first. When flag 8 is set, data from events 5 and 6 is also
 * appended to a DiskCache keyed by cacheKey, and event 0 closes that cache. It also supplies a
 * logger that routes to DebugLog and a network state that reports the application's network type.
 */
package unnamed;

public class RequestTask extends AbstractHttpRequest {

    public CacheWriter responseBuffer;
    /**
     * Bit flags; only bit 8, which turns on response caching, is tested here.
     */
    public int flags = 0;
    /**
     * The DiskCache is created lazily with the value present at the first cached event, so
     * changing this afterwards has no effect on the open cache.
     */
    public String cacheKey;
    public EventForwarder eventForwarder;

    public RequestTask() {
        cacheKey = "";
        eventForwarder = new EventForwarder();
    }

    public RequestTask(HttpEventListener listener) {
        // this() must run first, since attachListener needs the eventForwarder it creates.
        this();
        attachListener(listener);
    }

    @Override
    public HttpLogger createLogger() {
        return new HttpLogger() {
            @Override
            public void error(String tag, String msg) {
                DebugLog.logErrorWithThrowable(tag, msg, null);
            }

            @Override
            public void info(String tag, String msg) {
                DebugLog.logInfo(tag, msg);
            }
        };
    }

    @Override
    public NetworkState createNetworkState() {
        return new NetworkState() {
            @Override
            public int getNetworkType() {
                return NetworkUtils.getNetworkType(AppBootstrap.getApplication());
            }
        };
    }

    public class EventForwarder implements HttpEventListener {
        public HttpEventListener delegate;

        @Override
        public void onEvent(AbstractHttpRequest requestHandle, int eventType, Object eventData) {
            // Without a delegate, events are dropped and nothing is cached either.
            if (delegate != null) {
                delegate.onEvent(requestHandle, eventType, eventData);
                try {
                    // flag 8 caches the data of events 5 and 6; event 0 closes the cache
                    if ((eventType == 5 || eventType == 6) && ((flags & 8) == 8)) {
                        if (responseBuffer == null) {
                            // Created on the first cached event and reused for every later one.
                            responseBuffer = new DiskCache(cacheKey);
                        }
                        if (eventData instanceof String) {
                            responseBuffer.put((String) eventData);
                        } else if (eventData instanceof byte[]) {
                            try {
                                // Byte data is decoded with a charset named by a decoded string; a
                                // decoding failure is logged and that chunk is skipped.
                                String content = new String((byte[])eventData, StringDecoder.decode("", ""));
                                responseBuffer.put(content);
                            } catch (Throwable localThrowable) {
                                DebugLog.logThrowable(localThrowable);
                            }
                        }
                    } else {
                        if (eventType == 0 && responseBuffer != null) {
                            responseBuffer.close();
                        }
                    }
                } catch (Throwable localThrowable) {
                    // Caching errors are logged and never reach the caller, whose delegate has
                    // already run.
                    DebugLog.logThrowable(localThrowable);
                }
            }
        }

        public void setOriginalHttpEvent(HttpEventListener listener) {
            delegate = listener;
        }
    }

    /**
     * Each call replaces the delegate but keeps the same forwarder instance as the request's
     * listener.
     */
    public RequestTask attachListener(HttpEventListener listener) {
        eventForwarder.setOriginalHttpEvent(listener);
        super.setListener(eventForwarder);
        return this;
    }

    /**
     * Same as {@link #attachListener(HttpEventListener)}.
     */
    public RequestTask withHttpEvent(HttpEventListener listener) {
        return attachListener(listener);
    }

    public void setOnHttpCacheAvailableListener(HttpCacheAvailableListener listener) {
    }
}
