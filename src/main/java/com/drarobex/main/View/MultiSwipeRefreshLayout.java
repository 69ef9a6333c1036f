/*
 * SwipeRefreshLayout that decides whether the pull-to-refresh gesture may start by asking a chosen
 * set of child views whether they can still scroll up. If no set is given, the library default
 * applies.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 下拉刷新容器：是否还能向上滚动由指定的子 View 决定（未指定时按 SwipeRefreshLayout 默认）。
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    public View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(View... views) {
        swipeableChildren = views;
    }

    /** 任一可见的指定子 View 还能向上滚动时，不触发下拉刷新 */
    @Override
    public boolean canChildScrollUp() {
        // Once a non-empty set is given, only those views count. Null entries and views that are
        // not shown are skipped. For example, a hidden list scrolled halfway down does not block
        // refresh, but a visible one does.
        if (swipeableChildren != null && swipeableChildren.length > 0) {
            for (View view : swipeableChildren) {
                if (view != null && view.isShown() && view.canScrollVertically(-1)) {
                    return true;
                }
            }
            return false;
        }
        return super.canChildScrollUp();
    }
}
