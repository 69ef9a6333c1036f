/*
 * Turns one withdrawal history response into state on the holder's activity, then redraws the list
 * on the main thread. On success it stores the cursor and the more-pages flag, clears the list on
 * a refresh, appends one WithdrawInfo per array entry and clears loading. On failure it clears
 * loading, marks the load as failed, shows the message and redraws.
 */
package com.drarobex.main.activity;

import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppBootstrap;
import unnamed.ResultCallback;
import unnamed.StringDecoder;
import unnamed.WithdrawInfo;

public class WithdrawHistoryCallback implements ResultCallback {
    public final LoadCallback loader;

    public WithdrawHistoryCallback(LoadCallback loadCallback) {
        loader = loadCallback;
    }

    @Override
    public void onSuccess(JSONObject object) {
        // optLong and optBoolean return 0 and false for missing keys, so a response without them
        // stops further paging.
        loader.activity.nextCursor = object.optLong(StringDecoder.decode("",""));
        loader.activity.hasMore = object.optBoolean(StringDecoder.decode("",""));
        // A refresh replaces the list; a page load appends to it.
        if (loader.refresh && loader.activity.withdrawList != null) {
            loader.activity.withdrawList.clear();
        }
        JSONArray array = object.optJSONArray(StringDecoder.decode("",""));
        // A missing or empty array adds nothing, but the flags are still updated and the list is
        // still redrawn.
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i ++) {
                JSONObject obj = array.optJSONObject(i);
                WithdrawInfo info = new WithdrawInfo();
                info.orderId = obj.optString(StringDecoder.decode("",""));
                info.type = obj.optInt(StringDecoder.decode("",""));
                info.address = obj.optString(StringDecoder.decode("",""));
                // Coin amount, coin type, rate and unit are read only for type 1; other types keep
                // the WithdrawInfo defaults.
                if (info.type == 1) {
                    info.coinAmount = obj.optDouble( StringDecoder.decode("",""));
                    info.coinType = obj.optInt( StringDecoder.decode("",""));
                    info.rate = obj.optDouble( StringDecoder.decode("",""));
                    info.unit = obj.optString( StringDecoder.decode("",""));
                }
                info.status = obj.optInt( StringDecoder.decode("",""));
                info.time = obj.optLong(StringDecoder.decode("",""));
                // The amount is read as an int; the detail screen divides it by 100.
                info.amount = obj.optInt(StringDecoder.decode("",""));
                loader.activity.withdrawList.add(info);
            }
        }
        // loading is cleared before the redraw is posted, so the scroll listener can ask for the
        // next page afterwards.
        loader.activity.loading = false;
        AppBootstrap.runOnMainThread(()->loader.activity.updateList(loader.refresh));
    }

    @Override
    public void onFailure(int code, String msg) {
        loader.activity.loading = false;
        loader.activity.loadFailed = true;
        // The toast and updateList run on the main thread; with loadFailed set, updateList shows
        // the retry text or the adapter's error state.
        AppBootstrap.runOnMainThread(()->{
            Toast.makeText(loader.activity, msg, Toast.LENGTH_SHORT).show();
            loader.activity.updateList(loader.refresh);
        });
    }
}
