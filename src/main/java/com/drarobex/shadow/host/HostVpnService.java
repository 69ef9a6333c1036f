/*
 * Serves as the platform VpnService, while the VPN logic comes from a delegate built by the
 * plugin's VpnPluginFactory. The service implements VpnHostApi for that delegate. The first start
 * shows a foreground preparing notification and loads the plugin; starts that arrive meanwhile
 * wait in pendingStarts and are replayed in order once the delegate exists. A generation counter
 * and a 60-second timeout let each load complete at most once. Any load or delegate failure logs
 * the error, clears the queue, destroys the delegate, removes the notification and stops the
 * service.
 */
package com.drarobex.shadow.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.drarobex.shadow.api.VpnBridge;
import com.drarobex.shadow.api.VpnHostApi;
import com.drarobex.shadow.api.VpnPluginDelegate;
import com.drarobex.shadow.api.VpnPluginFactory;

import java.util.ArrayDeque;

/**
 * 宿主侧 VPN 代理服务：Android VpnService 契约由宿主满足，VPN 业务交给插件提供的委托实现。
 */
public final class HostVpnService extends VpnService implements VpnHostApi {

    private static final String TAG = "HostVpnService";
    private static final String CHANNEL_ID = "loop";
    private static final int NOTIFY_ID = 89234;
    /** 插件加载完成前的总超时。 */
    private static final long PLUGIN_LOAD_TIMEOUT_MILLIS = 60_000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private VpnPluginDelegate delegate;
    private boolean foreground;
    private boolean loading;
    private boolean destroyed;
    /**
     * Volatile because the code allows onRevoke on another thread; it sets this flag before moving
     * its work to the main thread.
     */
    private volatile boolean revoked;
    /**
     * Incremented at each load start and each cancel; callbacks keep the value they began with and
     * are ignored once it changes.
     */
    private long loadGeneration;
    private Runnable loadTimeout;
    private final ArrayDeque<StartRequest> pendingStarts = new ArrayDeque<>();

    /**
     * One start held while loading. delivered is set after the delegate handled it;
     * returnedToSystem is set once onStartCommand returned, meaning the system already got
     * START_STICKY instead of the delegate's result.
     */
    private static final class StartRequest {
        final Intent intent;
        final int flags;
        final int startId;
        int result = START_STICKY;
        boolean delivered;
        boolean returnedToSystem;

