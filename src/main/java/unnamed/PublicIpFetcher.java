/*
 * Finds this device's public IP by querying three services at once and keeping the first reply
 * that looks like an address. Each service runs on its own pool thread, and a reply that fails the
 * pattern counts as a failure.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public abstract class PublicIpFetcher {

    public static final Pattern ipPattern = Pattern.compile(
            StringDecoder.decode("", ""));

    public static final String[] serviceUrls = new String[]{
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", "")
    };

    public static String fetchPublicIp() throws InterruptedException, ExecutionException {
        List<Callable<String>> callables = new ArrayList<>();
        for (String url : serviceUrls) {
            // Each lambda captures its own url from the loop variable.
            callables.add(() -> fetchIpFrom(url));
        }

        ExecutorService executor = Executors.newCachedThreadPool();
        try {
            // invokeAny returns the first task to finish without throwing and cancels the rest. It
            // throws ExecutionException only when all three fail.
            return executor.invokeAny(callables);
        } finally {
            executor.shutdown();
        }
    }

    public static String fetchIpFrom(String url) throws IOException {
        // A one-element array lets the callback lambda store a result, since captured locals must
        // be effectively final.
        String[] ip = new String[1];
        // 获取请求地址的ip

        new RequestTask((result, code, data) -> {
            // Only a callback with code 5 stores the data; any other code leaves the slot unset.
            if (code != 5) {
                return;
            }
            ip[0] = ((String) data).trim();
        }).setEncrypted(false).getSync(url);

        // The trimmed reply must fully match ipPattern. Otherwise an IOException is thrown, so
        // invokeAny waits for another service.
        if (!ipPattern.matcher(ip[0]).matches()) {
            throw new IOException(StringDecoder.decode("", "") + ip[0]);
        }
        return ip[0];
    }
}
