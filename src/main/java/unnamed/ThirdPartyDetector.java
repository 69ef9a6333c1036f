/*
 * Runs a chain of AppUtils probes once and caches the combined answer in a volatile flag that any
 * thread can read. The flag reads false until detect has run.
 */
package unnamed;

import android.content.Context;

/**
 * 启动时的运行环境检查，结果由 isDetected() 读取；使用 AppUtils 中的各项探测。
 */
public abstract class ThirdPartyDetector {
    public static volatile boolean detected;

    public static void detect(Context context) {
        // The OR short-circuits: probes stop at the first one that reports true, so later probes
        // may never run.
        detected = AppUtils.isBuildFlagged()
                || AppUtils.isClassPresent()
                || AppUtils.isClassPresentAlt()
                || AppUtils.isSystemClassPresent()
                || AppUtils.anyMarkerFileExists()
                || AppUtils.commandHasOutput();
    }

    public static boolean isDetected() {
        return detected;
    }
}
