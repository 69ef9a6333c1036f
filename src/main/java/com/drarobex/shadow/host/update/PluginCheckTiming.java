package com.drarobex.shadow.host.update;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Times the checks of one pinBusinessProcess call on its thread and logs one summary line when the
 * session closes. Outside a session, record does nothing; no method throws.
 */
final class PluginCheckTiming implements AutoCloseable {
    private static final ThreadLocal<PluginCheckTiming> CURRENT = new ThreadLocal<>();
    private final long startedAt = System.nanoTime();
    private final Map<String, Long> totals = new LinkedHashMap<>();
    private boolean complete;

    private PluginCheckTiming() {
    }

    static long mark() {
        return System.nanoTime();
    }

    static void record(String label, long mark) {
        PluginCheckTiming session = CURRENT.get();
        if (session != null) session.totals.merge(label, System.nanoTime() - mark, Long::sum);
    }

    /** A closed set of labels, so no file name of a bundle reaches the log. */
    static String fileLabel(String fileName) {
        switch (String.valueOf(fileName)) {
            case "manager.apk": return "manager";
            case "runtime.apk": return "runtime";
            case "loader.apk": return "loader";
            case "business.apk": return "business";
            case "plugin.zip": return "plugin";
            case "config.json":
            case "manifest.json": return "metadata";
            default: return String.valueOf(fileName).endsWith(".zip") ? "archive" : "other";
        }
    }

    static PluginCheckTiming begin() {
        PluginCheckTiming session = new PluginCheckTiming();
        CURRENT.set(session);
        return session;
    }

    void complete() {
        complete = true;
    }

    @Override
    public void close() {
        CURRENT.remove();
        StringBuilder line = new StringBuilder("pluginCheck outcome=")
                .append(complete ? "ok" : "incomplete")
                .append(" totalMs=").append((System.nanoTime() - startedAt) / 1_000_000);
        for (Map.Entry<String, Long> entry : totals.entrySet()) {
            line.append(' ').append(entry.getKey()).append("Ms=").append(entry.getValue() / 1_000_000);
        }
        try {
            Log.i("ShadowStartup", line.toString());
        } catch (RuntimeException ignored) {
            // 计时日志不影响启动
        }
    }
}
