/*
 * Registry for the plugin's job factory. The plugin installs a Factory, and host code calls create
 * with a kind string to get a JobDelegate. It throws when no factory is installed or when the
 * factory returns null for that kind. The string constants are keys and kind names shared by both
 * sides.
 */
package com.drarobex.shadow.api;

/**
 * 将 Android 系统 Job 回调交给插件提供的作业实现。
 */
public final class JobBridge {
    public static final String RELAY_KIND = "shadow_relay_kind";
    public static final String RELAY_INTENT = "shadow_relay_intent";
    public static final String DATA_TRANSPORT = "data-transport";
    public static final String DATA_TRANSPORT_ALARM = "data-transport-alarm";
    public static final String MEASUREMENT = "measurement";
    public static final String MEASUREMENT_ALARM = "measurement-alarm";

    /**
     * Each installFactory call replaces this value; volatile so a factory installed on one thread
     * is visible to create on another.
     */
    private static volatile Factory factory;

    private JobBridge() {
    }

    public static void installFactory(Factory instance) {
        if (instance == null) {
            throw new NullPointerException("作业工厂不能为空");
        }
        factory = instance;
    }

    public static JobDelegate create(String kind) {
        Factory current = factory;
        if (current == null) {
            throw new IllegalStateException("插件尚未安装系统作业桥");
        }
        JobDelegate delegate = current.create(kind);
        if (delegate == null) {
            throw new IllegalStateException("不支持该系统作业类型");
        }
        return delegate;
    }

    public interface Factory {
        JobDelegate create(String kind);
    }
}
