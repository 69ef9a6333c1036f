/*
 * Connects plugin code to the VPN service that lives in the host. The host installs a Bootstrap
 * together with its application context, and the plugin installs a VpnPluginFactory. The start,
 * stop and prepare calls all resolve the host context first and throw if installBootstrap has not
 * run. Start requests are copied and pointed at the fixed host service class, so callers supply
 * only the action and extras.
 */
package com.drarobex.shadow.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

/**
 * 宿主与插件之间的 VPN 桥：VpnService 本身位于宿主侧。
 */
public final class VpnBridge {

    /** 插件 Activity 通过启动参数接收目标类名，宿主保持固定启动 Intent。 */
    public static final String EXTRA_PLUGIN_ACTIVITY = "com.drarobex.shadow.extra.PLUGIN_ACTIVITY";

    /** 宿主 VpnService 的全限定类名。 */
    public static final String HOST_SERVICE = "com.drarobex.shadow.host.HostVpnService";

    /** 启动原因常量；宿主只按字符串转发。 */
    public static final String ACTION_CONNECT = "com.drarobex.main.vpn.START";
    public static final String ACTION_RECONNECT = "com.drarobex.main.vpn.RESTART";

    /** 停止原因常量；宿主只判断是否为停止类动作。 */
    public static final String ACTION_DISCONNECT = "com.drarobex.main.vpn.STOP";
    public static final String ACTION_DISCONNECT_AND_CLEAR = "com.drarobex.main.vpn.STOP_AND_CLEAR";

    public interface LoadCallback {
        void onLoaded();

        void onError(Throwable error);
    }

    /** 负责加载插件并构造插件 Activity 的启动 Intent。 */
    public interface Bootstrap {
        void ensurePluginLoaded(Context context, LoadCallback callback);

        /**
         * Throws when the package has no launcher Activity, because there is then no intent to
         * carry the class-name extra.
         */
        default Intent createPluginActivityIntent(Context context, String className) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch == null) {
                throw new IllegalStateException("宿主缺少启动 Activity");
            }
            return launch.putExtra(EXTRA_PLUGIN_ACTIVITY, className);
        }
    }

    private static volatile Context hostApplication;
    private static volatile Bootstrap bootstrap;
    private static volatile VpnPluginFactory factory;

    private VpnBridge() {
    }

    public static synchronized void installBootstrap(Context application, Bootstrap instance) {
        if (application == null || instance == null) {
            throw new NullPointerException("bootstrap");
        }
        // Only the application context is kept, so a short-lived context passed in is not held by
        // this static field.
        hostApplication = application.getApplicationContext();
        bootstrap = instance;
    }

    public static Bootstrap getBootstrap() {
        Bootstrap current = bootstrap;
        if (current == null) {
            throw new IllegalStateException("宿主尚未安装 Shadow bootstrap");
        }
        return current;
    }

    public static void installFactory(VpnPluginFactory instance) {
        if (instance == null) {
            throw new NullPointerException("factory");
        }
        factory = instance;
    }

    public static VpnPluginFactory getFactory() {
        // Returns null until the plugin has installed a factory, and callers must handle that
        // case.
        return factory;
    }

    /** 返回 {@link VpnService#prepare(Context)} 结果：null 表示已授权，否则为授权意图。 */
    public static Intent prepareVpn() {
        return VpnService.prepare(requireHostContext());
    }

    public static ComponentName startVpnService(Intent request) {
        Context context = requireHostContext();
        // Copies the request, so setComponent does not modify the caller's intent.
        Intent bound = new Intent(request).setComponent(
                new ComponentName(context.getPackageName(), HOST_SERVICE));
        // From Android O on, a start goes out as a foreground-service start, and the service must
        // then call startForeground promptly. Stop actions use plain startService so that no such
        // promise is made for a shutting-down service. For example, ACTION_DISCONNECT on API 26 is
        // sent with startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isStopAction(bound.getAction())) {
            return context.startForegroundService(bound);
        }
        return context.startService(bound);
    }

    public static boolean stopVpnService() {
        Context context = requireHostContext();
        return context.stopService(new Intent().setComponent(
                new ComponentName(context.getPackageName(), HOST_SERVICE)));
    }

    public static boolean isStopAction(String action) {
        // Calling equals on the constant makes a null action return false instead of throwing.
        return ACTION_DISCONNECT.equals(action) || ACTION_DISCONNECT_AND_CLEAR.equals(action);
    }

    private static Context requireHostContext() {
        Context current = hostApplication;
        if (current == null) {
            throw new IllegalStateException("宿主尚未安装 Shadow bootstrap");
        }
        return current;
    }
}
