/*
 * Lists the download tasks held by the `DownloadManager` singleton, keyed by task key. Keys are
 * copied once at construction, and each bind and each click looks the task up by key again. The
 * action button checks whether the downloaded file exists. If it does and the name ends with a
 * decoded suffix, the button parses it as an archive. It then launches a matching activity, opens
 * the file, or offers to delete the file when parsing fails. If the file is absent, the button
 * pauses a running task or starts the download, opening the result on success.
 */
package com.drarobex.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.adapter.holder.DownloadViewHolder;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppBootstrap;
import unnamed.AppUtils;
import unnamed.DialogFactory;
import unnamed.DownloadListener;
import unnamed.DownloadManager;
import unnamed.DownloadTask;
import unnamed.FileUtils;
import unnamed.StringDecoder;
import unnamed.ConfirmDialog;

public class DownloadRecyclerAdapter extends RecyclerView.Adapter<DownloadViewHolder>{
    public Context context;
    public List<String> taskKeys;

    public DownloadRecyclerAdapter(Context context){
        this.context = context;
        // A snapshot: tasks added to the manager later do not appear unless a new adapter is made.
        // Row order follows the manager's key set iteration order.
        taskKeys = new ArrayList<>(DownloadManager.getInstance().getTasks().keySet());
    }

    @NonNull
    @Override
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new DownloadViewHolder(LayoutInflater.from(context).inflate(R.layout.download_task_item_layout, viewGroup,false));
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadViewHolder viewHolder, int position) {
        String taskKey = taskKeys.get(position);
        DownloadTask task = DownloadManager.getInstance().getTask(taskKey);
        viewHolder.fileName.setText(task.fileName);
        // The holder binds to the task object itself, presumably to follow its progress; `taskId`
        // is kept alongside.
        viewHolder.bindTask(task);
        viewHolder.taskId = task.taskId;
        viewHolder.itemView.setTag(viewHolder);
        viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The task is fetched again at click time, so the click acts on the manager's
                // current task for this key rather than the one seen at bind.
                DownloadTask task = DownloadManager.getInstance().getTask(taskKey);
                if (FileUtils.exists(task.filePath)) {
                    // An existing file whose name lacks the suffix makes the click do nothing.
                    if (task.fileName.endsWith(StringDecoder.decode("", ""))){
                        // A null result means the file could not be read as a package archive,
                        // which leads to the corrupt-file dialog.
                        PackageInfo info = AppUtils.getArchiveInfo(AppBootstrap.getApplication(), task.filePath);
                        if (info != null){
                            // When an activity is found for the archive's package, that activity
                            // is launched. Otherwise the file itself is opened.
                            ResolveInfo resolveInfo = AppUtils.findActivityForPackage(info.applicationInfo.packageName);
                            if (resolveInfo != null) {
                                Intent intent = new Intent();
                                ActivityInfo activityInfo = resolveInfo.activityInfo;
                                intent.setClassName(activityInfo.packageName, activityInfo.name);
                                // `NEW_TASK` is required because the activity is started from the
                                // Application context, not an Activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                AppBootstrap.getApplication().startActivity(intent);
                            } else {
                                AppUtils.openFile(AppBootstrap.getApplication(), task.filePath);
                            }
                        } else {
                            ConfirmDialog dialog = DialogFactory.createDialog(context);
                            dialog.setTitle(R.string.file_corrupted);
                            dialog.setConfirmText(AppBootstrap.getString(R.string.app_make_sure));
                            dialog.setContentText(R.string.file_corrupted_tips);
                            dialog.setOnPositiveButtonClickListener(v -> {
                                dialog.dismiss();
                                // The file is deleted only after the user confirms; this row is
                                // not rebound here.
                                FileUtils.delete(task.filePath);
                            });
                            dialog.show();
                        }
                    }
                } else {
                    // Status 1 is treated as running and is paused. Every other status starts the
                    // download through the manager.
                    if (task.status == 1) {
                        task.pause();
                    } else {
                        DownloadManager.getInstance().download(taskKey, false, new DownloadListener() {
                            @Override
                            public void onSuccess(String taskId) {
                                // The success callback treats `taskId` as a file path and opens it
                                // only when it ends with the same suffix.
                                if (taskId.endsWith(StringDecoder.decode("", ""))) {
                                    AppUtils.openFile(AppBootstrap.getApplication(), taskId);
                                }
                            }

                            @Override
                            public void onFailure(String taskId) {

                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return taskKeys.size();
    }
}
