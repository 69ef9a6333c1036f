/*
 * Hosts a CustomWebView inside the swipe-to-refresh layout, using the refresh spinner as the
 * page-load indicator and a downward swipe as a reload. Web events reach webViewListener, which
 * starts or stops the spinner, shows or schedules removal of an error overlay, and then passes
 * each event on to parentListener. The overlay is an extra child added after the refresh indicator
 * and the web view, so a child count above two marks it as attached. Constructors store the
 * context before building the web view, because building needs it.
 */
package com.drarobex.main.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.abjlvcha.main.R;

import unnamed.DebugLog;
import unnamed.StringDecoder;
import unnamed.WebEventListener;

public class ProgressWebView extends NumbSwipeRefreshLayout {
    public View errorView = null;

    /**
     * Hides the spinner. It is posted rather than called, so the change runs later from the view's
     * message queue instead of inside the event callback.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            setRefreshing(false);
        }
    };

    /**
     * Removes the overlay from the web view's parent, which is this layout. More than two children
     * means the overlay is present, the first two being the refresh indicator and the web view.
     * Does nothing if the web view is detached.
     */
    public Runnable hideErrorRunnable = new Runnable() {
        @Override
        public void run() {
            ViewGroup parentView = (ViewGroup) webView.getParent();
            if (parentView == null)
                return;

            if (parentView.getChildCount() > 2)
                parentView.removeView(errorView);
            parentView.postInvalidate();
        }
    };

    public WebEventListener parentListener;
    public WebEventListener webViewListener = new WebEventListener() {
        @Override
        public void onEvent(CustomWebView webView, int type, Object params) {
            // Reacts to each event first, then always forwards it unchanged to parentListener, so
            // the owner sees every event after this layout has handled it.
            switch (type){
                // page or load started
                case 1:
                case 8:
                    // The spinner starts only when progress display is on and it is not already
                    // showing.
                    if (shouldShowProgressBar && !isRefreshing())
                        setRefreshing(true);
                    break;
                // error
                case 0:
                    if (isRefreshing())
                        post(refreshRunnable);
                    // The overlay is shown even when no spinner was running.
                    ProgressWebView.this.showErrorView();
                    break;
                // page or load finished
                case 3:
                case 5:
                    if (isRefreshing())
                        post(refreshRunnable);
                    break;
                // progress changed
                case 7:
                    // params must be an Integer here. At 100 or more the spinner is cleared after
                    // 500 ms, so a jump from 80 to 100 leaves it visible for half a second.
                    int currentProgress = (int)params;
                    if (currentProgress >= 100)
                        postDelayed(refreshRunnable, 500);
                    break;
                // Schedules overlay removal 200 ms later. An error arriving before then cancels it
                // in showErrorView.
                case 6:
                    hideErrorViewDelayed();
                    break;
            }

            if (parentListener != null)
                parentListener.onEvent(webView, type, params);
        }
    };

    @SuppressLint("InflateParams")
    public void initErrorView(){
        // Built once and reused. Both the retry button and a tap anywhere on the overlay stop and
        // reload the page. If wiring the listeners fails, the failure is logged and the overlay is
        // kept without them.
        if (errorView != null)
            return ;

        errorView = View.inflate(context, R.layout.online_error, null);
        View.OnClickListener resetListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.stopLoading();
                webView.reload();
            }
        };

        try{
            errorView.findViewById(R.id.online_error_btn_retry).setOnClickListener(resetListener);
            errorView.setOnClickListener(resetListener);
        }
        catch (Throwable e){
            DebugLog.errorWithLocationAndThrowable(StringDecoder.decode("", ""), e);
        }
    }

    public void showErrorView(){
        // Cancels a pending delayed hide first, so a hide queued by an earlier event cannot remove
        // the overlay just shown. Without a handler the view is detached, and nothing can be
        // pending.
        Handler handler = getHandler();
        if (handler != null)
            handler.removeCallbacks(hideErrorRunnable);

        // The error view is already attached
        if (getChildCount() > 2)
            return;

        initErrorView();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // Prevent double insert.
        if (errorView.getParent() != null){
            ViewGroup parent = (ViewGroup)errorView.getParent();
            parent.removeView(errorView);
        }

        // Added as the third child, which is the count the hide check and the early return above
        // rely on.
        addView(errorView, params);
    }

    @Override
    public int getChildDrawingOrder(int childCount, int drawingPosition) {
        // Keeps the index from the base drawing order within 0..childCount-1, so it can never
        // point past the last child.
        return Math.min(super.getChildDrawingOrder(childCount, drawingPosition), childCount-1);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After the base pass, the overlay is measured with the same specs and laid out over the
        // whole measured area of this layout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (errorView != null){
            errorView.measure(widthMeasureSpec, heightMeasureSpec);
            errorView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    public Context context;
    public CustomWebView webView;
    public boolean shouldShowProgressBar = false;

    /**
     * createWebView must run first because every later line uses webView. The listener is passed
     * to init last, so events reach webViewListener once setup is done. A downward swipe reloads
     * the page.
     */
    public final void initViews(){
        createWebView();

        shouldShowProgressBar = true;

        setSwipeableChildren(webView);

        // Set onRefresh event
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setShowImage(true);
        webView.init(webViewListener);
    }

    public ProgressWebView(@NonNull Context context) {
        super(context);
        // context is stored before initViews because createWebView and initErrorView build views
        // from it.
        this.context = context;

        initViews();
    }

    public ProgressWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public void setParentListener(WebEventListener listener){
        this.parentListener = listener;
    }

    public CustomWebView getWebView(){
        return webView;
    }

    public void createWebView(){
        setColorSchemeResources(R.color.primary_color);

        webView = new CustomWebView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        addView(webView, layoutParams);
    }

    public void loadUrl(String url){
        webView.loadUrl(url);
    }

    /**
     * Loading is stopped first either way. Returns true only when a running spinner was hidden. A
     * missing web view, no spinner or any exception gives false.
     */
    public boolean stopLoadingAndRefresh(){
        if (webView == null)
            return false;

        try{
            webView.stopLoading();
            if (isRefreshing()){
                setRefreshing(false);
                return true;
            }else
                return false;
        }
        catch (Exception e){
            return false;
        }
    }

    /**
     * Back handling in priority order. A visible spinner is hidden first. Otherwise the web view
     * steps back unless its URL is marked, and the spinner is re-enabled for the page that loads.
     * False tells the caller that nothing was consumed.
     */
    public boolean handleBackPressed(){
        if (isRefreshing()){
            setRefreshing(false);
            return true;
        }else if (!webView.isUrlMarked() && webView.handleBackPress()){
            setShouldShowProgressBar(true);
            return true;
        }else
            return false;
    }

    /**
     * Does nothing while detached, since there is no handler to post to.
     */
    public void hideErrorViewDelayed() {
        Handler handler = getHandler();
        if (handler != null)
            handler.postDelayed(hideErrorRunnable, 200);
    }
    public void setShouldShowProgressBar(boolean shouldShowProgressBar) {
        this.shouldShowProgressBar = shouldShowProgressBar;
    }
}
