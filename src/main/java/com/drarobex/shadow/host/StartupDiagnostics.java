/*
 * Builds a failure report from a header line and an exception trace, logs it with Log.e and
 * commits it to SharedPreferences. record assembles stage, plugin version, device fields and free
 * space, then optional loader detail capped at 24,000 characters. failureTrace walks the cause and
 * suppressed graph with FailureTrace. That walk stops at depth 12, at 32 distinct throwables or at
 * 32,000 characters, and an identity set stops cycles.
 */
package com.drarobex.shadow.host;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.drarobex.shadow.host.update.PluginPreparationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

// 记录启动失败时的阶段、版本、设备信息和异常结构。
final class StartupDiagnostics {
    private StartupDiagnostics() {
    }

    static void record(Context context, String stage, long version, Throwable error) {
        record(context, stage, version, error, null);
    }

    static void record(Context context, String stage, long version, Throwable error,
                       String loaderDetail) {
        StringBuilder line = new StringBuilder()
                .append("stage=").append(stage)
                .append(" pluginVersion=").append(version)
                .append(" sdk=").append(Build.VERSION.SDK_INT)
                .append(" model=").append(Build.MANUFACTURER).append('/')
                .append(Build.MODEL)
                .append(" abi=").append(Arrays.toString(Build.SUPPORTED_ABIS))
                .append(" freeBytes=").append(context.getFilesDir().getUsableSpace())
                .append(failureTrace(error));
        // Only the first 24,000 characters of the loader detail are kept; an empty detail still
        // adds the header.
        if (loaderDetail != null) {
            line.append("\nmanagerTrace=\n")
                    .append(loaderDetail.substring(0, Math.min(24_000, loaderDetail.length())));
        }
        String diagnostic = line.toString();
        Log.e("ShadowStartup", diagnostic);
        try {
            // 同步写入，进程随后被杀时诊断仍然保留。
            context.getSharedPreferences("shadow_startup_diagnostics", Context.MODE_PRIVATE)
                    .edit()
                    .putString("lastFailure", diagnostic)
                    .putLong("time", System.currentTimeMillis())
                    .commit();
        } catch (RuntimeException persistenceFailure) {
            // A storage failure is logged by class name only, so record never throws from
            // persistence.
            Log.w("ShadowStartup", "诊断持久化失败：" + persistenceFailure.getClass().getSimpleName());
        }
    }

    static String failureTrace(Throwable error) {
        FailureTrace trace = new FailureTrace();
        trace.append(error, "cause", 0);
        // The marker is appended after the cap, so the result can run slightly past 32,000
        // characters.
        if (trace.truncated) {
            trace.text.append("\n[exception trace truncated]");
        }
        return trace.text.toString();
    }

    private static final class FailureTrace {
        private final StringBuilder text = new StringBuilder();
        /**
         * An identity set, so each distinct instance is recorded even when equals says otherwise,
         * and cyclic causes terminate.
         */
        private final Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        private boolean truncated;

        void append(Throwable error, String label, int depth) {
            if (error == null) {
                return;
            }
            // For example, a cause chain 15 deep records 12 levels and sets truncated.
            if (depth >= 12 || seen.size() >= 32 || text.length() >= 32_000) {
                truncated = true;
                return;
            }
            // A throwable reached a second time, such as a self-referencing cause, is noted rather
            // than expanded.
            if (!seen.add(error)) {
                line("\n" + label + "=[already recorded]");
                return;
            }
            line("\n" + label + "=" + error.getClass().getName());
            if (error instanceof PluginPreparationException) {
                PluginPreparationException prepared = (PluginPreparationException) error;
                line(" phase=" + prepared.phase.name() + " reason=" + prepared.reason);
            }
            StackTraceElement[] frames = error.getStackTrace();
            for (int i = 0; i < Math.min(frames.length, 16); i++) {
                line("\n at " + frames[i]);
            }
            Throwable[] suppressed = error.getSuppressed();
            // Up to 8 suppressed throwables are expanded, each one level deeper than their parent.
            for (int i = 0; i < Math.min(suppressed.length, 8); i++) {
                append(suppressed[i], "suppressed[" + i + "]", depth + 1);
            }
            if (suppressed.length > 8) {
                truncated = true;
            }
            append(error.getCause(), "cause", depth + 1);
        }

        /**
         * Clips to the space left; for example, with 31,990 characters used, a 20-character value
         * adds 10 and sets truncated.
         */
        private void line(String value) {
            int limit = 32_000;
            int remaining = limit - text.length();
            if (value.length() > remaining) {
                truncated = true;
            }
            if (remaining > 0) {
                text.append(value, 0, Math.min(remaining, value.length()));
            }
        }
    }
}
