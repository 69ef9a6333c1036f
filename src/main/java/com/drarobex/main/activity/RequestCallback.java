/*
 * Routes HTTP events for a promotion-earnings request. Event 5 dismisses the dialog on the main
 * thread and passes the response string to AppUtils.parseResult with a PromotionResponseCallback
 * that wraps this listener. Event 0 flags the activity's load as failed, and other codes are
 * ignored. fresh is kept so the failure redraw uses the same refresh mode as the request.
 */
package com.drarobex.main.activity;

import unnamed.AbstractHttpRequest;
import unnamed.AppBootstrap;
import unnamed.AppUtils;
import unnamed.HttpEventListener;
import unnamed.ProgressDialog;

/**
 * 推广收益请求的回调：成功时交给 PromotionResponseCallback 解析，失败时标记加载失败并刷新页面。
 */
public class RequestCallback implements HttpEventListener {
    public final DrarobexPromotionManagerActivity activity;
    public final boolean fresh;

    public RequestCallback(DrarobexPromotionManagerActivity activity, boolean fresh) {
        this.activity = activity;
        this.fresh = fresh;
    }

    @Override
    public void onEvent(AbstractHttpRequest request, int event, Object data) {
        switch (event) {
            case 5:
                AppBootstrap.runOnMainThread(ProgressDialog::dismissDialog);
                AppUtils.parseResult((String) data, new PromotionResponseCallback(this));
                break;
            case 0:
                // The flags are set before posting, so refreshViews reads loadFailed true and
                // loading false when it runs.
                activity.loadFailed = true;
                activity.loading = false;
                AppBootstrap.runOnMainThread(() -> {
                    ProgressDialog.dismissDialog();
                    activity.refreshViews(fresh);
                });
                break;
            default:
                break;
        }
    }
}
