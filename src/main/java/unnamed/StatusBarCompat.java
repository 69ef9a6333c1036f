/*
 * Passes the window and dark flag unchanged to AndroidStatusBarHelper, which does the actual
 * switch.
 */
package unnamed;

import android.view.Window;

/**
 * 设置状态栏字体深浅（Android M 起）。
 */
public abstract class StatusBarCompat {
    public static void setStatusBarMode(Window window, boolean darkMode) {
        AndroidStatusBarHelper.setStatusBarDarkMode(window, darkMode);
    }
}
