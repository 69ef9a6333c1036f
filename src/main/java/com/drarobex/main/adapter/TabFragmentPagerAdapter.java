/*
 * Gives a ViewPager a fixed list of fragments by index, and the count is the list size. The list
 * is kept by reference, so changing it after construction changes what the pager sees without any
 * notification.
 */
package com.drarobex.main.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 主页的固定标签页（发现、首页、我的）。
 */
public class TabFragmentPagerAdapter extends FragmentPagerAdapter {
    public final ArrayList<Fragment> fragments;

    public TabFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
