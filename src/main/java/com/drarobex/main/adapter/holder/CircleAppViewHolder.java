/*
 * Holds the views of one app list row and draws a download task's state onto the enter button and
 * the two overlay labels, goFront and goBackground. bindDownloadState picks the install look for a
 * null task. Otherwise it sets the button's progress and then chooses the label text from the
 * task's status. The public fields paused, status, finished, packageName and url are not read or
 * written by this class.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.View.UIDownloadView;

import unnamed.DownloadTask;
import unnamed.StringDecoder;

public class CircleAppViewHolder extends RecyclerView.ViewHolder {
    /**
     * These per-row values start as false, 0, false, null and null, and only callers change them.
     */
    public boolean paused = false;
    public ImageView appImage, helpIcon;
    public TextView appName, appHit, goBackground, goFront;
    public UIDownloadView enterButton;
    public View installHint;
    public int status = 0;
    public boolean finished = false;
    public String packageName;
    public String url;

    public CircleAppViewHolder(View itemView) {
        super(itemView);
        appImage = itemView.findViewById(R.id.circle_app_list_img);
        appName = itemView.findViewById(R.id.circle_app_list_name);
        appHit = itemView.findViewById(R.id.circle_app_list_hit);
        enterButton = itemView.findViewById(R.id.circle_app_enter_button);
        goBackground = itemView.findViewById(R.id.circle_app_go_background);
        goFront = itemView.findViewById(R.id.circle_app_go_front);
        helpIcon = itemView.findViewById(R.id.circle_app_help);
        installHint = itemView.findViewById(R.id.circle_app_install_hint);
    }


    /**
     * Call again whenever the task changes. A null task returns early with the install look, so no
     * progress is drawn. Otherwise the button status is first set to 1, and the default case of
     * the switch may set it back to -1.
     */
    public void bindDownloadState(DownloadTask task) {
        if (task == null) {
            goBackground.setVisibility(View.INVISIBLE);
            goFront.setText(R.string.app_install);
            enterButton.setStatus(-1);
            return;
        } else {
            double progress = task.getProgress();
            enterButton.setStatus(1);
            // Progress such as 0.99995 counts as complete, so it is snapped to exactly 1.0 and the
            // overlay label is hidden. The double progress is compared against the float literal
            // after widening.
            if (progress > .9999f) {
                // Visibility is only changed when it differs, which avoids redundant calls on
                // every rebind.
                if (goBackground.getVisibility() == View.VISIBLE) {
                    goBackground.setVisibility(View.INVISIBLE);
                }
                enterButton.setProgress(1.0);
            } else {
                // Below the threshold, for example at 0.42, the overlay label is made visible and
                // 0.42 is passed to the button unchanged.
                if (goBackground.getVisibility() != View.VISIBLE) {
                    goBackground.setVisibility(View.VISIBLE);
                }
                enterButton.setProgress(progress);

            }
            // -1 and 2: paused, 1: running, 3: waiting
            switch (task.status) {
                case -1:
                case 2:
                    goFront.setText(R.string.app_paused);
                    goBackground.setText(R.string.app_paused);
                    break;
                case 1:
                    // Running tasks show a formatted percentage, progress × 100, followed by a
                    // suffix. Progress 0.05 (value 5.0) takes the first branch and 0.25 (value
                    // 25.0) takes the second. Both labels get the same text so they stay in sync.
                    if (task.getProgress() < .1) {
                        goFront.setText(String.format(StringDecoder.decode("", ""), (task.getProgress() * 100)) + StringDecoder.decode("", ""));
                        goBackground.setText(String.format(StringDecoder.decode("", ""), (task.getProgress() * 100)) + StringDecoder.decode("", ""));
                    } else {
                        goFront.setText(String.format(StringDecoder.decode("", ""), (task.getProgress() * 100)) + StringDecoder.decode("", ""));
                        goBackground.setText(String.format(StringDecoder.decode("", ""), (task.getProgress() * 100)) + StringDecoder.decode("", ""));
                    }
                    break;
                case 3:
                    goFront.setText(R.string.app_wait);
                    goBackground.setText(R.string.app_wait);
                    break;
                // Any other status, for example 0 or 4, falls back to the install look. The button
                // status is reset to -1, although the progress set above is left in place.
                default:
                    enterButton.setStatus(-1);
                    goBackground.setVisibility(View.INVISIBLE);
                    goFront.setText(R.string.app_install);
                    goBackground.setText(R.string.app_install);
                    break;
            }
        }
    }
}
