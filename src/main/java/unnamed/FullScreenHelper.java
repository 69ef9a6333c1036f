/*
 * Lays the window out behind the status bar, adding the light navigation bar flag when fullscreen
 * is true, and on API 23 and above passes the same flag to StatusBarCompat. It returns false
 * without touching the window if a class named by a decoded string cannot be loaded.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.Window;

public abstract class FullScreenHelper {
    public static boolean applyFullScreen(Window window, boolean fullscreen) {
        try {
            Class.forName(StringDecoder.decode("", ""));
        } catch (ClassNotFoundException e) {
            return false;
        }
        if (fullscreen) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarCompat.setStatusBarMode(window, fullscreen);
        }
        return true;
    }
}
