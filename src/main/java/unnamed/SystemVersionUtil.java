/*
 * Reads the platform's Build.DISPLAY string: false when it is null, otherwise whether it contains
 * the marker that StringDecoder.decode returns.
 */
package unnamed;

import android.os.Build;

/**
 * 判断系统 ROM 是否为支持按 Android M 方式设置状态栏字体颜色的版本。
 */
public abstract class SystemVersionUtil {
    public static boolean isSupportedDevice() {
        String display = Build.DISPLAY;
        return display != null && display.contains(StringDecoder.decode("", ""));
    }
}
