/*
 * Shows withdrawal records plus an optional footer row that reports loading, a load error with
 * retry, or the end of the list. The owner updates the records with setItems and the state through
 * showLoading, showLoadError and the public hasMore. None of these refresh the view, so the owner
 * must call a notify method afterwards. getItemCount and getItemViewType together decide whether
 * the footer exists and that it sits last.
 */
package com.drarobex.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.activity.DrarobexWithdrawDetailActivity;
import com.drarobex.main.adapter.holder.PromotionItemFooterHolder;
import com.drarobex.main.adapter.holder.WithdrawItemHolder;

import java.text.DateFormat;
import java.util.ArrayList;

import unnamed.StringDecoder;
import unnamed.WithdrawInfo;

/**
 * 提现记录列表（与 PromotionListAdapter 同样的分页底栏）：行点开提现详情。
 */
public class WithdrawListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public ArrayList<WithdrawInfo> items = new ArrayList<>();
    public boolean hasMore;
    public boolean loading = false;
    public boolean loadError = false;
    public View.OnClickListener retryListener;
    public DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    public WithdrawListAdapter(Context context, ArrayList<WithdrawInfo> items, boolean hasMore, View.OnClickListener retryListener) {
        this.context = context;
        // The records are copied into the adapter's own list, so later changes to the caller's
        // list do not appear until setItems.
        this.items.addAll(items);
        this.hasMore = hasMore;
        this.retryListener = retryListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == 1) {
            return new WithdrawItemHolder(LayoutInflater.from(context).inflate(R.layout.withdraw_item_layout, viewGroup, false));
        }
        return new PromotionItemFooterHolder(LayoutInflater.from(context).inflate(R.layout.promotion_detail_item_footer_layout, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof WithdrawItemHolder) {
            WithdrawItemHolder holder = (WithdrawItemHolder) viewHolder;
            WithdrawInfo info = items.get(position);
            // Type 1 shows the first method label, and any other value shows the second.
            holder.title.setText(info.type == 1 ? R.string.usdt_method : R.string.alipay_method);
            // Statuses 2, 3 and 4 have their own labels; every other value, including 0 and 1,
            // shows as processing.
            switch (info.status) {
                case 2:
                    holder.status.setText(R.string.processed);
                    break;
                case 3:
                    holder.status.setText(R.string.verification_failed);
                    break;
                case 4:
                    holder.status.setText(R.string.account_error);
                    break;
                default:
                    holder.status.setText(R.string.withdraw_processing);
                    break;
            }
            // amount is held in hundredths. Example: 12345 is passed to the format string as
            // 123.45.
            holder.money.setText(context.getString(R.string.withdraw_item_money, info.amount / 100.0));
            // Uses the single formatter built per adapter, with a medium date and a short time in
            // the default locale.
            holder.time.setText(dateFormat.format(info.time));
            holder.itemView.setOnClickListener(v -> context.startActivity(
                    new Intent(context, DrarobexWithdrawDetailActivity.class)
                            .putExtra(StringDecoder.decode("", ""), info)));
        } else if (viewHolder instanceof PromotionItemFooterHolder) {
            PromotionItemFooterHolder holder = (PromotionItemFooterHolder) viewHolder;
            // The error state wins over loading. The click listener is cleared in the other branch
            // because footer holders are reused.
            if (loadError) {
                holder.loadingView.setText(R.string.load_error);
                holder.loadingView.setOnClickListener(retryListener);
            } else {
                holder.loadingView.setOnClickListener(null);
                holder.loadingView.setText(loading ? R.string.string_loading : R.string.app_no_more);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions below the record count are records (type 1), and the one position after them
        // is the footer (type 2).
        return position < items.size() ? 1 : 2;
    }

    @Override
    public int getItemCount() {
        // The footer is shown when nothing more is left, while loading, or after an error. It is
        // left out only when more pages exist and nothing is in progress. Example: with 10 items,
        // hasMore true and idle there are 10 rows; setting loading makes 11.
        return !hasMore || loading || loadError ? items.size() + 1 : items.size();
    }

    /**
     * Replaces rather than appends, so paging must pass every record loaded so far, not just the
     * new page.
     */
    public void setItems(ArrayList<WithdrawInfo> infos) {
        items.clear();
        items.addAll(infos);
    }

    public void showLoading(boolean loading) {
        this.loading = loading;
    }

    public void showLoadError(boolean loadError) {
        this.loadError = loadError;
    }
}
