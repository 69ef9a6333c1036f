/*
 * A WebView subclass that reports page lifecycle to a WebEventListener as numbered events, with a
 * URL, title, error or progress value attached. init must be called before any load, because every
 * client callback uses that listener. shouldOverrideUrlLoading routes each link in one of four
 * ways: to another app through an intent URI, into a new WebFragment on the host BaseActivity's
 * fragment stack, back into this view, or to an external activity. The chrome client moves
 * fullscreen video into a black FullscreenContainer above the window content. onTouchEvent and
 * onOverScrolled share the atEdge and edgeHandled flags, so that pull-down gestures can be handed
 * to a parent SwipeRefreshLayout.
 */
package com.drarobex.main.View;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import androidx.collection.ArrayMap;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.fragment.WebFragment;

import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;

import crypto.JsBridge;

import unnamed.AppBootstrap;
import unnamed.AppUtils;
import unnamed.DebugLog;
import unnamed.NetUtils;
import unnamed.NetworkUtils;
import unnamed.WebEventListener;
import unnamed.StatusBarUtils;
import unnamed.StringDecoder;

public class CustomWebView extends WebView {
    /**
     * Built once from decoded strings with AppUtils.newHashSet and shared by every instance as a
     * static set.
     */
    public static final HashSet<String> blockedUrlSchemes = AppUtils.newHashSet(new String[]{
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", "")
    });
    /**
     * Maps an original URL to the type stored by setUrlLoadType. isUrlMarked treats a stored value
     * of 1 as marked. Writes happen on the main thread.
     */
    public final ArrayMap urlLoadTypes = new ArrayMap();// 标记
    public ArrayMap cachedUrlTypes = new ArrayMap();

    public View customView; //全屏视频相关
    public FullscreenContainer customViewContainer; //全屏视频相关
    /**
     * Counts page loads in flight. onPageStarted raises it after clamping negative values back to
     * 0. onPageFinished and intercepted in-app links lower it. Below Android 8.1, an error with
     * this at or below 0 sends the failure event.
     */
    public int pendingLoads;
    public WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Body of the last postUrl. While it is non-null, reload posts it again; loadUrl clears it so
     * that a later GET load is never re-posted.
     */
    public byte[] postData;

    /**
     * Set by the first touch and never cleared in this class. shouldOverrideUrlLoading opens a
     * link in a new fragment only after the user has touched the view.
     */
    public boolean touched = false;
    /**
     * While true, matching links are returned to WebView to load itself, and ACTION_DOWN does not
     * claim the gesture from ancestors. lockIntercept sets it; a non-empty page title clears it.
     */
    public boolean interceptLocked;
    /**
     * 1 selects cache-else-network and 2 selects no cache. Any other value follows connectivity.
     * applyCacheMode reads it on every loadUrl.
     */
    public int cacheMode;

    public OverScroller scroller;
    public float touchStartY;
    public int scrollState = 0;
    public WebFragment fragment = null;
    public boolean loading = false;

    //是否是默认错误状态
    public boolean loadError;
    public String acceptType;//文件
    public WebFragment webFragment;
    public WebEventListener pageListener;//页面状态回调
    /**
     * Cleared when a page finishes without error. Set when the failure event is sent on older
     * devices.
     */
    public boolean reloadPending;


    /**
     * Set by onOverScrolled when the content is clamped at a scroll limit. An upward move in
     * onTouchEvent clears it.
     */
    public boolean atEdge = false;

    /**
     * Makes sure the synthetic ACTION_DOWN is forwarded only once each time the edge is reached,
     * until an upward move resets both flags.
     */
    public boolean edgeHandled = false;

    @Override
    public void computeScroll() {
        super.computeScroll();
        // computeScrollOffset stays true while the scroller animates, and invalidate schedules the
        // next computeScroll. The vertical position is therefore stepped every frame until the
        // animation ends, with X held at 0.
        if (scroller != null && scroller.computeScrollOffset()) {
            scrollTo(0, this.scroller.getCurrY());
            invalidate();
        }
    }

    public WebFragment getFragment() {
        return fragment;
    }

