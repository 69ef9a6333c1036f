/*
 * Receives the lottery-info response requested by DrarobexLotteryActivity.refreshInfo. It saves
 * the coin value through UserManager and stores the two counters on the activity, then posts the
 * label updates to the main thread. On failure it shows the server message as a toast.
 */
package com.drarobex.main.activity;

import android.widget.Toast;

import org.json.JSONObject;

import unnamed.StringDecoder;
import unnamed.ResultCallback;
import unnamed.AppBootstrap;
import unnamed.UserManager;

//获取成功之后的回调
public class CountInfoCallback implements ResultCallback {
    //惊喜金Activity
    public final DrarobexLotteryActivity activity;

    public CountInfoCallback(DrarobexLotteryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject data) {
        // Every field is read with optInt, so a missing key yields 0. The coins are saved before
        // the post, so the getAvailableCount call inside the posted block runs after the save.
        UserManager.getInstance().saveCoins(data.optInt(StringDecoder.decode("", ""), 0));
        activity.peopleCount = data.optInt(StringDecoder.decode("", ""), 0);
        activity.timeCount = data.optInt(StringDecoder.decode("", ""), 0);
        AppBootstrap.runOnMainThread(() -> {
            activity.countText.setText(String.valueOf(UserManager.getInstance().getAvailableCount()));
            activity.peopleText.setText(String.valueOf(activity.peopleCount));
            activity.timeText.setText(String.valueOf(activity.timeCount));
        });
    }

    @Override
    public void onFailure(int code, String message) {        //获取失败时提示错误信息
        AppBootstrap.runOnMainThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }
}
