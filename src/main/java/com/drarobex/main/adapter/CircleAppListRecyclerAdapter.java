/*
 * Shows the apps of one group chosen from a list of groups, and can switch groups through
 * `setSelectedGroup`. The group index is clamped down to the last group both in the constructor
 * and in `getItemCount`. Each bind copies the app's URL, finished flag and package name into the
 * holder, and those holder values drive the button clicks. Paused apps get a help icon that opens
 * a tips screen. Finished apps show an enter button that launches the installed package or opens
 * the install URL. Unfinished apps hide the button and make the whole row open the app's link.
 */
package com.drarobex.main.adapter;

import com.bumptech.glide.Glide;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.activity.DrarobexTipsActivity;
import com.drarobex.main.adapter.holder.CircleAppViewHolder;

import java.util.ArrayList;

import unnamed.AppBootstrap;
import unnamed.AppInfo;
import unnamed.AppUtils;
import unnamed.StringDecoder;

public class CircleAppListRecyclerAdapter extends RecyclerView.Adapter<CircleAppViewHolder> {
    public Context context;
    /**
     * Only the list at `selectedGroup` is rendered; the other groups are kept for switching.
     */
    public ArrayList<ArrayList<AppInfo>> groups;
    public int selectedGroup = 0;

    public CircleAppListRecyclerAdapter(Context context, ArrayList<ArrayList<AppInfo>> groups, int selectedGroup) {
        this.context = context;
        this.groups = groups;
        // Example: with 3 groups and a requested index of 5, the adapter uses 2, the last group.
        if (selectedGroup > groups.size() - 1){
            this.selectedGroup = groups.size() - 1;
        } else {
            this.selectedGroup = selectedGroup;
        }
    }

    @NonNull
    @Override
    public CircleAppViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new CircleAppViewHolder(LayoutInflater.from(context).inflate(R.layout.circle_app_list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CircleAppViewHolder viewHolder, int position) {
        AppInfo appInfo = groups.get(selectedGroup).get(position);
        Glide.with(AppBootstrap.getApplication()).load(appInfo.getImageUrl()).placeholder(R.drawable.circle_default)
                .into(viewHolder.appImage);

        viewHolder.appName.setText(appInfo.getName());

        viewHolder.appHit.setText(appInfo.getHit());
        viewHolder.url = appInfo.getUrl();
        viewHolder.finished = appInfo.isFinished();
        viewHolder.packageName = appInfo.getPackageName();

        // Any non-zero status counts as paused. The help icon opens the tips screen with the
        // paused title and text resources.
        if (appInfo.getStatus() != 0) {
            viewHolder.paused = true;
            viewHolder.status = appInfo.getStatus();
            viewHolder.helpIcon.setVisibility(View.VISIBLE);
            viewHolder.helpIcon.setOnClickListener(view ->{
                if (AppUtils.isFastDoubleClick()){
                    return;
                }
                openTipsActivity(R.string.app_paused, R.string.app_paused_tips);
            });
        } else {
            viewHolder.paused = false;
            // The icon is hidden rather than given a null listener, so the stale listener from a
            // recycled row cannot be reached.
            viewHolder.helpIcon.setVisibility(View.GONE);
        }

        if (viewHolder.finished){
            // A recycled row may come from an unfinished app: show the button again and drop its row click
            viewHolder.enterButton.setVisibility(View.VISIBLE);
            viewHolder.itemView.setOnClickListener(null);
            // For an installed app the hint is hidden, the label reads "enter", and the button
            // launches the package by name.
            if (AppUtils.isPackageInstalled(viewHolder.packageName)){
                viewHolder.installHint.setVisibility(View.INVISIBLE);
                viewHolder.goFront.setText(R.string.app_enter);
                viewHolder.enterButton.setStatus(-1);
                viewHolder.enterButton.setOnClickListener(view -> {
                    AppUtils.launchPackage(context, viewHolder.packageName);
                });
            } else {
                // For an app that is not installed, the button opens the install URL, and it does
                // nothing when that URL is empty.
                viewHolder.installHint.setVisibility(View.VISIBLE);
                viewHolder.itemView.setTag(viewHolder);
                viewHolder.goFront.setText(R.string.app_install);
                viewHolder.enterButton.setOnClickListener(view -> {
                    if (AppUtils.isFastDoubleClick()){
                        return;
                    }
                    if (!TextUtils.isEmpty(viewHolder.url)){
                        AppUtils.openUrl(viewHolder.url);
                    }
                });
            }
        } else {
            // For an unfinished app the button is hidden, and the row click follows the same
            // routing as the hot list. The fallback here is `openLinkNoFinishDefault` instead of
            // the web activity.
            viewHolder.enterButton.setVisibility(View.GONE);
            viewHolder.itemView.setOnClickListener(view -> {
                if (AppUtils.isFastDoubleClick()){
                    return;
                }
                if (!TextUtils.isEmpty(appInfo.getPackageName())) {
                    AppUtils.openActivityLink((Activity) context, appInfo.getUrl(), appInfo.getPackageName());
                } else {
                    if (appInfo.getUrl().contains(StringDecoder.decode("", ""))){
                        AppUtils.openUrl(appInfo.getUrl());
                    } else {
                        AppUtils.openLinkNoFinishDefault((Activity) context, appInfo.getUrl());
                    }
                }
            });
        }
    }

    /**
     * This neither clamps nor notifies. The caller must refresh the list, and `getItemCount`
     * clamps an index that is too large.
     */
    public void setSelectedGroup(int selectedGroup) {
        this.selectedGroup = selectedGroup;
    }

    @Override
    public int getItemCount() {
        // The index is clamped again here because the groups or the selection may have changed
        // since construction.
        if (selectedGroup > groups.size() - 1){
            selectedGroup = groups.size() - 1;
        }
        return groups.get(selectedGroup).size();
    }

    // 提示页显示字符串资源：标题与内容
    public void openTipsActivity(int titleRes, int contentRes){
        // Resource ids, not resolved strings, are passed as int extras.
        context.startActivity(new Intent(context, DrarobexTipsActivity.class).putExtra(DrarobexTipsActivity.EXTRA_TITLE
                , titleRes).putExtra(DrarobexTipsActivity.EXTRA_CONTENT, contentRes));
    }
}
