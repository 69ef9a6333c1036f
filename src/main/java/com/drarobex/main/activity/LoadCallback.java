/*
 * Routes HTTP events for a withdraw-history request. Event 5 dismisses the dialog on the main
 * thread and hands the response text to AppUtils.parseResult with a WithdrawHistoryCallback that
 * wraps this listener. Event 0 marks the activity's load as failed. The refresh flag travels with
 * the listener, so the failure redraw uses the same mode as the request; other event codes are
 * ignored.
 */
package com.drarobex.main.activity;

import unnamed.AbstractHttpRequest;
import unnamed.AppBootstrap;
import unnamed.AppUtils;
import unnamed.HttpEventListener;
import unnamed.ProgressDialog;

/**
 * 提现记录请求的回调：成功时交给 WithdrawHistoryCallback 解析，失败时标记加载失败并刷新列表。
 */
public class LoadCallback implements HttpEventListener {
    public final DrarobexWithdrawHistoryActivity activity;
    public final boolean refresh;

    public LoadCallback(DrarobexWithdrawHistoryActivity activity, boolean refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    @Override
    public void onEvent(AbstractHttpRequest request, int event, Object data) {
        switch (event) {
            case 5:
                AppBootstrap.runOnMainThread(ProgressDialog::dismissDialog);
                AppUtils.parseResult((String) data, new WithdrawHistoryCallback(this));
                break;
            case 0:
                // The flags are written before the UI work is posted, so updateList sees
                // loadFailed true and loading false when it runs.
                activity.loadFailed = true;
                activity.loading = false;
                AppBootstrap.runOnMainThread(() -> {
                    ProgressDialog.dismissDialog();
                    activity.updateList(refresh);
                });
                break;
            default:
                break;
        }
    }
}
