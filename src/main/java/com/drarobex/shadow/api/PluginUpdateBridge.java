/*
 * Lets business code reach an update entry point that the host installs once. Until it is
 * installed, offer does nothing and both version queries return zero.
 */
package com.drarobex.shadow.api;

/**
 * 供业务代码触发远程插件升级。
 */
public final class PluginUpdateBridge {
    private static volatile Updater updater;

    private PluginUpdateBridge() {
    }

    public static synchronized void install(Updater value) {
        if (value == null) {
            throw new IllegalArgumentException("升级入口不能为空");
        }
        // Reinstalling the same Updater is allowed; a different one throws, so the first installer
        // keeps control.
        if (updater != null && updater != value) {
            throw new IllegalStateException("升级入口已安装");
        }
        updater = value;
    }

    public static void offer(String url) {
        Updater current = updater;
        // A null or empty URL is dropped here and never reaches the Updater.
        if (current != null && url != null && !url.isEmpty()) {
            current.offer(url);
        }
    }

    /** 当前插件版本；未安装升级入口时返回 0。 */
    public static long currentVersion() {
        Updater current = updater;
        return current == null ? 0L : current.currentVersion();
    }

    public static int hostApi() {
        Updater current = updater;
        return current == null ? 0 : current.hostApi();
    }

    public interface Updater {
        void offer(String updateUrl);

        long currentVersion();

        int hostApi();
    }
}
