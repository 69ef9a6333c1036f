/*
 * Application for the host process and the plugin process. It records the host identity and builds
 * the key vault, decryptor and plugin store. Only in the ':plugin' process does it also pin the
 * business bundle and load the Shadow runtime from it. A startup failure is caught and recorded
 * with the stage reached, so the bridges below are still installed; after that, update offers are
 * ignored and getStore throws.
 */
package com.drarobex.shadow.host;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.drarobex.shadow.api.HostRuntime;
import com.drarobex.shadow.api.PluginUpdateBridge;
import com.drarobex.shadow.api.VpnBridge;
import com.drarobex.shadow.host.update.BundleVerifier;
import com.drarobex.shadow.host.update.NativePluginDecryptor;
import com.drarobex.shadow.host.update.PluginDownloader;
import com.drarobex.shadow.host.update.PluginKeyVault;
import com.drarobex.shadow.host.update.PluginStore;
import com.drarobex.theme.ThemePreference;
import com.tencent.shadow.core.common.InstalledApk;
import com.tencent.shadow.dynamic.host.DynamicRuntime;

import java.io.File;

/** 初始化插件仓库；在插件进程中还加载 Shadow 运行时。 */
public final class HostApplication extends Application {
    private String startupStage = "S01_STORE";
    private Throwable startupFailure;
    private PluginKeyVault keyVault;
    private NativePluginDecryptor pluginDecryptor;
    private PluginStore store;
    private PluginBootstrap bootstrap;
    /**
     * Stays 0 outside the plugin process or when pinning fails before it is set; the Updater's
     * currentVersion reports it.
     */
    private volatile long pluginVersion;
    private long repairGeneration;

    @Override
    public void onCreate() {
        super.onCreate();
        ShadowLogging.install();
        // Runs before the try block, so the host identity is set even if the store setup below
        // fails.
        HostRuntime.initialize(this);
        ThemePreference.apply(this, this);
        try {
            keyVault = new PluginKeyVault(this);
            pluginDecryptor = new NativePluginDecryptor(keyVault);
            store = new PluginStore(this, pluginDecryptor);
            if (isBusinessProcess(this)) {
                startupStage = "S02_BUILTIN_PREPARE";
                BundleVerifier.Verified builtin = store.pinBusinessProcess();
                pluginVersion = builtin.version;
                repairGeneration = store.startupRepairGeneration();
                startupStage = "S03_RUNTIME";
                long runtimeStartedAtMs = SystemClock.elapsedRealtime();
                // The directory name combines the bundle uuid and the repair generation, so a new
                // bundle or a startup repair gets fresh optimized output. For example, uuid abc
                // with generation 2 gives shadow-abc-r2.
                File opt = new File(getCodeCacheDir(), "shadow-" + builtin.uuid + "-r" + repairGeneration);
                if (!opt.isDirectory() && !opt.mkdirs() && !opt.isDirectory()) {
                    throw new IllegalStateException("无法创建插件优化目录");
                }
                DynamicRuntime.loadRuntime(new InstalledApk(
                        builtin.runtime().getAbsolutePath(), opt.getAbsolutePath(), null));
                Log.i("ShadowStartup", "runtimeMs="
                        + (SystemClock.elapsedRealtime() - runtimeStartedAtMs));
            }
        } catch (Throwable error) {
            // Throwable is caught, so even errors leave the process running with startupFailure
            // set for later checks.
            startupFailure = error;
            StartupDiagnostics.record(this, startupStage, pluginVersion, error);
        }
        // Installed after the try block so the bootstrap exists even when startup failed; the
        // field is assigned inline so getBootstrap returns this same instance.
        VpnBridge.installBootstrap(this, bootstrap = new PluginBootstrap(this));
        PluginUpdateBridge.install(new PluginUpdateBridge.Updater() {
            @Override
            public void offer(String updateUrl) {
                // Offers are ignored while startup has failed, so no download starts against a
                // store that never came up.
                if (startupFailure == null) {
                    PluginDownloader.offer(HostApplication.this, updateUrl);
                }
            }

            @Override
            public long currentVersion() {
                return pluginVersion;
            }

            @Override
            public int hostApi() {
                return BuildConfig.HOST_API_VERSION;
            }
        });
    }

    public PluginStore getStore() {
        if (startupFailure != null) {
            throw new IllegalStateException("插件仓库初始化失败", startupFailure);
        }
        return store;
    }

    public PluginBootstrap getBootstrap() { return bootstrap; }
    public PluginKeyVault getKeyVault() { return keyVault; }
    public NativePluginDecryptor getPluginDecryptor() { return pluginDecryptor; }
    public long getPluginVersion() { return pluginVersion; }
    long getRepairGeneration() { return repairGeneration; }
    String getStartupStage() { return startupStage; }
    boolean hasStartupFailure() { return startupFailure != null; }
    /**
     * Returns false when the store was never built, for example when the key vault or decryptor
     * constructor threw.
     */
    boolean requestStartupRepair() throws Exception {
        return store != null && store.requestStartupRepair();
    }

    static boolean isBusinessProcess(Context context) {
        String processName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = getProcessName();
        } else {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            processName = null;
            if (manager != null && manager.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                    if (info.pid == android.os.Process.myPid()) {
                        processName = info.processName;
                    }
                }
            }
        }
        // Only the process named package plus ':plugin' counts; a null name from an empty scan
        // yields false.
        return (context.getPackageName() + ":plugin").equals(processName);
    }
}
