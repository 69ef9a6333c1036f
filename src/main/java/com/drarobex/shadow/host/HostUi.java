/*
 * Gives launcher screens the host's look. LauncherActivity calls applyTheme before super.onCreate.
 * prepare then fills a content view with the surface color, draws it edge to edge under the system
 * bars, picks bar colors and icon shades per API level, and pads it by 16dp plus the current
 * system-bar insets.
 */
package com.drarobex.shadow.host;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import com.drarobex.theme.ThemePreference;

/** 宿主承载视图的统一外观。 */
final class HostUi {

    private HostUi() {
    }

    static void applyTheme(Activity activity, int launchTheme) {
        ThemePreference.apply(activity, activity.getApplicationContext());
        // The launch style is layered over the saved preference with force set to true, so its
        // attributes win wherever both define one.
        activity.getTheme().applyStyle(launchTheme, true);
    }

    /**
     * 以主题色铺满视图并让内容延伸到系统栏下方。
     * 状态栏和导航栏由当前主题决定图标/按钮的明暗，全面屏保持透明。
     */
    static void prepare(Activity activity, View root) {
        Window window = activity.getWindow();
        // When true, the bars get dark icons: the light-status flag from API 23, the
        // light-navigation flag from API 26 and the insets-controller appearance from API 30.
        boolean darkBars = activity.getResources().getBoolean(R.bool.theme_light_bars);
        root.setBackgroundColor(
                activity.getResources().getColor(R.color.theme_surface));
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && darkBars) {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && darkBars) {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(visibility);
        // Below API 23 the status-bar icon shade is not switched, so the bar is dark gray instead
        // of transparent; the navigation bar does the same below API 26.
        window.setStatusBarColor(
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? Color.DKGRAY : Color.TRANSPARENT);
        window.setNavigationBarColor(
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        ? Color.DKGRAY : Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                // The mask names both appearance bits, so a value of 0 clears them and the mask
                // sets them.
                controller.setSystemBarsAppearance(darkBars ? mask : 0, mask);
            }
        }
        // This is 16dp rounded to whole pixels; at density 2.75 it is 16 * 2.75 + 0.5 = 44.5,
        // which is cast to 44.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density + 0.5f);
        root.setPadding(padding, padding, padding, padding);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // Padding is recomputed from the fixed base on each pass, so insets never accumulate;
            // they are returned unconsumed.
            view.setPadding(
                    padding + insets.getSystemWindowInsetLeft(),
                    padding + insets.getSystemWindowInsetTop(),
                    padding + insets.getSystemWindowInsetRight(),
                    padding + insets.getSystemWindowInsetBottom());
            return insets;
        });
        root.requestApplyInsets();
    }
}
