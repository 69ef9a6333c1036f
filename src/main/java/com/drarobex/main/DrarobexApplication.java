/*
 * Installs the VPN and job factories through the bridge classes, stores itself in the static
 * instance field and hands itself to AppBootstrap, all during attachBaseContext. onCreate then
 * compares the current process name with the package name. Any other process initializes Firebase
 * from resources and, on API 28 and later, gives WebView a per-process data directory suffix, then
 * runs AppBootstrap.init only. The main process runs init followed by startWithCheck.
 */
package com.drarobex.main;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.drarobex.shadow.api.JobBridge;
import com.drarobex.shadow.api.VpnBridge;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import unnamed.StringDecoder;
import unnamed.AppBootstrap;

public class DrarobexApplication extends Application {
    public static Application  instance;

    /**
     * @param context
     * @return 获取正在运行的进程名称
     */
    public String getProcessName(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(StringDecoder.decode("", ""));
        // Scans the running processes for the one whose pid matches this process; null is returned
        // when none matches.
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The host's VPN service and SDK jobs reach the plugin through these factories.
        VpnBridge.installFactory(new VpnServiceFactory());
        JobBridge.installFactory(new SdkJobFactory(this));
        instance = this;
        AppBootstrap.attachApplication(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String processName = getProcessName(this);
        // A null process name makes equals return false, so an unknown process also takes the
        // non-main branch.
        if (!getPackageName().equals(processName)) {
            FirebaseApp.initializeApp(this, FirebaseOptions.fromResource(this));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WebView.setDataDirectorySuffix(processName);
            }
            AppBootstrap.init(this);
            return;
        }
        AppBootstrap.init(this);
        AppBootstrap.startWithCheck();
    }

}
