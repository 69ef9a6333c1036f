/*
 * Holds one row of the download list and renders a DownloadTask into it: a progress bar, an action
 * button label and a size/speed line. Progress is shown on a 0 to 100 scale. Status 4 hides the
 * bar and shows only the total size; every other status shows downloaded and total sizes, with the
 * speed added while running. taskId is public and not set here.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;

import unnamed.AppBootstrap;
import unnamed.DownloadTask;
import unnamed.StringDecoder;
import unnamed.AppUtils;

public class DownloadViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView fileName, actionButton, fileSpeed;
    public ProgressBar progressBar;
    public String taskId;

    public DownloadViewHolder(View view) {
        super(view);

        icon = view.findViewById(R.id.download_icon);
        fileName = view.findViewById(R.id.download_file_name);
        fileSpeed = view.findViewById(R.id.download_file_speed);
        progressBar = view.findViewById(R.id.download_file_progress);
        actionButton = view.findViewById(R.id.download_file_button);
    }

    public void bindTask(DownloadTask task) {

        // The progress fraction is scaled to 0–100 and truncated, so 0.457 becomes 45.
        progressBar.setProgress(((int) (task.getProgress() * 100)));
        // Collects an optional paused prefix and then the size text. It is only used when the
        // status is not 4.
        StringBuilder builder = new StringBuilder();

        // status 4 means the download has finished
        if (task.status != 4) {
            // Brings back a bar that an earlier bind with status 4 hid, since a recycled holder
            // keeps its old visibility.
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        switch (task.status) {
            // Statuses -1 and 2 are both shown as paused, with a "continue" button and a paused
            // prefix followed by a space.
            case -1:
                actionButton.setText(R.string.app_continue);
                builder.append(AppBootstrap.getString(R.string.app_paused));
                builder.append(" ");
                break;

            // A waiting task gets no prefix in the size line.
            case 3:
                actionButton.setText(R.string.app_wait);
                break;

            case 4:
                actionButton.setText(R.string.app_open);
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                break;

            case 2:
                actionButton.setText(R.string.app_continue);
                builder.append(AppBootstrap.getString(R.string.app_paused));
                builder.append(" ");
                break;

            case 1:
                actionButton.setText(R.string.app_pause);
                break;

            // Unknown statuses, including 0, fall back to the download label.
            default:
                actionButton.setText(R.string.app_download);
                break;
        }

        // For example, a paused task yields the paused text, a space, the downloaded size, the
        // separator, the total size and a trailing space.
        if (task.status != 4) {
            builder.append(AppUtils.formatFileSize(task.downloadedBytes));
            builder.append(StringDecoder.decode("", ""));
            builder.append(AppUtils.formatFileSize(task.totalSize));
            builder.append(" ");

            // The speed is appended only while running (status 1).
            if (task.status == 1) {
                builder.append(AppUtils.formatFileSizeShort(task.speed));
            }

            fileSpeed.setText(builder.toString());
        } else {
            // A finished task shows only its total size.
            fileSpeed.setText(AppUtils.formatFileSize(task.totalSize));

        }
    }
}
