package unnamed;

import android.view.View;
import android.view.Window;

/**
 * Android M 起的状态栏字体颜色：深色模式即亮色状态栏、深色字体（SYSTEM_UI_FLAG_LIGHT_STATUS_BAR）。
 */
public abstract class AndroidStatusBarHelper {

    public static void setStatusBarDarkMode(Window window, boolean darkMode) {
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (darkMode) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    public static void apply(Window window, boolean darkMode) {
        setStatusBarDarkMode(window, darkMode);
    }
}
