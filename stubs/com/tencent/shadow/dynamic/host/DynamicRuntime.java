/*
 * Stand-in for Tencent Shadow's DynamicRuntime (not served by any registry). The real one puts
 * runtime.apk's class loader in front of the host's; here the container classes are compiled into
 * the host, so loading only records the runtime APK.
 */
package com.tencent.shadow.dynamic.host;

import com.tencent.shadow.core.common.InstalledApk;

import java.io.File;

public final class DynamicRuntime {
    private static volatile InstalledApk runtime;

    private DynamicRuntime() {
    }

    /** False when the runtime APK is missing; loading the same path again is a no-op. */
    public static boolean loadRuntime(InstalledApk apk) {
        if (!new File(apk.apkFilePath).isFile()) return false;
        // A repeat load of the same path answers true again here; Shadow's returns false when that
        // runtime is already loaded.
        runtime = apk;
        return true;
    }

    static InstalledApk getLoadedRuntime() {
        return runtime;
    }
}
