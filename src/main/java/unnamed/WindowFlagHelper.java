/*
 * Sets or clears one window layout flag found through reflection, then reapplies the window
 * attributes. On API 23 and above it also calls AndroidStatusBarHelper.apply. It returns true only
 * if every step succeeds.
 */
package unnamed;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

public abstract class WindowFlagHelper {
    public static boolean setLayoutFlag(Window window, boolean enabled) {
        if (window != null) {
            try {
                WindowManager.LayoutParams params = window.getAttributes();
                Field flagField = WindowManager.LayoutParams.class.getDeclaredField(StringDecoder.decode("", ""));
                Field flagsField = WindowManager.LayoutParams.class.getDeclaredField(StringDecoder.decode("", ""));
                flagField.setAccessible(true);
                flagsField.setAccessible(true);
                // getInt(null) reads a static constant; flags is read from this window's params
                // instance.
                int flag = flagField.getInt(null);
                int flags = flagsField.getInt(params);
                if (enabled) {
                    flagsField.setInt(params, flags | flag);
                } else {
                    // XOR with all ones equals ~flag, so the AND clears only that flag's bits. For
                    // example, flags 0b1010 with flag 0b0010 becomes 0b1000.
                    flagsField.setInt(params, flags & (flag ^ 0xFFFFFFFF));
                }
                // Changes to params take effect only once they are set back on the window.
                window.setAttributes(params);
                if (Build.VERSION.SDK_INT >= 23) {
                    AndroidStatusBarHelper.apply(window, enabled);
                }
                return true;
            } catch (Throwable e) {
                // Any failure, such as a missing field or blocked access, reports false instead of
                // throwing.
                return false;
            }
        }
        return false;
    }
}
