/*
 * An IOException that carries a lifecycle phase, using the phase name as its message. The reason
 * is derived by matching the cause's message exactly against a fixed set of strings, and it falls
 * back to UNCLASSIFIED.
 */
package com.drarobex.shadow.host.update;

import java.io.IOException;

/**
 * Carries a fixed lifecycle phase for diagnostics.
 *
 * The reason is a closed, non-localized classification rather than an exception message.
 */
public final class PluginPreparationException extends IOException {
    public enum Phase {
        SELECTION,
        BUILTIN_REFRESH,
        ACTIVE_LOAD,
        PREVIOUS_LOAD,
        CACHE_VERIFY,
        CACHE_REBUILD,
        CACHE_TEMP_CLEANUP
    }

    public final Phase phase;
    public final String reason;

    public PluginPreparationException(Phase phase, Throwable cause) {
        super(phase.name(), cause);
        this.phase = phase;
        this.reason = safeReason(cause);
    }

    /**
     * A null cause, a null message or any unmatched text yields UNCLASSIFIED. Two distinct cleanup
     * messages share CACHE_REMOVE_FAILED.
     */
    private static String safeReason(Throwable cause) {
        String tag = cause == null ? null : cause.getMessage();
        if ("执行缓存含未知文件".equals(tag)) return "CACHE_UNKNOWN_ENTRY";
        if ("执行缓存文件缺失".equals(tag)) return "CACHE_MISSING_ASSET";
        if ("执行缓存不可读取".equals(tag)) return "CACHE_UNREADABLE";
        if ("明文目录含未知子目录或符号链接".equals(tag)) return "CACHE_UNSAFE_ENTRY";
        if ("无法隔离异常插件执行缓存".equals(tag)) return "CACHE_QUARANTINE_FAILED";
        if ("无法清理明文文件".equals(tag) || "无法清理明文目录".equals(tag)) return "CACHE_REMOVE_FAILED";
        return "UNCLASSIFIED";
    }
}
