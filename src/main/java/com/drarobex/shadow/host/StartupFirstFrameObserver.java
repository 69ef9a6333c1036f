/*
 * Watches for the first drawn frame of BusinessMainActivity and runs onFirstFrame once. While
 * registered, each resume of that activity replaces the current Watch with a new one on its decor
 * view. The Watch waits for a frame commit on API 29 and above with hardware acceleration.
 * Otherwise it waits for a draw and then the next animation frame. Pausing or destroying the
 * watched activity drops the watch, and confirm calls stop before running the callback, which
 * unregisters everything.
 */
package com.drarobex.shadow.host;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

// 等待业务主界面的首帧绘制完成后回调一次。
final class StartupFirstFrameObserver implements Application.ActivityLifecycleCallbacks {
    private final Application application;
    private final Runnable onFirstFrame;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Makes start and stop idempotent and lets a pending confirm detect that observation has
     * ended.
     */
    private boolean registered;
    private Watch watch;

    StartupFirstFrameObserver(Application application, Runnable onFirstFrame) {
        this.application = application;
        this.onFirstFrame = onFirstFrame;
    }

    void start() {
        if (registered) {
            return;
        }
        registered = true;
        application.registerActivityLifecycleCallbacks(this);
    }

    void stop() {
        clearWatch();
        if (!registered) {
            return;
        }
        registered = false;
        application.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!registered || !isBusinessHome(activity.getClass().getName())) {
            return;
        }
        // A new resume discards any earlier watch, including one still waiting on another
        // activity.
        clearWatch();
        watch = new Watch(activity);
        watch.start();
        Log.i("ShadowStartup", "event=home-resumed task=" + activity.getTaskId());
    }

    static boolean isBusinessHome(String className) {
        return "com.drarobex.shadow.runtime.BusinessMainActivity".equals(className);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (watch != null && watch.activity == activity) clearWatch();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (watch != null && watch.activity == activity) clearWatch();
    }

    private void clearWatch() {
        Watch active = watch;
        watch = null;
        if (active != null) active.remove();
    }

    private final class Watch {
        final Activity activity;
        final View decor;
        final ViewTreeObserver tree;
        boolean drawQueued;
        final Runnable confirmed = this::confirm;
        /**
         * Confirmation is posted to the main handler rather than run inside the commit callback.
         */
        final Runnable committed = () -> main.post(confirmed);
        final ViewTreeObserver.OnDrawListener draw = this::onDraw;

        Watch(Activity activity) {
            this.activity = activity;
            decor = activity.getWindow().getDecorView();
            tree = decor.getViewTreeObserver();
        }

        void start() {
            // API 29+ 且硬件加速时使用帧提交回调；否则监听绘制，并在下一动画帧确认。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && decor.isHardwareAccelerated()) {
                tree.registerFrameCommitCallback(committed);
            } else {
                tree.addOnDrawListener(draw);
            }
            // Requests a frame so a callback fires even when nothing else invalidates the view.
            decor.postInvalidateOnAnimation();
        }

        void onDraw() {
            // 只排队一次确认。
            if (drawQueued) {
                return;
            }
            drawQueued = true;
            // Defers confirmation to the next animation frame after the draw.
            decor.postOnAnimation(confirmed);
        }

        void confirm() {
            // Stale watches and finishing or destroyed activities do not trigger the callback.
            if (!registered || watch != this
                    || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // stop runs before the callback, so observers are removed and a second confirm finds
            // registered false.
            stop();
            onFirstFrame.run();
        }

        void remove() {
            decor.removeCallbacks(confirmed);
            main.removeCallbacks(confirmed);
            removeFrom(tree);
            // The decor view may now return a different observer from the one captured, so both
            // are cleaned.
            ViewTreeObserver current = decor.getViewTreeObserver();
            if (current != tree) {
                removeFrom(current);
            }
        }

        void removeFrom(ViewTreeObserver observer) {
            // A dead observer throws IllegalStateException on removal, so it is skipped.
            if (!observer.isAlive()) return;
            observer.removeOnDrawListener(draw);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                observer.unregisterFrameCommitCallback(committed);
            }
        }
    }
}
