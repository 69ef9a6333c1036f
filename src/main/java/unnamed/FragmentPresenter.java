/*
 * Keeps its own list of BaseFragment objects that mirrors what it has added to one container: the
 * last element is shown and every earlier one is hidden. Every root load, push and pop updates
 * that list and each fragment's visible-to-user flag before committing a transaction, and makes
 * this object the fragment's presenter. loadRootFragment has to run first because it sets
 * containerId, which is View.NO_ID until then. Emptying the stack, or going back from the last
 * fragment, finishes the host activity.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.abjlvcha.main.R;
import com.drarobex.main.fragment.BaseFragment;

import java.util.ArrayList;

/**
 * 页面内的 Fragment 栈（BaseActivity.getFragmentStack()）：栈顶显示，其余隐藏；
 * 同时是各 BaseFragment 的 presenter（标题栏返回、移除自己）。
 */
public class FragmentPresenter {
    public final FragmentActivity activity;
    /**
     * Stack in push order; the last element is the top.
     */
    public final ArrayList<BaseFragment> fragments = new ArrayList<>();
    public int containerId = View.NO_ID;

    public FragmentPresenter(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentManager getFragmentManager() {
        return activity.getSupportFragmentManager();
    }

    public BaseFragment getTopFragment() {
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    /** 以 fragment 为栈底放进 container（没有 id 时给它一个） */
    public void loadRootFragment(BaseFragment fragment, ViewGroup container) {
        // A container without an id gets a fixed resource id so that transactions can target it.
        if (container.getId() == View.NO_ID) {
            container.setId(R.id.fragment_stack_container);
        }
        containerId = container.getId();
        // Clearing drops any earlier entries from the list; the replace below takes their
        // fragments out of the container.
        fragments.clear();
        fragment.setPresenter(this);
        fragment.setVisibleToUser(true);
        fragments.add(fragment);
        // replace：页面重建时恢复出来的旧 Fragment 一并移除
        getFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
    }

    public void addFragment(BaseFragment fragment) {
        showFragment(true, fragment);
    }

    /** 压入 fragment 并显示，原栈顶隐藏；animate 时用滑入动画 */
    public void showFragment(boolean animate, BaseFragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
        }
        // Only the current top needs hiding, since lower fragments were hidden when they were
        // covered; this keeps at most one fragment visible.
        BaseFragment top = getTopFragment();
        if (top != null) {
            top.setVisibleToUser(false);
            transaction.hide(top);
        }
        fragment.setPresenter(this);
        fragment.setVisibleToUser(true);
        fragments.add(fragment);
        // Fragments are added rather than replaced, so covered fragments keep their views and
        // state. commitAllowingStateLoss lets the change go ahead even after the activity has
        // saved its state.
        transaction.add(containerId, fragment).commitAllowingStateLoss();
    }

    /** 从栈中移除 fragment；移除的是栈顶时显示下一个，栈空时关闭页面 */
    public void removeFragment(BaseFragment fragment) {
        // Fragments not on the stack are ignored. indexOf uses equals, so if the same fragment was
        // pushed twice, only its first occurrence is removed.
        int index = fragments.indexOf(fragment);
        if (index < 0) {
            return;
        }
        boolean wasTop = index == fragments.size() - 1;
        fragments.remove(index);
        FragmentTransaction transaction = getFragmentManager().beginTransaction().remove(fragment);
        // Removing a fragment from the middle leaves the current top showing; only popping the top
        // reveals the next one.
        if (wasTop) {
            BaseFragment top = getTopFragment();
            if (top != null) {
                top.setVisibleToUser(true);
                transaction.show(top);
            }
        }
        transaction.commitAllowingStateLoss();
        // The emptiness check comes after the commit, so the last fragment is removed before the
        // activity finishes.
        if (fragments.isEmpty()) {
            activity.finish();
        }
    }

    /** 返回：出栈，只剩栈底时关闭页面 */
    public void handleFragment(BaseFragment fragment) {
        // Going back on the root, or on an empty stack, closes the page instead of popping, so the
        // root fragment is never removed this way.
        if (fragments.size() <= 1) {
            activity.finish();
            return;
        }
        removeFragment(fragment);
    }
}
