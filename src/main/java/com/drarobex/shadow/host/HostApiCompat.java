/*
 * Wraps newer platform calls in static methods that pass their arguments straight through: a
 * channel-bound notification builder, a notification channel, a keystore key-spec builder and a
 * typed foreground start. HostVpnService calls the channel and builder helpers only from API 26,
 * and the typed foreground start only from API 34.
 */
package com.drarobex.shadow.host;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;

/**
 * 宿主代码中高版本平台 API 的调用入口；调用方负责先校验 SDK_INT。
 */
public final class HostApiCompat {

    private HostApiCompat() {
    }

    public static Notification.Builder notificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static KeyGenParameterSpec.Builder keyGenSpecBuilder(String keyAlias, int purposes) {
        return new KeyGenParameterSpec.Builder(keyAlias, purposes);
    }

    public static void startForegroundWithType(HostVpnService service,
                                               int id,
                                               Notification notification,
                                               int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }
}
