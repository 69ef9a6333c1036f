/*
 * Turns a promotion-income response into fields on the activity that sent the request, then posts
 * refreshViews to the main thread because it touches views. Summary amounts, serverTime and
 * hasMore are taken from every response. The income breakdown, payMethods and balance are taken
 * only on fresh loads. A fresh load empties the detail list and a paging load appends to it.
 * Missing keys become 0, false or empty values, as org.json's opt methods return for absent keys.
 */
package com.drarobex.main.activity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppBootstrap;
import unnamed.PromotionInfo;
import unnamed.ResultCallback;
import unnamed.StringDecoder;

public class PromotionResponseCallback implements ResultCallback {
    /**
     * Supplies both the target activity and the fresh flag, which decides between replacing and
     * appending.
     */
    private final RequestCallback callback;

    public PromotionResponseCallback(RequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(int state, String message) {
        // The request counts as finished but failed, so refreshViews shows the retry prompt or the
        // adapter's error state, and scroll paging stays off.
        callback.activity.loading = false;
        callback.activity.loadFailed = true;
        AppBootstrap.runOnMainThread(() -> callback.activity.refreshViews(callback.fresh));
    }

    @Override
    public void onSuccess(JSONObject response) {
        callback.activity.currentIncome = response.optInt(StringDecoder.decode("", ""));
        callback.activity.registerNum = response.optInt(StringDecoder.decode("", ""));
        callback.activity.totalMoney = response.optInt(StringDecoder.decode("", ""));
        callback.activity.proxyMoney = response.optInt(StringDecoder.decode("", ""));
        // Overwriting the threshold here also changes whether refreshViews enables the withdraw
        // button.
        callback.activity.withdrawThreshold = response.optInt(StringDecoder.decode("", ""));
        if (callback.fresh) {
            callback.activity.incomeMoney = response.optInt(StringDecoder.decode("", ""));
            callback.activity.proxyIncome = response.optInt(StringDecoder.decode("", ""));
            callback.activity.directIncome = response.optInt(StringDecoder.decode("", ""));
            callback.activity.rewardsIncome = response.optInt(StringDecoder.decode("", ""));
            callback.activity.payMethods = response.optInt(StringDecoder.decode("", ""));
            callback.activity.balance = response.optDouble(StringDecoder.decode("", ""));
        }
        // This becomes the end time for the next paging request.
        callback.activity.serverTime = response.optLong(StringDecoder.decode("", ""));
        callback.activity.hasMore = response.optBoolean(StringDecoder.decode("", ""));
        if (callback.fresh) {
            // Reuses the existing list when there is one, so the same reference the adapter holds
            // is emptied in place.
            if (null != callback.activity.detailList) {
                callback.activity.detailList.clear();
            } else callback.activity.detailList = new ArrayList();
        }
        JSONArray array = response.optJSONArray(StringDecoder.decode("", ""));
        if (null != array && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                // Creates the list for a paging response that arrives before any fresh one has set
                // it up.
                if (null == callback.activity.detailList) callback.activity.detailList = new ArrayList();
                JSONObject object = array.optJSONObject(i);
                PromotionInfo item = new PromotionInfo();
                item.id = object.optInt(StringDecoder.decode("", ""));
                item.period = object.optString(StringDecoder.decode("", ""));
                item.count = object.optInt(StringDecoder.decode("", ""));
                item.amount = object.optInt(StringDecoder.decode("", ""));
                item.type = object.optInt(StringDecoder.decode("", ""));
                item.first = object.optBoolean(StringDecoder.decode("", ""));
                item.level = object.optInt(StringDecoder.decode("", ""));
                item.income = object.optInt(StringDecoder.decode("", ""));
                item.time = object.optLong(StringDecoder.decode("", ""));
                callback.activity.detailList.add(item);
            }
        }
        // loading is cleared before the refresh is posted, so the scroll listener may start the
        // next page once the views update.
        callback.activity.loading = false;
        AppBootstrap.runOnMainThread(() -> callback.activity.refreshViews(callback.fresh));
    }
}
