/*
 * Opens the plugin's first screen through the bootstrap and finishes once the handoff gate, fed by
 * the load acknowledgement and by the first-frame observer, reports the handoff done. If opening
 * fails, one recovery attempt runs a startup repair on a background thread against a 5-second
 * timer. Success starts StartupRecoveryActivity; failure or timeout shows a screen with a retry
 * button and a button that copies the last stored diagnostics. Each stage is logged with the time
 * since onCreate.
 */
package com.drarobex.shadow.host;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarobex.shadow.api.VpnBridge;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 主入口：打开插件页面，在插件首帧出现后结束自身完成交接。
 */
public final class LauncherActivity extends Activity {

    /**
     * finishHandoff runs whenever onFirstFrame or onLoaded on the current gate returns true.
     */
    private StartupHandoffGate handoffGate = new StartupHandoffGate();
    /**
     * Passed with this process id to StartupRecoveryActivity in the handoff bundle.
     */
    private final Binder processLifetime = new Binder();
    private final Handler main = new Handler(Looper.getMainLooper());
    private StartupFirstFrameObserver firstFrameObserver;
    private View decor;
    /**
     * Set while an open is in progress, so a new intent arriving then does not start a second
     * open; only an error clears it.
     */
    private boolean opening;
    /**
     * Allows one recovery attempt per activity instance; a second error goes straight to the
     * failure screen.
     */
    private boolean recoveryRequested;
    private long launchStartedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window is built with it.
        HostUi.applyTheme(this, R.style.HostLaunchTheme);
        super.onCreate(savedInstanceState);
        launchStartedAt = SystemClock.elapsedRealtime();
        decor = getWindow().getDecorView();
        setContentView(new View(this));
        firstFrameObserver = new StartupFirstFrameObserver(getApplication(), () -> {
            logStartup("home-first-frame");
            if (handoffGate.onFirstFrame()) finishHandoff();
        });
        firstFrameObserver.start();
        logStartup("launcher-created");
        open();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so open reads the new activity extra.
        setIntent(intent);
        open();
    }

    private void open() {
        if (opening) return;
        opening = true;
        // A retry after an error needs a fresh gate and the first-frame watch again.
        handoffGate = new StartupHandoffGate();
        firstFrameObserver.start();
        String activityName = getIntent().getStringExtra(VpnBridge.EXTRA_PLUGIN_ACTIVITY);
        // Only the main activity name is taken from the extra; a missing or any other name opens
        // the welcome activity.
        if (!"com.drarobex.main.activity.MainActivity".equals(activityName)) {
            activityName = "com.drarobex.main.activity.WelcomeActivity";
        }
        ((HostApplication) getApplication()).getBootstrap().openActivity(
                activityName,
                null,
                new VpnBridge.LoadCallback() {
                    @Override
                    public void onLoaded() {
                        if (isFinishing() || isDestroyed()) return;
                        logStartup("plugin-launch-ack");
                        if (handoffGate.onLoaded()) finishHandoff();
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Clears opening and stops both handoff signals before recovery, so a
                        // later open can start again.
                        opening = false;
                        handoffGate.cancel();
                        firstFrameObserver.stop();
                        if (isFinishing() || isDestroyed()) return;
                        recoverOrShowFailure();
                    }
                });
    }

    private void finishHandoff() {
        if (isFinishing() || isDestroyed()) return;
        firstFrameObserver.stop();
        logStartup("launcher-handoff");
        finish();
        // Passing zero for both animations makes the finish run with no transition.
        overridePendingTransition(0, 0);
    }

    private void logStartup(String stage) {
        Log.i("ShadowStartup", "event=" + stage
                + " task=" + getTaskId()
                + " elapsedMs=" + (SystemClock.elapsedRealtime() - launchStartedAt));
    }

    /** 可恢复时在后台请求启动修复并重启业务进程，否则显示失败界面。 */
    private void recoverOrShowFailure() {
        HostApplication application = (HostApplication) getApplication();
        if (recoveryRequested || !application.getBootstrap().canRecoverStartup()) {
            showStartupFailure();
            return;
        }
        recoveryRequested = true;
        showStatus("正在恢复启动，请稍候…");
        // The 5-second timer and the repair result race for compareAndSet on the main thread, and
        // the loser is ignored. A repair answering after 7 seconds finds the failure screen
        // already shown and does nothing.
        AtomicBoolean responded = new AtomicBoolean();
        main.postDelayed(() -> {
            if (!responded.compareAndSet(false, true) || isFinishing() || isDestroyed()) return;
            showStartupFailure();
        }, 5000L);
        // Runs the repair on its own thread; an exception is recorded as a diagnostic and counts
        // as no repair.
        new Thread(() -> {
            boolean repaired;
            try {
                repaired = application.requestStartupRepair();
            } catch (Exception exception) {
                StartupDiagnostics.record(
                        application, "S10_REPAIR_STATE", application.getPluginVersion(), exception);
                repaired = false;
            }
            final boolean result = repaired;
            main.post(() -> {
                if (!responded.compareAndSet(false, true) || isFinishing() || isDestroyed()) return;
                if (result) {
                    restartBusinessProcess();
                } else {
                    showStartupFailure();
                }
            });
        }, "shadow-startup-repair").start();
    }

    private void restartBusinessProcess() {
        Bundle bundle = new Bundle();
        bundle.putBinder("lifetime", processLifetime);
        bundle.putInt("pid", android.os.Process.myPid());
        try {
            startActivity(new Intent(this, StartupRecoveryActivity.class)
                    .putExtra("handoff", bundle));
            // Finishes only after the recovery activity started; if starting throws, the error is
            // recorded and the failure screen is shown instead.
            finish();
        } catch (RuntimeException exception) {
            StartupDiagnostics.record(this, "S11_RESTART", 0L, exception);
            showStartupFailure();
        }
    }

    private void showStatus(String message) {
        TextView status = new TextView(this);
        status.setText(message);
        setContentView(status);
        HostUi.prepare(this, status);
        decor.invalidate();
    }

    /** 显示启动失败信息，并提供重新打开和复制诊断信息的入口。 */
    private void showStartupFailure() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        HostApplication application = (HostApplication) getApplication();
        message.setText("暂时无法启动，请重试或将诊断信息发给客服。\n错误码："
                + application.getBootstrap().failureCode());
        root.addView(message);

        Button restart = new Button(this);
        restart.setText("重新打开");
        restart.setOnClickListener(view -> {
            // Retry restarts the business process only while the bootstrap still allows recovery;
            // otherwise it closes this activity.
            if (application.getBootstrap().canRecoverStartup()) restartBusinessProcess();
            else finish();
        });
        root.addView(restart);

        Button copy = new Button(this);
        copy.setText("复制诊断信息");
        copy.setOnClickListener(view -> {
            SharedPreferences preferences = getSharedPreferences(
                    "shadow_startup_diagnostics", MODE_PRIVATE);
            // Falls back to a fixed text when no failure was saved.
            String diagnostics = preferences.getString("lastFailure", "无诊断记录");
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("启动诊断", diagnostics));
            }
        });
        root.addView(copy);

        setContentView(root);
        HostUi.prepare(this, root);
        decor.invalidate();
    }

    @Override
    protected void onDestroy() {
        handoffGate.cancel();
        if (firstFrameObserver != null) firstFrameObserver.stop();
        // This also drops the 5-second timer and any repair result already posted; the result
        // callback checks isDestroyed in case it is posted later.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
