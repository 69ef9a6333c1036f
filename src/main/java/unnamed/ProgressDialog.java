/*
 * Holds at most one framework ProgressDialog in a static field. Every show and dismiss through
 * these methods is posted to the main thread via AppBootstrap.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 全局唯一的加载对话框；显示新的之前先关掉旧的，可在任意线程调用。
 */
public abstract class ProgressDialog {
    public static android.app.ProgressDialog dialog;

    public static void showWithResId(Context context, int resId, DialogInterface.OnCancelListener listener) {
        showWithMessage(context, context.getString(resId), listener);
    }

    public static void showWithMessage(Context context, CharSequence message, DialogInterface.OnCancelListener listener) {
        AppBootstrap.runOnMainThread(() -> {
            // Closing the previous dialog first makes a second show replace the first one rather
            // than stack on top of it. A finishing activity then gets no new dialog.
            dismissNow();
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }
            dialog = new android.app.ProgressDialog(context);
            dialog.setMessage(message);
            // Touches outside the dialog do not cancel it; the back key still can, and that
            // reaches listener.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(listener);
            dialog.show();
        });
    }

    public static void dismissDialog() {
        AppBootstrap.runOnMainThread(ProgressDialog::dismissNow);
    }

    /**
     * Runs on the main thread when posted by the methods above. The field is cleared even if
     * dismiss throws.
     */
    public static void dismissNow() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
            }
            dialog = null;
        }
    }
}