    public void init(WebEventListener pageListener) {
        this.pageListener = pageListener;
        this.pendingLoads = 0;
        this.loadError = false;
        configureSettings();

        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView webView, String url) {
                // Event 2 is sent for every sub-resource the page loads, not just once per page.
                pageListener.onEvent(CustomWebView.this, 2, url);
                super.onLoadResource(webView, url);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                loading = false;
                String title = webView.getTitle();
                // A decoded URL, or a decoded title while no error is set, returns early. Such
                // pages leave pendingLoads and loading-state events untouched, apart from clearing
                // loading.
                if (StringDecoder.decode("", "").equals(url) ||
                        (StringDecoder.decode("", "").equals(title) && !loadError)) {
                    return;
                }

                if (!TextUtils.isEmpty(title)) {
                    interceptLocked = false;
                }
                pageListener.onEvent(CustomWebView.this, 4, title);
                pendingLoads -= 1;
                if (!loadError) {
                    //如果没有出错，那么认为 已经刷新成功啦
                    reloadPending = false;
                    pageListener.onEvent(CustomWebView.this, 6, url);
                }
                // Below Android 8.1, event 0 with -1 is sent in two cases: an error occurred and
                // no loads are still counted, or the network type is -1 even without an error.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                    if ((loadError && pendingLoads <= 0) || NetworkUtils.getNetworkType(getContext()) == -1) {
                        //出错且所有加载已结束，或网络不可用时，通知加载失败
                        pageListener.onEvent(CustomWebView.this, 0, -1);
                        reloadPending = true;
                    }
                }
                pageListener.onEvent(CustomWebView.this, 3, url);
                super.onPageFinished(webView, url);
            }

            @Override
            public void onPageStarted(WebView webview, final String url, Bitmap bitmap) {
                loading = true;
                // Both onPageFinished and intercepted links lower the counter, so it can go below
                // zero. Clamping keeps one start counted as at least 1.
                if (pendingLoads < 0) {
                    pendingLoads = 0;
                }
                pendingLoads += 1;
                pageListener.onEvent(CustomWebView.this, 1, url);
                super.onPageStarted(webview, url, bitmap);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                DebugLog.errorWithLocation(description + failingUrl);
                // The flag stays true until the next loadUrl or reload, so later finish and title
                // callbacks still see the error.
                loadError = true;
                pageListener.onEvent(CustomWebView.this, 0, description);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();

                // Links whose scheme starts with a decoded prefix are parsed as intent URIs and
                // given to other apps instead of being loaded here.
                if (request.getUrl().getScheme().startsWith(StringDecoder.decode("", ""))) {
                    try {
                        final Context context = view.getContext();
                        Intent intent = Intent.parseUri(request.getUrl().toString(), Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // Adding the browsable category and clearing component and selector
                            // means only activities that accept browsable links can receive the
                            // intent, not a component named inside the URI.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            view.stopLoading();
                            // 目标应用未安装时 resolveActivity 返回空，此时直接 startActivity 会抛出异常
                            final PackageManager packageManager = context.getPackageManager();
                            final ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {
                                context.startActivity(intent);
                            } else {
                                // When nothing resolves, the fallback URL is read from the intent
                                // under a decoded key and opened in a new WebFragment. If that
                                // extra is absent, the fragment gets null.
                                String fallbackUrl = intent.getStringExtra(StringDecoder.decode("", ""));
                                ((BaseActivity) getContext()).getFragmentStack().addFragment(new WebFragment(fallbackUrl));
                            }
                            return true;
                        }
                    } catch (URISyntaxException e) {
                        // On a parse failure the link falls through to the scheme checks below.
                        e.printStackTrace();
                    }
                }


                // Links with a second decoded scheme prefix, whose URL lacks a decoded marker,
                // stay inside the app. Every other link goes to an external activity.
                if (request.getUrl().getScheme().startsWith(StringDecoder.decode("", "")) && !url.contains(StringDecoder.decode("", ""))) {
                    pendingLoads -= 1;
                    boolean replaceFragment = false;
                    if (interceptLocked) {
                        return false;
                    }
                    // A new fragment is opened only after a touch, with a title that is non-blank
                    // and not equal to the decoded placeholder, and one of two URL conditions.
                    // Either the decoded separator is missing from the original URL or sits at
                    // index 0, or the title differs from the text two characters past that
                    // separator.
                    if (touched && !AppUtils.isBlank(CustomWebView.this.getTitle())
                            && !TextUtils.equals(StringDecoder.decode("", ""), CustomWebView.this.getTitle())
                            && (CustomWebView.this.getOriginalUrl()
                            .indexOf(StringDecoder.decode("", "")) <= 0 ||
                            !CustomWebView.this.getTitle().equals(
                                    CustomWebView.this.getOriginalUrl().substring(
                                            CustomWebView.this.getOriginalUrl().indexOf(StringDecoder.decode("", "")) + 2
                                    )
                            ))
                    ) {
                        replaceFragment = true;
                    } else {
                        // With no webFragment attached, the link is simply loaded in this same
                        // view.
                        if (CustomWebView.this.webFragment == null) {
                            view.loadUrl(url);
                            return true;
                        }
                    }
                    ((BaseActivity) getContext()).getFragmentStack().showFragment(replaceFragment, new WebFragment(url));

                    // When no new fragment was requested, the current fragment is removed through
                    // its presenter after the new one is shown. The new page then takes its place
                    // instead of stacking on top.
                    if (!replaceFragment && CustomWebView.this.webFragment != null) {
                        CustomWebView.this.webFragment.getPresenter().removeFragment(CustomWebView.this.webFragment);
                    }
                    return true;
                } else {
                    try {
                        // Launched with a decoded action and the link URI. Any failure is logged,
                        // and true is still returned, so this WebView never loads the link itself.
                        Intent intent = new Intent(StringDecoder.decode("", ""), request.getUrl());
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view can be shown at a time. A second request is refused at once
                // by telling its callback the view is hidden.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customView.setKeepScreenOn(true);
                // The container is added to the parent of the content view, so it covers the
                // activity's content area instead of sitting inside the web view's layout.
                final ViewGroup parent = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content).getParent();
                customViewContainer = new FullscreenContainer(CustomWebView.this.getContext());
                customViewContainer.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                parent.addView(customViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Hiding the web view and turning status-bar dark mode off are undone in
                // onHideCustomView.
                CustomWebView.this.setVisibility(View.GONE);
                StatusBarUtils.applyStatusBarDarkMode(((Activity) getContext()),false);
                customViewCallback = callback;
                super.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                // Makes a hide with no custom view showing do nothing.
                if (customView == null) {
                    return;
                }
                final ViewGroup parent = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content)
                        .getParent();
                customViewContainer.removeView(customView);
                parent.removeView(customViewContainer);
                customViewCallback.onCustomViewHidden();

                StatusBarUtils.applyStatusBarDarkMode(((Activity) getContext()),true);
                CustomWebView.this.setVisibility(View.VISIBLE);
                // Clearing both fields lets onShowCustomView accept the next fullscreen request.
                customView = null;
                customViewContainer = null;
                super.onHideCustomView();
            }

            @Override
            public void onReceivedTitle(WebView view, final String title) {
                // A decoded title is ignored and leaves interceptLocked unchanged.
                if (StringDecoder.decode("", "").equals(title)) {
                    return;
                }
                interceptLocked = false;
                String titleTip = title;
                // While an error is set, the listener and super receive the error tip string in
                // place of the page title.
                if (loadError) {
                    titleTip = CustomWebView.this.getContext().getString(R.string.tip_online_internet_error);
                }
                pageListener.onEvent(CustomWebView.this, 4, titleTip);
                super.onReceivedTitle(view, titleTip);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                // Uses the first accept type, or a decoded default when the list is empty or its
                // first entry is empty.
                if (acceptTypes.length > 0) {
                    if (TextUtils.isEmpty(acceptTypes[0])) {
                        acceptType = StringDecoder.decode("", "");
                    } else {
                        acceptType = acceptTypes[0];
                    }
                } else {
                    acceptType = StringDecoder.decode("", "");
                }
                startFileChooser(filePathCallback);
                // Returning true tells WebView that this view handles the file request.
                return true;
            }

            @Override
            public void onProgressChanged(WebView webView, int progress) {
                // The reported value is scaled by 5/3 with integer division, so 30 becomes 50, 60
                // becomes 100, and 100 becomes 166.
                int progressTmp = (progress * 5) / 3;
                pageListener.onEvent(CustomWebView.this, 7, progressTmp);
                DebugLog.log(StringDecoder.decode("", ""), StringDecoder.decode("", "") + progress);
            }

            @Override
            public View getVideoLoadingProgressView() {
                return super.getVideoLoadingProgressView();
            }
        });
    }

    public final void startFileChooser(ValueCallback filePathCallback) {
        resetFileChooser();
    }

    public final void resetFileChooser() {
    }

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AppUtils.initialize(context);
    }

    public boolean handleBackPress() {
        // When offline on a device whose Build.MODEL contains a decoded substring, back press is
        // not consumed, even if history exists.
        if (!NetUtils.isNetworkConnected() && Build.MODEL.indexOf(StringDecoder.decode("", "")) != -1) {
            return false;
        }
        // Otherwise the view goes back one history entry if it can. true means the press was
        // consumed.
        if (this.canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }


    public void configureSettings() {
        WebSettings webSetting = getSettings();
        try {
            // The call is wrapped so that a throw is logged and the remaining settings are still
            // applied.
            webSetting.setJavaScriptEnabled(true);
        } catch (Throwable ex) {
            DebugLog.log(StringDecoder.decode("", ""), ex.getMessage());
        }
        // When offline at setup, the cache is preferred. applyCacheMode re-evaluates this on every
        // loadUrl.
        if (NetworkUtils.getNetworkType(getContext()) == -1) {
            webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            //默认值
            webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setMediaPlaybackRequiresUserGesture(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setSupportZoom(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setAllowContentAccess(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webSetting.setForceDark(WebSettings.FORCE_DARK_AUTO);
        }
        webSetting.setLoadWithOverviewMode(true);
        //仅调试版允许远程调试网页
        WebView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        //字体大小问题
        webSetting.setTextSize(WebSettings.TextSize.NORMAL);
        // JsBridge is exposed to page scripts under a decoded name. Three other decoded interface
        // names are then removed from the view.
        addJavascriptInterface(new JsBridge(this), StringDecoder.decode("", ""));
        removeJavascriptInterface(StringDecoder.decode("", ""));
        removeJavascriptInterface(StringDecoder.decode("", ""));
        removeJavascriptInterface(StringDecoder.decode("", ""));

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch marks the view as touched, which enables the new-fragment branch in
        // shouldOverrideUrlLoading.
        touched = true;
        ViewParent topVG = this.getParent();
        if (topVG instanceof SwipeRefreshLayout) {
            // ACTION_DOWN records the start Y. Unless interceptLocked is set, it also asks
            // ancestors not to intercept, so the web view keeps the gesture until onOverScrolled
            // releases it.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchStartY = event.getY();
                if (!interceptLocked) {
                    this.requestDisallowInterceptTouchEvent(true);
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // 向上滑动时禁用下拉刷新
                if (event.getY() - touchStartY < 0) {
                    this.atEdge = false;
                    edgeHandled = false;
                    ((SwipeRefreshLayout) topVG).setEnabled(false);
                }
                // 已滚动到边缘，把事件交给下拉刷新容器处理
                if (atEdge && !edgeHandled) {
                    edgeHandled = true;
                    ((SwipeRefreshLayout) topVG).setEnabled(true);
                    // A copy of the move is relabelled ACTION_DOWN and sent to both this view and
                    // the refresh layout, so the layout starts a fresh pull gesture from this
                    // point.
                    MotionEvent clone = MotionEvent.obtain(event);
                    clone.setAction(MotionEvent.ACTION_DOWN);
                    this.dispatchTouchEvent(clone);
                    ((SwipeRefreshLayout) topVG).dispatchTouchEvent(clone);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Only a clamped over-scroll, which means the content is at its scroll limit, sets atEdge
        // and lets the parent intercept again.
        if (!clampedX && !clampedY) {
            return;
        }
        atEdge = true;
        requestDisallowInterceptTouchEvent(false);
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Exceptions from the framework focus handling are logged and swallowed, so a focus change
        // never crashes the view.
        try {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        } catch (Throwable ex) {
            DebugLog.log(StringDecoder.decode("", ""), ex.getMessage());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after super, so the view is already detached when it removes itself from the list.
        unregisterSelf();
    }

    /**
     * Uses reflection to read a decoded field from this view, then a list field from that object,
     * and removes this view from the list. A missing field or any other failure is logged.
     */
    public void unregisterSelf() {
        try {
            Object field = AppUtils.getFieldValue(this, StringDecoder.decode("", ""));
            if (field != null) {
                List webViewList = (List) AppUtils.getFieldValue(field, StringDecoder.decode("", ""));
                if (webViewList != null) {
                    //view释放
                    for (int i = 0; i < webViewList.size(); i++) {
                        if (webViewList.get(i) == this) {//自己注销
                            webViewList.remove(i);
                        }
                    }
                }

            }
        } catch (Throwable ex) {
            DebugLog.log(StringDecoder.decode("", ""), ex.getMessage());
        }
    }

    @Override
    public void loadUrl(String url) {
        try {
            // A null or empty URL is ignored and leaves all state unchanged.
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // The cache mode is applied before the load so that it reflects current connectivity.
            // loadError and postData are reset, so old error and POST state do not carry over.
            this.applyCacheMode();
            this.loadError = false;
            this.postData = null;
            super.loadUrl(url);
        } catch (Throwable ex) {
            DebugLog.log(StringDecoder.decode("", ""), ex.getMessage());
        }
    }

    @Override
    public void reload() {
        this.loadError = false;
        super.reload();
        // After the normal reload, a stored POST body clears history and posts to the original URL
        // again. postUrl stores the same body again.
        if (postData != null) {
            clearHistory();
            postUrl(getOriginalUrl(), postData);
        }
    }

    public final void applyCacheMode() {
        int cacheMode;
        // For example, cacheMode 0 while the network type is -1 gives LOAD_CACHE_ELSE_NETWORK,
        // while cacheMode 2 always gives LOAD_NO_CACHE.
        if (this.cacheMode == 1) {
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
        } else if (this.cacheMode == 2) {
            cacheMode = WebSettings.LOAD_NO_CACHE;
        } else {
            if (NetworkUtils.getNetworkType(this.getContext()) != -1) {
                cacheMode = WebSettings.LOAD_DEFAULT;
            } else {
                cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
            }

        }
        try {
            this.getSettings().setCacheMode(cacheMode);
        } catch (Exception e) {
            DebugLog.log(StringDecoder.decode("", ""), e.getMessage());
        }

    }

    public void setCacheMode(int cacheMode) {
        this.cacheMode = cacheMode;
    }

    public void setFragment(WebFragment fragment) {
        this.fragment = fragment;
    }

    public void setShowImage(boolean show) {
        // show is inverted because the setting blocks images. false stops network images from
        // loading.
        this.getSettings().setBlockNetworkImage(!show);
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        this.postData = postData;
        super.postUrl(url, postData);
    }

    public void setUrlLoadType(final int type) {
        // Runs on the main thread because WebView methods such as getOriginalUrl must be called
        // there. An empty URL records nothing, and a later call for the same URL overwrites its
        // type.
        AppBootstrap.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String url = getOriginalUrl();
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                urlLoadTypes.put(url, type);
            }
        });

    }

    /**
     * Returns true only when the current original URL has type 1 stored. A missing URL or missing
     * entry gives false.
     */
    public boolean isUrlMarked() {
        if (TextUtils.isEmpty(getOriginalUrl())) {
            return false;
        }
        Integer type = (Integer) urlLoadTypes.get(this.getOriginalUrl());

        if (type != null && type == 1) {
            return true;
        }
        return false;
    }

    public void setWebFragment(WebFragment webFragment) {
        this.webFragment = webFragment;
    }

    public void lockIntercept() {
        interceptLocked = true;
    }

    /**
     * A black fullscreen video host. Its top padding equals the status bar height, so the video
     * starts below the bar.
     */
    public static class FullscreenContainer extends FrameLayout {

        public FullscreenContainer(Context context) {
            super(context);
            this.setBackgroundColor(context.getResources().getColor(android.R.color.black));
            this.setPadding(0, AppUtils.getStatusBarHeight(), 0, 0);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // 全屏视频播放时不让父容器拦截触摸事件
            requestDisallowInterceptTouchEvent(true);
            return super.dispatchTouchEvent(event);
        }

    }

    @Override
    public boolean isNestedScrollingEnabled() {
        // Always reports nested scrolling as enabled, whatever setNestedScrollingEnabled was
        // given.
        return true;
    }

}
