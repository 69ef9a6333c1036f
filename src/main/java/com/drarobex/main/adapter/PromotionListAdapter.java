/*
 * Shows a paged list of income records with an optional trailing footer row. Records use view type
 * 1 and the footer uses type 2. `getItemCount` adds the footer while loading, after an error, or
 * once there are no more pages. Each record's icon, title and description come from its type.
 * Amounts stored in hundredths are shown in whole units, and times are formatted with a decoded
 * pattern. The setters only change state, so the caller must notify the adapter after calling
 * them.
 */
package com.drarobex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.adapter.holder.PromotionItemFooterHolder;
import com.drarobex.main.adapter.holder.PromotionItemHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import unnamed.ApiUrls;
import unnamed.AppUtils;
import unnamed.PromotionInfo;
import unnamed.StringDecoder;

public class PromotionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;

    /**
     * The adapter keeps its own list: the constructor and `setItems` copy into it, so later
     * changes to the caller's list are not seen.
     */
    public ArrayList<PromotionInfo> items = new ArrayList<>();
    public boolean hasMore;

    public boolean loadError = false;
    public boolean loading = false;
    public View.OnClickListener retryListener;

    public SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode("", ""));

    public PromotionListAdapter(Context context, ArrayList<PromotionInfo> items, boolean hasMore, View.OnClickListener retryListener){
        this.context = context;
        this.items.addAll(items);
        this.hasMore = hasMore;
        this.retryListener = retryListener;
    }

    /**
     * Maps a period code to its income label. Any unmatched value, including null, falls back to
     * the month label, because `equals` on a literal returns false for null.
     */
    public final String getPeriodLabel(String period){
        int id;
        if (StringDecoder.decode("", "").equals(period)){
            id = R.string.week_income;
        } else if (StringDecoder.decode("", "").equals(period)){
            id = R.string.month_income;
        } else if (StringDecoder.decode("", "").equals(period)){
            id = R.string.quarter_income;
        } else if (StringDecoder.decode("", "").equals(period)){
            id = R.string.year_income;
        } else {
            id = R.string.month_income;
        }
        return context.getString(id);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Any type other than 1 builds the footer; `getItemViewType` only returns 1 or 2.
        if (viewType == 1) {
            return new PromotionItemHolder(LayoutInflater.from(context).inflate(R.layout.promotion_detail_item_layout, viewGroup, false));
        } else {
            return new PromotionItemFooterHolder(LayoutInflater.from(context).inflate(R.layout.promotion_detail_item_footer_layout, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof PromotionItemHolder) {
            PromotionItemHolder holder = (PromotionItemHolder) viewHolder;
            PromotionInfo item = items.get(position);

            // Types other than 1–3 set neither the icon nor the title here.
            switch (item.type){
                case 1:
                    holder.icon.setImageResource(R.drawable.invite_income_icon);
                    holder.title.setText(R.string.diret_income);
                    break;
                case 2:
                    holder.icon.setImageResource(R.drawable.invite_income_icon2);
                    holder.title.setText(R.string.proxy_income);
                    break;
                case 3:
                    holder.icon.setImageResource(R.drawable.reward_income_icom);
                    holder.title.setText(R.string.reward_income);
                    break;
            }
            String content = null;
            // This is a default text; types 1 and 2 replace it below with a composed sentence.
            switch (item.type){
                case 1:
                    content = context.getString(R.string.month_reward);
                    break;
                case 2:
                    content = context.getString(R.string.quarter_reward);
                    break;
                case 3:
                    content = context.getString(R.string.year_reward);
                    break;
                default:
                    content = context.getString(R.string.incentive_rewards);
                    break;
            }
            // `amount` is divided as an integer: 9950 shows as 99 and drops the remainder. Level 2
            // selects the super VIP label, and any other level selects general VIP.
            if (item.type == 1 || item.type == 2){
                content = (item.first ? context.getString(R.string.promotion_first) : "") + context.getString(R.string.charge_activity_charge) +
                        getPeriodLabel(item.period) + context.getString(item.level == 2 ? R.string.super_vip : R.string.general_vip) + (item.amount / 100) +
                        context.getString(R.string.rmb_unit) + StringDecoder.decode("", "") + context.getString(R.string.income_text) +
                        item.count + StringDecoder.decode("", "");
                holder.itemView.setOnClickListener(v -> {
                    // The detail link is the base URL plus a decoded path plus the record's id.
                    AppUtils.openLinkNoFinishDefault((Activity) context, ApiUrls.getBaseUrl() + StringDecoder.decode("", "") + item.id);
                });
            } else {
                // The listener is cleared so a recycled holder from a type 1 or 2 row does not
                // keep that row's link.
                holder.itemView.setOnClickListener(null);
            }

            holder.detail.setText(content);

            // Income is divided as a double, so 12345 becomes 123.45 before being formatted with
            // the decoded pattern.
            holder.income.setText(StringDecoder.decode("", "") + String.format(StringDecoder.decode("", ""), item.income / 100.));
            holder.time.setText(dateFormat.format(item.time));
        } else if (viewHolder instanceof PromotionItemFooterHolder){
            PromotionItemFooterHolder holder = (PromotionItemFooterHolder) viewHolder;
            // An error takes precedence over loading. Only in the error state does the footer get
            // the retry listener.
            if (loadError) {
                holder.loadingView.setText(R.string.load_error);
                if (items != null) {
                    holder.loadingView.setOnClickListener(retryListener);
                }
            } else {
                holder.loadingView.setOnClickListener(null);
                if (loading) {
                    holder.loadingView.setText(R.string.string_loading);
                } else {
                    holder.loadingView.setText(R.string.app_no_more);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 10 items, positions 0–9 are records and position 10 is the footer.
        return position < items.size() ? 1 : 2;
    }


    @Override
    public int getItemCount() {
        // Example: with 10 items, `hasMore` true, not loading and no error, there are 10 rows and
        // no footer. Setting loading makes it 11.
        return !hasMore || loading || loadError ? items.size() + 1 : items.size();
    }

    /**
     * The contents are replaced in place without notifying, so the caller must refresh the view.
     */
    public void setItems(ArrayList<PromotionInfo> infos){
        items.clear();
        items.addAll(infos);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setLoadError(boolean loadError) {
        this.loadError = loadError;
    }
}
