/*
 * Shows a ranked list of apps with a rank badge, an icon, a name and a hit count. Tapping a row
 * routes by the app's data: to an app link when a package name is present, to an external URL
 * opener when the URL contains a decoded marker, and otherwise to `DrarobexWebActivity` in this
 * app.
 */
package com.drarobex.main.adapter;

import com.bumptech.glide.Glide;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.DrarobexWebActivity;
import com.drarobex.main.adapter.holder.CircleAppHotViewHolder;

import java.util.ArrayList;

import unnamed.AppBootstrap;
import unnamed.AppInfo;
import unnamed.AppUtils;
import unnamed.StringDecoder;

public class CircleAppHotListRecyclerAdapter extends RecyclerView.Adapter<CircleAppHotViewHolder> {
    public Context context;
    /**
     * Order matters: list index is the rank, so position 0 is shown as first place.
     */
    public ArrayList<AppInfo> items;

    public CircleAppHotListRecyclerAdapter(Context context, ArrayList<AppInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(@NonNull CircleAppHotViewHolder viewHolder, int position) {
        AppInfo appInfo = items.get(position);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.itemNum.getLayoutParams();
        // Ranks 1–3 use medal drawables with an 8dp margin and no text. From position 3 on, the
        // number is shown, so position 3 shows "4" with a 13dp margin.
        if (position < 3) {
            switch (position) {
                case 0:
                    viewHolder.itemNum.setBackgroundResource(R.drawable.circle_first);
                    break;
                case 1:
                    viewHolder.itemNum.setBackgroundResource(R.drawable.circle_second);
                    break;
                case 2:
                    viewHolder.itemNum.setBackgroundResource(R.drawable.circle_third);
                    break;
            }
            params.leftMargin = AppUtils.dpToPxForApp(8);
            viewHolder.itemNum.setLayoutParams(params);
            // Clearing the text keeps a recycled holder that showed a number from leaving it over
            // a medal.
            viewHolder.itemNum.setText(null);
        } else {
            viewHolder.itemNum.setBackground(null);
            viewHolder.itemNum.setText(String.valueOf(position + 1));
            params.leftMargin = AppUtils.dpToPxForApp(13);
            viewHolder.itemNum.setLayoutParams(params);
        }

        // Glide is given the application, so loads are not tied to the hosting activity's
        // lifecycle; the placeholder shows until the image arrives.
        Glide.with(AppBootstrap.getApplication()).load(appInfo.getImageUrl()).placeholder(R.drawable.circle_default)
                .into(viewHolder.image);

        viewHolder.name.setText(appInfo.getName());

        viewHolder.hit.setText(appInfo.getHit());
        viewHolder.itemView.setOnClickListener(view -> {
            // Quick repeated taps are dropped so one tap cannot start two navigations.
            if (AppUtils.isFastDoubleClick()){
                return;
            }
            // A package name takes precedence over the URL checks. The cast requires the adapter
            // to have been built with an Activity context.
            if (!TextUtils.isEmpty(appInfo.getPackageName())) {
                AppUtils.openActivityLink((Activity) context, appInfo.getUrl(), appInfo.getPackageName());
            } else {
                if (appInfo.getUrl().contains(StringDecoder.decode("", ""))){
                    AppUtils.openUrl(appInfo.getUrl());
                } else {
                    Intent intent = new Intent(context, DrarobexWebActivity.class);
                    // The web activity receives the URL under a decoded extra key.
                    intent.putExtra(StringDecoder.decode("", ""), appInfo.getUrl());
                    context.startActivity(intent);
                }
            }
        });
    }

    @NonNull
    @Override
    public CircleAppHotViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new CircleAppHotViewHolder(LayoutInflater.from(context).inflate(R.layout.circle_app_hot_list_item, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
