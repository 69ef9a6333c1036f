/*
 * Probes every node concurrently, each task writing only its own node's latencyNanos. It then
 * hands the same list back to the callback in its original order. process blocks the calling
 * thread until every probe has finished or timed out.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 测节点延迟：并行向每个节点发起 TCP 连接，把用时（纳秒）写入 {@link ServerConfig#latencyNanos}，
 * 连不上记为 Long.MAX_VALUE，全部测完后回调。VPN 运行时测速连接不走隧道。
 */
public final class ListProcessor {

    public interface Callback {
        void onProcessed(List<ServerConfig> candidates);
    }

    private ListProcessor() {
    }

    public static void process(List<ServerConfig> nodes, Callback callback) {
        List<Callable<Void>> probes = new ArrayList<>();
        for (ServerConfig node : nodes) {
            probes.add(() -> {
                node.latencyNanos = measure(node.address);
                return null;
            });
        }
        // Pool size is the node count capped at 16 and floored at 1. For example, 40 nodes use 16
        // threads, 3 nodes use 3, and an empty list still gets one thread so the pool can be
        // created.
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, Math.min(nodes.size(), 16)));
        try {
            // invokeAll waits for every task. Each probe returns null and measure absorbs its own
            // errors, so the futures are not inspected.
            executor.invokeAll(probes);
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the callback is never called.
            Thread.currentThread().interrupt();
            return;
        } finally {
            executor.shutdown();
        }
        callback.onProcessed(nodes);
    }

    public static long measure(InetSocketAddress address) {
        // Null or unresolved addresses are not connected to and count as unreachable.
        if (address == null || address.isUnresolved()) {
            return Long.MAX_VALUE;
        }
        Socket socket = new Socket();
        try {
            // Protection is applied before connect so that the probe bypasses the tunnel.
            if (AppBootstrap.vpnService != null) {
                AppBootstrap.vpnService.protect(socket);
            }
            // Timing covers only connect. A failure, or a timeout after NetConfig.timeoutMs,
            // yields Long.MAX_VALUE, so an unreachable node compares as the slowest.
            long start = System.nanoTime();
            socket.connect(address, NetConfig.timeoutMs);
            return System.nanoTime() - start;
        } catch (Throwable e) {
            return Long.MAX_VALUE;
        } finally {
            AppUtils.closeQuietly(socket);
        }
    }
}