        StartRequest(Intent intent, int flags, int startId) {
            this.intent = intent == null ? null : new Intent(intent);
            this.flags = flags;
            this.startId = startId;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (destroyed || revoked) {
            return START_NOT_STICKY;
        }
        boolean stopRequested = intent != null
                && VpnBridge.isStopAction(intent.getAction());
        // Stop requests skip this; any other start goes foreground before loading, and if showing
        // the notification throws, the service fails and stops.
        if (!stopRequested && !foreground) {
            try {
                showPreparingNotification();
            } catch (RuntimeException exception) {
                failLoading(exception);
                return START_NOT_STICKY;
            }
        }
        if (delegate != null) {
            return deliverStart(intent, flags, startId);
        }
        // A stop before any delegate exists cancels the load and the queued starts, and ends only
        // this start id.
        if (stopRequested) {
            cancelLoading();
            stopForegroundNotification(true);
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        StartRequest request = new StartRequest(intent, flags, startId);
        pendingStarts.addLast(request);
        ensureDelegate();
        // If the factory was already installed, loading finished inside ensureDelegate and the
        // delegate's own result is returned; otherwise the system gets START_STICKY for now.
        request.returnedToSystem = true;
        return request.delivered ? request.result : START_STICKY;
    }

    private void ensureDelegate() {
        // Returns early while a load runs, once a delegate exists, or after the service ended, so
        // a burst of starts triggers one load.
        if (loading || destroyed || revoked || delegate != null) return;
        loading = true;
        final long generation = ++loadGeneration;
        loadTimeout = () -> completeLoading(generation,
                new IllegalStateException("VPN 插件加载超时"));
        mainHandler.postDelayed(loadTimeout, PLUGIN_LOAD_TIMEOUT_MILLIS);

        if (VpnBridge.getFactory() != null) {
            completeLoading(generation, null);
            return;
        }
        try {
            VpnBridge.getBootstrap().ensurePluginLoaded(getApplicationContext(),
                    new VpnBridge.LoadCallback() {
                        @Override
                        public void onLoaded() {
                            // Results are posted to the main handler, so completion runs on the
                            // same thread as the service callbacks.
                            mainHandler.post(() -> completeLoading(generation, null));
                        }

                        @Override
                        public void onError(Throwable error) {
                            mainHandler.post(() -> completeLoading(generation, error));
                        }
                    });
        } catch (Throwable error) {
            completeLoading(generation, error);
        }
    }

    private void completeLoading(long generation, Throwable error) {
        // Only the first completion for the current generation counts. For example, after a load
        // with generation 1 is cancelled the counter is 2, so a late onLoaded or timeout carrying
        // 1 is ignored.
        if (!loading || generation != loadGeneration || destroyed || revoked) return;
        loading = false;
        clearLoadTimeout();
        if (error != null) {
            failLoading(error);
            return;
        }
        try {
            VpnPluginFactory factory = VpnBridge.getFactory();
            if (factory == null) {
                throw new IllegalStateException("VPN 插件未安装业务工厂");
            }
            delegate = factory.create(this);
            if (delegate == null) {
                throw new IllegalStateException("VPN 插件返回空业务实例");
            }
            delegate.onCreate();
            while (!pendingStarts.isEmpty() && !destroyed && !revoked) {
                StartRequest request = pendingStarts.removeFirst();
                request.result = deliverStart(request.intent, request.flags, request.startId);
                request.delivered = true;
                // These requests were already answered with START_STICKY, so a not-sticky delegate
                // result with no VPN running or connecting is ended here by its own start id.
                if (request.returnedToSystem
                        && request.result == START_NOT_STICKY
                        && (delegate == null || !delegate.isVpnRunningOrConnecting())) {
                    stopSelfResult(request.startId);
                }
            }
        } catch (Throwable failure) {
            failLoading(failure);
        }
    }

    private int deliverStart(Intent intent, int flags, int startId) {
        try {
            int result = delegate.onStartCommand(intent, flags, startId);
            // A not-sticky result with no VPN running or connecting leaves nothing to show, so the
            // notification is removed.
            if (result == START_NOT_STICKY && !delegate.isVpnRunningOrConnecting()) {
                stopForegroundNotification(true);
            }
            return result;
        } catch (Throwable error) {
            failLoading(error);
            return START_NOT_STICKY;
        }
    }

    private void failLoading(Throwable error) {
        Log.e(TAG, "VPN 插件启动失败", error);
        cancelLoading();
        destroyDelegate();
        stopForegroundNotification(true);
        stopSelf();
    }

    private void clearLoadTimeout() {
        if (loadTimeout != null) mainHandler.removeCallbacks(loadTimeout);
        loadTimeout = null;
    }

    private void cancelLoading() {
        // Bumping the generation voids the timeout and any in-flight loader callback.
        loadGeneration++;
        loading = false;
        clearLoadTimeout();
        pendingStarts.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onRevoke() {
        revoked = true;
        // The finally block removes the notification and reaches super.onRevoke even if the
        // delegate throws.
        Runnable revoke = () -> {
            cancelLoading();
            try {
                if (delegate != null) delegate.onRevoke();
            } catch (Throwable error) {
                Log.e(TAG, "VPN 业务撤销失败", error);
            } finally {
                stopForegroundNotification(true);
                super.onRevoke();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            revoke.run();
        } else {
            mainHandler.post(revoke);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // 插件已安装时把任务移除事件交给业务处理。
        if (delegate != null) delegate.onTaskRemoved(rootIntent);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        cancelLoading();
        destroyDelegate();
        stopForegroundNotification(true);
        super.onDestroy();
    }

    private void destroyDelegate() {
        // The field is cleared before onDestroy is called, so a later path finds no delegate and
        // each delegate is destroyed at most once.
        VpnPluginDelegate delegate = this.delegate;
        this.delegate = null;
        if (delegate != null) {
            try {
                delegate.onDestroy();
            } catch (Throwable error) {
                Log.e(TAG, "VPN 业务释放失败", error);
            }
        }
    }

    @Override
    public Intent prepareVpn() {
        return prepare(this);
    }

    @Override
    public VpnService.Builder newVpnBuilder() {
        if (destroyed || revoked) {
            throw new IllegalStateException("VPN 服务已经结束");
        }
        return new VpnService.Builder();
    }

    @Override
    public PendingIntent createConfigureIntent(String activityName) {
        Intent intent = VpnBridge.getBootstrap().createPluginActivityIntent(this,
                activityName);
        // FLAG_IMMUTABLE exists only from API 23. Every call uses request code 0, so intents that
        // compare equal share one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getActivity(this, 0, intent, flags);
    }

    @Override
    public void startForegroundNotification(int id, Notification notification) {
        // From API 34 the foreground start also passes a service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // 使用 systemExempted 前台服务类型。
            HostApiCompat.startForegroundWithType(this, id,
                    notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            startForeground(id, notification);
        }
        foreground = true;
    }

    @Override
    public void stopForegroundNotification(boolean removeNotification) {
        stopForeground(removeNotification);
        foreground = false;
    }

    @Override
    public void showPreparingNotification() {
        if (foreground || destroyed || revoked) return;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification must name a channel, so the low-importance channel is created
        // before the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    HostApiCompat.newChannel(CHANNEL_ID,
                            "Loop VPN", NotificationManager.IMPORTANCE_LOW));
            builder = HostApiCompat.notificationBuilder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(getNotificationIcon())
                .setContentTitle("Loop VPN")
                .setContentText("正在准备 VPN…")
                .setOngoing(true)
                .setShowWhen(false);
        startForegroundNotification(NOTIFY_ID, builder.build());
    }

    @Override
    public Context getHostContext() {
        return this;
    }

    @Override
    public int getNotificationIcon() {
        // 使用系统内置图标。
        return android.R.drawable.stat_sys_download_done;
    }
}
