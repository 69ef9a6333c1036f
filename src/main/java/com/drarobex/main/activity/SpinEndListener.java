/*
 * Runs when the decelerating spin from SpinResultCallback ends. It shows the counts stored on the
 * activity, reruns updateCountdown, turns prizeIndex into a dialog title and text, and opens
 * showResultDialog.
 */
package com.drarobex.main.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.abjlvcha.main.R;

//抽奖动画结束回调
public class SpinEndListener extends AnimatorListenerAdapter {
    //抽奖回调
    public final SpinResultCallback callback;

    public SpinEndListener(SpinResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // The labels are set here rather than in SpinResultCallback, so the new numbers appear
        // only once the wheel stops.
        callback.activity.peopleText.setText(String.valueOf(callback.activity.peopleCount));//显示文本
        callback.activity.timeText.setText(String.valueOf(callback.activity.timeCount));
        callback.activity.updateCountdown();
        int prizeRes;
        // The winning title is the default, and only index 6 switches it to the nothing title.
        int resTitle = R.string.lottery_get_award_title;
        switch (callback.activity.prizeIndex) {
            case 1:
                prizeRes = R.string.lottery_1;
                break;
            case 2:
                prizeRes = R.string.lottery_2;
                break;
            case 3:
                prizeRes = R.string.lottery_3;
                break;
            case 4:
                prizeRes = R.string.lottery_4;
                break;
            case 5:
                prizeRes = R.string.lottery_5;
                break;
            case 6:
                prizeRes = R.string.lottery_6;
                resTitle = R.string.lottery_nothing;
                break;
            default:
                prizeRes = 0;
                break;
        }
        // Index 6 keeps the nothing text. Indexes 1 to 5 put the prize name into the award content
        // format; for example, 3 inserts lottery_3.
        String contentText = callback.activity.getString(R.string.lottery_nothing_content);
        if (callback.activity.prizeIndex != 6) {
            contentText = String.format(callback.activity.getString(R.string.lottery_get_award_content), callback.activity.getString(prizeRes));
        }
        callback.activity.showResultDialog(resTitle, contentText);
    }
}
