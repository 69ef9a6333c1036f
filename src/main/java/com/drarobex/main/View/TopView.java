/*
 * Banner carousel on a ViewPager. setData copies the CircleItem list and rebuilds pages through
 * BannerAdapter. One autoScroll runnable moves one page every INTERVAL milliseconds and wraps to
 * the first page. The runnable is posted only while the view is attached and has more than one
 * item. Each page is an ImageView loaded with Glide that reports its position to the click
 * listener.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.abjlvcha.main.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

import unnamed.CircleItem;

/**
 * 发现页顶部横幅：按图片地址轮播 CircleItem，每 3 秒翻一页，点击回调位置。
 */
public class TopView extends ViewPager {

    public interface TopViewClickListener {
        void onClick(int position);
    }

    /**
     * Delay in milliseconds, used both for the first advance and for each repost.
     */
    public static final long INTERVAL = 3000;

    public final ArrayList<CircleItem> items = new ArrayList<>();
    public TopViewClickListener clickListener;

    /**
     * Reposts itself after each step, so a single post keeps the carousel turning. With one item
     * or none it stops without reposting.
     */
    public final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            if (items.size() > 1) {
                // Wraps with modulo. With 3 items on page 2, the next page is (2 + 1) % 3 = 0.
                setCurrentItem((getCurrentItem() + 1) % items.size(), true);
                postDelayed(this, INTERVAL);
            }
        }
    };

    public TopView(Context context) {
        super(context);
        setAdapter(new BannerAdapter());
    }

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new BannerAdapter());
    }

    /** 设置横幅（null 表示没有） */
    public void setData(ArrayList<CircleItem> data) {
        // Copies the entries into the view's own list, so later changes to the caller's list have
        // no effect. Null leaves the banner empty, with zero pages.
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        // Because getItemPosition returns POSITION_NONE, this notify discards every existing page
        // and rebuilds them from the new list.
        getAdapter().notifyDataSetChanged();
        setCurrentItem(0, false);
        restartAutoScroll();
    }

    public void setTopViewClickListener(TopViewClickListener listener) {
        this.clickListener = listener;
    }

    public final void restartAutoScroll() {
        // Removes any pending post first, so repeated calls never leave two runnables running and
        // doubling the speed.
        removeCallbacks(autoScroll);
        // Before attachment this only cancels. onAttachedToWindow calls it again, which starts the
        // timer.
        if (isAttachedToWindow() && items.size() > 1) {
            postDelayed(autoScroll, INTERVAL);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartAutoScroll();
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancels the timer on detach so it does not keep posting to a view that is off screen.
        removeCallbacks(autoScroll);
        super.onDetachedFromWindow();
    }

    public class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Tells ViewPager that no existing page is still valid, so data changes always
            // recreate all pages.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(container.getContext()).load(items.get(position).getImageUrl())
                    .placeholder(R.drawable.circle_default)
                    .into(imageView);
            // The lambda captures the page index at creation time. Because pages are rebuilt on
            // every data change, the index always matches the current list.
            imageView.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onClick(position);
                }
            });
            container.addView(imageView, new LayoutParams());
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
