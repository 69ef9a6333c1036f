/*
 * Plugin-side counterpart of the host VpnService; the host forwards the service's lifecycle and
 * start callbacks to these methods.
 */
package com.drarobex.shadow.api;

import android.content.Intent;

/**
 * VPN 插件实现的生命周期契约；宿主转发系统生命周期与启动回调。
 */
public interface VpnPluginDelegate {

    void onCreate();

    int onStartCommand(Intent intent, int flags, int startId);

    void onRevoke();

    void onTaskRemoved(Intent rootIntent);

    void onDestroy();

    boolean isVpnRunningOrConnecting();
}
