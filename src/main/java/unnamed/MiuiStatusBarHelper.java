/*
 * Switches a window's status bar between dark and normal through reflection. It loads a
 * layout-params class by name, reads an int flag from a static field, and calls a setter on the
 * window's class that takes a value and a mask. On API 23 and later it also sets or clears the
 * light-status-bar UI flag. Any failure is caught and reported as false, which StatusBarUtils uses
 * to decide whether this mechanism applies.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class MiuiStatusBarHelper {

    /**
     * 通过反射设置状态栏深色模式
     *
     * @return {true} 代表设置成功，{false} 表示设置失败
     */
    public static boolean setStatusBarDarkMode(Window window, boolean darkMode) {
        boolean result = false;
        if (window != null) {
            Class<?> clazz = window.getClass();
            try {
                Class<?> layoutParams = Class
                        .forName(StringDecoder.decode("",
                                ""));
                Field field = layoutParams.getField(StringDecoder.decode("",
                        ""));
                // The field is static, so the object passed to getInt is ignored.
                int darkModeFlag = field.getInt(layoutParams);
                Method setExtraFlags = clazz.getMethod(
                        StringDecoder
                                .decode("",
                                        ""),
                        int.class, int.class);
                if (darkMode) {
                    // Passing the flag as both value and mask sets that bit. Passing 0 with the
                    // flag as mask clears only that bit and leaves other extra flags unchanged.
                    setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    setExtraFlags.invoke(window, 0, darkModeFlag);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (darkMode) {
                        // 状态栏亮色且黑色字体
                        window.getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else {
                        // 清除黑色字体
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                }
                // Reached only if no step threw. setSystemUiVisibility above replaces the decor
                // view's whole visibility value, so flags set there by other code are dropped.
                result = true;
            } catch (Throwable e) {
            }
        }
        return result;
    }
}
