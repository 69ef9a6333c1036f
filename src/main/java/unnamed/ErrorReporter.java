package unnamed;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Arrays;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求日志与错误上报的汇总处（写入 DebugLog），并提供共用的 OkHttp 客户端：
 * 域名解析走 DnsResolver，每次请求/响应（含重定向）交给请求记录 RecordInfo.callback 上的回调。
 */
public abstract class ErrorReporter {

    public static OkHttpClient client;
    public static volatile ProxyConfig proxyConfig;

    /** 代理要求认证（407）时用代理配置里的用户名、密码应答。 */
    public static final Authenticator proxyAuthenticator = (route, response) -> {
        ProxyConfig config = proxyConfig;
        if (config == null || config.user == null
                || response.request().header("Proxy-Authorization") != null) {
            return null;
        }
        return response.request().newBuilder()
                .header("Proxy-Authorization", Credentials.basic(config.user,
                        config.password == null ? "" : config.password))
                .build();
    };

    public static class ProxyConfig {
        public String host;
        public int port;
        public String user;
        public String password;
    }

    public static void beginTask(String name) {
        DebugLog.logInfo(RecordInfo.LOG_TAG, name);
    }

    public static void logTask(long taskId, boolean error, String message) {
        if (error) {
            DebugLog.logError(RecordInfo.LOG_TAG, taskId + " " + message);
        } else {
            DebugLog.logInfo(RecordInfo.LOG_TAG, taskId + " " + message);
        }
    }

    public static void log(long taskId, boolean error, String message) {
        logTask(taskId, error, message);
    }

    public static void saveRecord(RecordInfo record) {
        record.endTime = System.currentTimeMillis();
        DebugLog.logInfo(record.tag, record.taskId + " " + record.requestUrl + " " + record.errorCode
                + " " + record.state + " " + record.responseSize + " " + (record.endTime - record.startTime));
    }

    public static void reportError(int type, String tag, String message, String host, String protocol, Throwable throwable) {
        DebugLog.logErrorWithThrowable(tag, type + " " + protocol + " " + host + " " + message, throwable);
    }

    public static void reportError(int type, String host, String tag, String protocol, String message) {
        DebugLog.logError(tag, type + " " + protocol + " " + host + " " + message);
    }

    public static void reportError(int type, int status, String protocol, String tag, String host) {
        DebugLog.logError(tag, type + " " + protocol + " " + host + " " + status);
    }

    public static void report(int type, Object... values) {
        DebugLog.logInfo(RecordInfo.LOG_TAG, type + " " + Arrays.toString(values));
    }

    public static synchronized OkHttpClient createClient(RecordInfo record) {
        record.startTime = System.currentTimeMillis();
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .dns(new DnsResolver())
                    .addNetworkInterceptor(chain -> {
                        Request request = chain.request();
                        Object tag = request.tag();
                        ResponseCallback callback = tag instanceof RecordInfo ? ((RecordInfo) tag).callback : null;
                        if (callback != null) {
                            callback.onRequest(request);
                        }
                        Response response = chain.proceed(request);
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                        return response;
                    })
                    .build();
        }
        return client;
    }

    /**
     * 代理配置；参数为空时取系统的 https 代理设置，没有代理时 host 为空。
     */
    public static ProxyConfig createProxyConfig(Object host, Object port, Object user, Object password) {
        ProxyConfig config = new ProxyConfig();
        config.host = host != null ? host.toString() : System.getProperty("https.proxyHost");
        try {
            config.port = Integer.parseInt(port != null ? port.toString() : System.getProperty("https.proxyPort"));
        } catch (NumberFormatException e) {
            config.port = 0;
        }
        config.user = user != null ? user.toString() : null;
        config.password = password != null ? password.toString() : null;
        proxyConfig = config;
        return config;
    }

    /** 代理配置对应的 Proxy，没有代理时直连。 */
    public static Proxy proxyFor(String host, int port) {
        if (host == null || host.length() == 0 || port <= 0) {
            return Proxy.NO_PROXY;
        }
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
    }
}
