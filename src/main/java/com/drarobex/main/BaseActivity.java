/*
 * Base screen for the app's pages, built on the androidx FragmentActivity. It hands messages from
 * a lazily created main-thread Handler to its own handleMessage. Back presses, touches and key
 * events go first to an optional BackInterceptor and then to the top fragment of a lazily created
 * FragmentPresenter stack. Only if neither takes the event does the platform default run. In
 * onCreate it also sets the status-bar icon style from the night-mode flag, and it closes the
 * shared ProgressDialog when loading ends.
 */
package com.drarobex.main;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import com.drarobex.main.fragment.BaseFragment;

import unnamed.FragmentPresenter;
import unnamed.ProgressDialog;
import unnamed.StatusBarUtils;

/**
 * 业务页面的基类：主线程 Handler（消息交给 handleMessage）、页面内的 Fragment 栈、
 * 返回键拦截、夜间模式与加载框的钩子。
 */
public abstract class BaseActivity extends FragmentActivity implements Handler.Callback {

    /** 返回键拦截：返回 true 表示已处理 */
    public interface BackInterceptor {
        boolean consumeBackPressed();
    }

    /** 已通过 AppUtils.setTranslucentCompat 转为透明窗口 */
    public boolean translucentConverted = false;

    public Handler handler;
    public FragmentPresenter fragmentStack;
    public BackInterceptor backInterceptor;

    /**
     * The Handler is built on first use on the main looper, with this activity as its callback.
     * Messages sent from any thread are then handled in handleMessage on the main thread.
     */
    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), this);
        }
        return handler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves every message unhandled. Subclasses match their own msg.what
        // values and call super for the rest.
        return false;
    }

    /** 夜间模式：状态栏用浅色图标 */
    public boolean isNightMode() {
        // uiMode packs several flags, so only the night bits are masked and compared. For example,
        // a value of UI_MODE_TYPE_NORMAL combined with UI_MODE_NIGHT_YES counts as night.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** 页面是否使用加载框 */
    public boolean isLoadingEnabled() {
        return true;
    }

    /** 加载结束：关掉本页的加载框 */
    public void onLoadFinished() {
        // Subclasses that return false from isLoadingEnabled never close the shared dialog here.
        if (isLoadingEnabled()) {
            ProgressDialog.dismissDialog();
        }
    }

    public BackInterceptor getBackInterceptor() {
        return backInterceptor;
    }

    public void setBackInterceptor(BackInterceptor backInterceptor) {
        this.backInterceptor = backInterceptor;
    }

    /**
     * Created on first request. Until then fragmentStack stays null, and the back, touch and key
     * overrides below skip the fragment step entirely.
     */
    public FragmentPresenter getFragmentStack() {
        if (fragmentStack == null) {
            fragmentStack = new FragmentPresenter(this);
        }
        return fragmentStack;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes true (dark status-bar icons) in day mode and false in night mode, because night
        // mode uses light icons.
        StatusBarUtils.applyStatusBarDarkMode(this, !isNightMode());
    }

    @Override
    public void onBackPressed() {
        // Checks run in a fixed order: the interceptor first, then the top fragment, and only then
        // the default back behaviour that finishes the activity.
        if (backInterceptor != null && backInterceptor.consumeBackPressed()) {
            return;
        }
        BaseFragment top = fragmentStack == null ? null : fragmentStack.getTopFragment();
        if (top != null) {
            // 页面自己处理（如网页后退）
            if (top.consumeBackPressed()) {
                return;
            }
            // 不直接关闭页面：交给 Fragment 栈出栈，栈底时关闭
            if (!top.allowBack()) {
                fragmentStack.handleFragment(top);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        BaseFragment top = fragmentStack == null ? null : fragmentStack.getTopFragment();
        if (top != null && top.handleTouch(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        BaseFragment top = fragmentStack == null ? null : fragmentStack.getTopFragment();
        // Only ACTION_DOWN events are offered to the fragment. Other key actions, such as
        // ACTION_UP, always take the default dispatch.
        if (top != null && event.getAction() == KeyEvent.ACTION_DOWN && top.handleKeyDown(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseFragment top = fragmentStack == null ? null : fragmentStack.getTopFragment();
        if (top != null && top.onKeyDownCustom(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        BaseFragment top = fragmentStack == null ? null : fragmentStack.getTopFragment();
        if (top != null && top.onKeyUpCustom(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
