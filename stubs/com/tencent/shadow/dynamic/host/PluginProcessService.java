/*
 * Stand-in for Tencent Shadow's PluginProcessService (not served by any registry). The stand-in
 * loads the plugin in the calling process, so this service binds nothing.
 */
package com.tencent.shadow.dynamic.host;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds nothing: onBind returns null, unlike Shadow's service, which returns a binder.
 */
public class PluginProcessService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
