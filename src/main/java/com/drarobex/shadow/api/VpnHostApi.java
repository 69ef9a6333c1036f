/*
 * Host-side capabilities handed to the VPN plugin, since the VpnService instance lives in the
 * host. They cover VPN builders, keeping sockets out of the tunnel, underlying network selection,
 * permission preparation and the foreground notification.
 */
package com.drarobex.shadow.api;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.VpnService;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * 由宿主实现、供插件回调使用的最小宿主 API。
 */
public interface VpnHostApi {

    Context getHostContext();

    VpnService.Builder newVpnBuilder();

    boolean protect(int socket);

    boolean protect(Socket socket);

    boolean protect(DatagramSocket socket);

    boolean setUnderlyingNetworks(Network[] networks);

    Intent prepareVpn();

    PendingIntent createConfigureIntent(String sessionName);

    int getNotificationIcon();

    void showPreparingNotification();

    void startForegroundNotification(int id, Notification notification);

    void stopForegroundNotification(boolean removeNotification);
}
