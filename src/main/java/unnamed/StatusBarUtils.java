/*
 * Picks one status-bar mechanism per process and caches it in statusBarMode. The first
 * applyStatusBarDarkMode call tries helpers in a fixed order and records the first that succeeds,
 * falling back to plain Android modes by API level. Later calls skip detection and apply only the
 * recorded helper. setTransparentStatusBar and getStatusBarTintColor only read the cached mode, so
 * their results depend on detection having run; before that the mode is 0.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

@SuppressWarnings({"NewApi", "Deprecation"})
public abstract class StatusBarUtils {

    /**
     * @see #statusBarMode
     */
    private static final int STATUS_BAR_MODE_UNKNOWN = 0;
    /**
     * @see #statusBarMode
     */
    private static final int STATUS_BAR_MODE_ANDROID = 2;
    /**
     * @see #statusBarMode
     */
    private static final int STATUS_BAR_MODE_ANDROID_ON_M_MATCHED_BRAND = 3;
    /**
     * @see #statusBarMode
     */
    private static final int STATUS_BAR_MODE_ANDROID_ON_M = 4;
    /**
     * @see #statusBarMode
     */
    private static final int STATUS_BAR_MODE_MIUI = 5;
    /**
     * @see #statusBarMode
     */
    private static final int STATUS_BAR_MODE_MIUI_ON_M = 6;
    /**
     * @see #statusBarMode
     */
    private static final int STATUS_BAR_MODE_ANDROID_M_6_0_BELOW = 7;
    /**
     * @see #statusBarMode
     */
    private static final int STATUS_BAR_MODE_FLYME_V4_ON_M = 8;
    /**
     * @see #statusBarMode
     */
    private static final int STATUS_BAR_MODE_FLYME_V5 = 9;
    /**
     * @see #statusBarMode
     */
    private static final int STATUS_BAR_MODE_FULLSCREEN = 10;
    /**
     * 当前使用的状态栏模式，0 表示尚未检测
     */
    public static int statusBarMode;

    /**
     * 获取透明状态栏颜色
     */
    public static int getStatusBarTintColor() {
        // Modes 4 and above get a fully transparent tint. Modes 0, 2 and 3 get black at alpha
        // 0x33, which is 51 of 255, or about 20%.
        if (statusBarMode >= STATUS_BAR_MODE_ANDROID_ON_M)
            return Color.TRANSPARENT;
        else
            return 0x33000000;
    }

    // The content view's top padding grows by statusBarHeight on every call, so calling twice pads
    // twice. An exception in that step is logged, and the window flags are still applied.
    public static void setTransparentStatusBar(Activity activity, int statusBarHeight, int mode) {
        if (activity == null)
            return;
        final Window window = activity.getWindow();

        try {
            View v = window.getDecorView().findViewById(android.R.id.content);
            if (v != null)
                v.setPadding(0, v.getPaddingTop() + statusBarHeight, 0, 0);
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
        // These three modes only turn on the translucent flag, then return before the
        // transparent-colour path.
        if (statusBarMode == STATUS_BAR_MODE_MIUI || statusBarMode == STATUS_BAR_MODE_ANDROID_M_6_0_BELOW
                || statusBarMode == STATUS_BAR_MODE_FLYME_V4_ON_M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            return;
        }

        // On API 23 and later both translucent flags are cleared and the window draws its own
        // transparent bar. Below that, mode 9 with a nonzero mode argument keeps translucency
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            if (statusBarMode == STATUS_BAR_MODE_FLYME_V5 && mode != 0) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            // Replaces the decor view's whole visibility value with stable plus fullscreen layout,
            // dropping other flags.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * @return 使用的是什么模式
     */
    public static int applyStatusBarDarkMode(Activity activity, boolean useDarkMode) {
        // activity must not be null; unlike setTransparentStatusBar there is no null check.
        final Window window = activity.getWindow();
        if (statusBarMode == STATUS_BAR_MODE_UNKNOWN) {
            int curVer = Build.VERSION.SDK_INT;
            // Each probe both tests and applies the change, and the first to return true fixes the
            // mode for the rest of the process.
            if (WindowFlagHelper.setLayoutFlag(window, useDarkMode)) {
                statusBarMode = STATUS_BAR_MODE_ANDROID_M_6_0_BELOW;
            } else if (MiuiStatusBarHelper.setStatusBarDarkMode(window, useDarkMode)) {
                if (curVer >= Build.VERSION_CODES.M) {
                    statusBarMode = STATUS_BAR_MODE_MIUI_ON_M;
                } else {
                    statusBarMode = STATUS_BAR_MODE_MIUI;
                }
            } else if (ActivityStatusBarHelper.setStatusBarDarkMode(activity, useDarkMode)) {
                statusBarMode = STATUS_BAR_MODE_FLYME_V4_ON_M;
            } else if (SystemVersionUtil.isSupportedDevice()) {
                statusBarMode = STATUS_BAR_MODE_FLYME_V5;
            } else if (FullScreenHelper.applyFullScreen(window, useDarkMode)) {
                statusBarMode = STATUS_BAR_MODE_FULLSCREEN;
            } else if (curVer >= Build.VERSION_CODES.M) {
                AndroidStatusBarHelper.setStatusBarDarkMode(window, useDarkMode);
                if (StringDecoder.decode("", "").equalsIgnoreCase(Build.BRAND)) {
                    statusBarMode = STATUS_BAR_MODE_ANDROID_ON_M_MATCHED_BRAND;
                } else {
                    statusBarMode = STATUS_BAR_MODE_ANDROID_ON_M;
                }
            } else {
                statusBarMode = STATUS_BAR_MODE_ANDROID;
            }
        }
        // On the first call the detected helper has already run once, and this block runs it a
        // second time. Example: if the window-flag probe succeeds, mode 7 is recorded and
        // setLayoutFlag is called again here. Mode 2 applies nothing.
        if (statusBarMode == STATUS_BAR_MODE_ANDROID_M_6_0_BELOW) {
            WindowFlagHelper.setLayoutFlag(window, useDarkMode);
        } else if (statusBarMode == STATUS_BAR_MODE_MIUI
                || statusBarMode == STATUS_BAR_MODE_MIUI_ON_M) {
            MiuiStatusBarHelper.setStatusBarDarkMode(window, useDarkMode);
        } else if (statusBarMode == STATUS_BAR_MODE_FLYME_V4_ON_M) {
            ActivityStatusBarHelper.setStatusBarDarkMode(activity, useDarkMode);
        } else if (statusBarMode == STATUS_BAR_MODE_FULLSCREEN) {
            FullScreenHelper.applyFullScreen(window, useDarkMode);
        } else if (statusBarMode == STATUS_BAR_MODE_FLYME_V5
                || statusBarMode == STATUS_BAR_MODE_ANDROID_ON_M
                || statusBarMode == STATUS_BAR_MODE_ANDROID_ON_M_MATCHED_BRAND) {
            AndroidStatusBarHelper.setStatusBarDarkMode(window, useDarkMode);
        }
        return statusBarMode;
    }

}
