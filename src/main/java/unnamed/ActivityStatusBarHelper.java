package unnamed;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * 通过 ROM 提供的接口设置状态栏字体深浅（反射调用）。
 *
 * @return 设置成功返回 true，ROM 不提供该接口时返回 false
 */
public abstract class ActivityStatusBarHelper {
    public static boolean setStatusBarDarkMode(Activity activity, boolean darkMode) {
        try {
            Class<?> clazz = Class.forName(StringDecoder.decode("", ""));
            Method method = clazz.getMethod(StringDecoder.decode("", ""), Activity.class, boolean.class);
            method.invoke(null, activity, darkMode);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
