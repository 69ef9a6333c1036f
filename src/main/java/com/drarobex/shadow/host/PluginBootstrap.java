/*
 * Loads the business plugin on demand through a Shadow DynamicPluginManager and reports the
 * outcome to a VpnBridge.LoadCallback. Both ensurePluginLoaded and openActivity go through enter.
 * enter arms a 55-second timeout on the main thread and runs preparation on one worker thread.
 * That preparation selects a verified bundle, reuses or replaces the manager, builds a request
 * Bundle carrying a ResultReceiver, and calls manager.enter. The timeout, the receiver and the
 * error path race on one AtomicBoolean, so only the first of them answers. The stage string and
 * the startupFailed and startupComplete flags are shared across requests, and once startupFailed
 * is set every later request fails.
 */
package com.drarobex.shadow.host;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.drarobex.shadow.api.VpnBridge;
import com.drarobex.shadow.host.update.BundleVerifier;
import com.tencent.shadow.dynamic.host.DynamicPluginManager;
import com.tencent.shadow.dynamic.host.PluginManagerUpdater;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PluginBootstrap implements VpnBridge.Bootstrap {
    private final HostApplication application;
    /**
     * The single thread serializes preparation and result persistence, so manager and selectedId
     * are only read and written from it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private DynamicPluginManager manager;
    private String selectedId;
    /**
     * Failure code used when the application has no startup failure of its own; it becomes
     * S09_TIMEOUT on timeout or S05_LOAD_<n> on a loader failure.
     */
    private volatile String stage = "S04_MANAGER";
    /**
     * Together with loaderDiagnosticRecorded, limits recordFailure to one plain record plus at
     * most one later record that carries loader detail.
     */
    private boolean diagnosticRecorded;
    private boolean loaderDiagnosticRecorded;
    /**
     * Never cleared here, so one failure blocks all further loads in this process.
     */
    private volatile boolean startupFailed;
    private volatile boolean startupComplete;

    PluginBootstrap(HostApplication application) {
        this.application = application;
    }

    @Override
    public void ensurePluginLoaded(Context context, VpnBridge.LoadCallback callback) {
        // Fast path: after a successful load with a factory present, answers synchronously on the
        // caller's thread and arms no timeout.
        if (startupComplete && !startupFailed && VpnBridge.getFactory() != null) {
            callback.onLoaded();
            return;
        }
        enter(null, null, callback);
    }

    public void openActivity(String className, Bundle extras, VpnBridge.LoadCallback callback) {
        enter(className, extras, callback);
    }

    boolean canRecoverStartup() {
        return !startupComplete;
    }

    String failureCode() {
        // An application-level startup failure takes precedence over this class's own stage.
        return application.hasStartupFailure() ? application.getStartupStage() : stage;
    }

    private void reportFailure(Throwable error, VpnBridge.LoadCallback callback) {
        startupFailed = true;
        recordFailure(error, null);
        callback.onError(error);
    }

    /**
     * Example: a first call without detail records and sets diagnosticRecorded. A later call with
     * detail records again and sets loaderDiagnosticRecorded. Any call after that returns early.
     */
    private synchronized void recordFailure(Throwable error, String diagnosticText) {
        boolean hasLoaderDetail = diagnosticText != null && !diagnosticText.isEmpty();
        if (diagnosticRecorded && (!hasLoaderDetail || loaderDiagnosticRecorded)) {
            return;
        }
        StartupDiagnostics.record(application, failureCode(),
                application.getPluginVersion(), error, diagnosticText);
        diagnosticRecorded = true;
        loaderDiagnosticRecorded = hasLoaderDetail;
    }

    private void enter(String className, Bundle extras, VpnBridge.LoadCallback callback) {
        // The token that lets only one of timeout, receiver or catch path deliver to the callback
        // for this request.
        AtomicBoolean delivered = new AtomicBoolean();
        Runnable timeout = () -> {
            if (delivered.compareAndSet(false, true)) {
                stage = "S09_TIMEOUT";
                reportFailure(new IllegalStateException("业务插件启动超时"), callback);
            }
        };
        // The timeout runs on the main thread, like the receiver and the error path, so callback
        // calls stay on one thread.
        main.postDelayed(timeout, 55_000);
        worker.execute(() -> {
            try {
                if (startupFailed) {
                    throw new IllegalStateException("本进程启动已失败，需要冷启动恢复");
                }
                if (!HostApplication.isBusinessProcess(application)) {
                    throw new IllegalStateException("插件只能在已锁定版本的业务进程启动");
                }
                // The directory name of the verified bundle serves as its id for reuse checks and
                // for marking the store.
                BundleVerifier.Verified verified = application.getStore().select();
                String id = verified.directory.getName();
                // The manager is rebuilt only when the selected bundle changes, and the old one is
                // released first.
                if (manager == null || !id.equals(selectedId)) {
                    if (manager != null) manager.release();
                    selectedId = id;
                    manager = new DynamicPluginManager(new LocalManager(verified.manager()));
                }
                Bundle bundle = new Bundle();
                bundle.putString("directory", verified.loadDirectory.getAbsolutePath());
                bundle.putLong("repairGeneration", application.getRepairGeneration());
                if (className != null) bundle.putString("activity", className);
                if (extras != null) bundle.putBundle("extras", extras);
                // Created with the main Handler, so onReceiveResult runs on the main thread.
                bundle.putParcelable("result", new ResultReceiver(main) {
                    @Override
                    protected void onReceiveResult(int code, Bundle result) {
                        // Results arriving after the timeout or an error already answered are
                        // dropped.
                        if (!delivered.compareAndSet(false, true)) return;
                        // Another request may have failed the process while this one was pending.
                        if (startupFailed) {
                            main.removeCallbacks(timeout);
                            callback.onError(new IllegalStateException("本进程启动已失败，需要冷启动恢复"));
                            return;
                        }
                        // Set before persistence, so the flags reflect the outcome even if the
                        // store write fails.
                        if (code == 0) startupComplete = true;
                        else {
                            startupFailed = true;
                            // A missing result or key gives stage 0; for example, a stage of 3
                            // yields S05_LOAD_3.
                            int loaderStage = result == null
                                    ? 0 : result.getInt("stage", 0);
                            stage = "S05_LOAD_" + loaderStage;
                        }
                        main.removeCallbacks(timeout);
                        // The store write goes back to the worker, and the callback is then posted
                        // to the main thread. A store exception does not stop the callback.
                        worker.execute(() -> {
                            try {
                                if (code == 0) {
                                    application.getStore()
                                            .markStartupComplete(id);
                                } else {
                                    application.getStore().markFailed(id);
                                }
                            } catch (Exception ignored) {
                                // 持久化失败时仍继续回调
                            }
                            main.post(() -> {
                                if (code == 0) {
                                    callback.onLoaded();
                                } else {
                                    // Uses the loader's "error" text when present, otherwise a
                                    // generic message; the "diagnostic" text becomes loader detail
                                    // in the record.
                                    Throwable loadError = new IllegalStateException(result == null
                                            ? "插件装载失败"
                                            : result.getString("error", "插件装载失败"));
                                    recordFailure(loadError, result == null
                                            ? null
                                            : result.getString("diagnostic"));
                                    callback.onError(loadError);
                                }
                            });
                        });
                    }
                });
                // 超时或失败可能已在后台准备期间发生，此时不再进入插件。
                if (delivered.get() || startupFailed) {
                    return;
                }
                manager.enter(application, 1, bundle, null);
            } catch (Throwable error) {
                // Errors are handed to the main thread so reportFailure competes for the token on
                // the same thread as the timeout.
                main.post(() -> {
                    if (delivered.compareAndSet(false, true)) {
                        main.removeCallbacks(timeout);
                        reportFailure(error, callback);
                    }
                });
            }
        });
    }

    /**
     * An updater that always offers the one verified manager APK. It never reports updating,
     * update returns null, and isAvailable compares against that file.
     */
    private static final class LocalManager implements PluginManagerUpdater {
        private final File apk;

        LocalManager(File apk) {
            this.apk = apk;
        }

        @Override
        public File getLatest() {
            return apk;
        }

        @Override
        public boolean wasUpdating() {
            return false;
        }

        @Override
        public Future<File> update() {
            return null;
        }

        @Override
        public Future<Boolean> isAvailable(File current) {
            FutureTask<Boolean> task = new FutureTask<>(() -> apk.equals(current));
            // Run inline, so the returned future is already complete.
            task.run();
            return task;
        }
    }
}
