/*
 * Recovery screen that ends a stale process and reopens the launcher. On its first resume it reads
 * a pid and a lifetime binder from the "handoff" extra, links a death recipient to the binder and
 * kills that pid. When the binder dies, reopen is posted to the main thread; reopen starts
 * LauncherActivity with CLEAR_TOP and finishes. A dead binder or a link failure reopens at once,
 * and a 10-second delayed message covers the case where neither happens.
 */
package com.drarobex.shadow.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.widget.TextView;

import java.util.NoSuchElementException;

public final class StartupRecoveryActivity extends Activity {
    private TextView status;
    private final Handler main = new Handler(Looper.getMainLooper());
    private IBinder lifetime;
    private IBinder.DeathRecipient death;
    private boolean started;
    private boolean completed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HostUi.applyTheme(this, R.style.HostBaseTheme);
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setText("正在恢复启动，请稍候…");
        setContentView(status);
        HostUi.prepare(this, status);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the recovery only once, even across repeated resumes.
        if (started) return;
        started = true;
        Bundle handoff = getIntent().getBundleExtra("handoff");
        int pid = handoff == null ? -1 : handoff.getInt("pid", -1);
        lifetime = handoff == null
                ? null : handoff.getBinder("lifetime");
        // Rejects missing data and the own pid, since killing that pid would end this screen.
        if (pid <= 0 || pid == Process.myPid() || lifetime == null) {
            status.setText("恢复信息已失效，请退出应用后重新打开。");
            return;
        }
        // 结束旧进程，待其 Binder 死亡后重新打开启动页。
        death = () -> main.post(this::reopen);
        try {
            lifetime.linkToDeath(death, 0);
            // If the binder is already dead, the recipient may never fire, so reopen is called
            // directly.
            if (lifetime.isBinderAlive()) {
                Process.killProcess(pid);
            } else {
                reopen();
            }
        } catch (RemoteException discarded) {
            reopen();
        }
        main.postDelayed(() -> {
            if (!completed) status.setText("恢复暂未完成，请完全退出应用后重试。");
        }, 10_000);
    }

    private void reopen() {
        // Reachable from the death recipient, the dead-binder branch and the exception path;
        // completed keeps it to one launch.
        if (completed || isFinishing() || isDestroyed()) return;
        completed = true;
        startActivity(new Intent(this, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending reopen and the fallback message before the activity goes away.
        main.removeCallbacksAndMessages(null);
        if (lifetime != null && death != null) {
            try {
                lifetime.unlinkToDeath(death, 0);
            } catch (NoSuchElementException discarded) {
                // 未注册或已解除。
            }
        }
        super.onDestroy();
    }
}
