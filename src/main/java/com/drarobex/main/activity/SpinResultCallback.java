/*
 * Handles the draw response. It stores the coins, the counts and the prize index, then, on the
 * main thread, replaces the endless spin with a decelerating one that stops at the won slot.
 * SpinEndListener is attached to that final spin. On failure it stops the spin and shows the
 * server message.
 */
package com.drarobex.main.activity;

import android.animation.ObjectAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import org.json.JSONObject;

import unnamed.StringDecoder;
import unnamed.ResultCallback;
import unnamed.AppBootstrap;
import unnamed.UserManager;

//抽奖回调
public class SpinResultCallback implements ResultCallback {
    //抽奖Activity
    public final DrarobexLotteryActivity activity;

    public SpinResultCallback(DrarobexLotteryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject data) {
        // 1. 更新 coins
        UserManager.getInstance().setCoins(data.optInt(StringDecoder.decode("", ""), 0));
        activity.peopleCount = data.optInt(StringDecoder.decode("", ""), 0);
        activity.timeCount = data.optInt(StringDecoder.decode("", ""), 0);
        // 2. 读取奖项序号
        activity.prizeIndex = data.optInt(StringDecoder.decode("", ""));
        AppBootstrap.runOnMainThread(() -> {
            activity.countText.setText(String.valueOf(UserManager.getInstance().getAvailableCount()));
            // 3. 根据奖项序号换算转动角度
            float degree = (7 - activity.prizeIndex) * 60 + 3 * 360 - activity.countText.getRotation();
            // The endless spin is cancelled first, so only one animator drives rotateView when the
            // new spin starts from 0.
            activity.rotateAnimator.cancel();
            activity.rotateAnimator = ObjectAnimator.ofFloat(activity.rotateView, StringDecoder.decode("", ""), 0f, degree);
            // The duration is 1000 ms per 360 degrees, so 1380 degrees runs for 3833 ms.
            activity.rotateAnimator.setDuration((long) (1000 * degree / 360));
            activity.rotateAnimator.setInterpolator(new DecelerateInterpolator());
            activity.rotateAnimator.addListener(new SpinEndListener(this));
            activity.rotateAnimator.start();
        });
    }

    @Override
    public void onFailure(int code, String message) {
        AppBootstrap.runOnMainThread(() -> {
            // The cancel has no null check, so it relies on the tap or the continue button having
            // created rotateAnimator before requestDraw was called.
            activity.rotateAnimator.cancel();
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        });
    }
}
