/*
 * WebView subclass of ProgressWebView for layout inflation that turns nested scrolling on, so its
 * scrolls reach a nested-scrolling parent.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 布局里用的带进度与下拉刷新的网页控件，参与嵌套滚动（放在纵向 LinearLayout 中）。
 */
public class NestedScrollWebView extends ProgressWebView {

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }
}
