/*
 * After an activity is created, only instances of BaseActivity are made translucent; any other
 * Activity passes through unchanged.
 */
package unnamed;

import android.app.Activity;

import com.drarobex.main.BaseActivity;

/**
 * 页面辅助：创建完成后把业务页面转为透明窗口（AppUtils.setTranslucentCompat）。
 */
public final class UiHelper {
    private UiHelper() {
    }

    public static void onPostCreate(Activity activity) {
        if (activity instanceof BaseActivity) {
            AppUtils.setTranslucentCompat((BaseActivity) activity);
        }
    }
}
