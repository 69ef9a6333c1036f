/*
 * Base fragment whose hook methods return neutral defaults for subclasses to override: back
 * allowed, nothing consumed, zero counts, ready and not loading. It keeps a FragmentPresenter and
 * a visibility flag that callers set from outside. postClose hands the fragment back to its
 * presenter on the main thread, and both activity-start overrides add a slide-left transition.
 */
package com.drarobex.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.abjlvcha.main.R;

import unnamed.AppBootstrap;
import unnamed.FragmentPresenter;
import unnamed.StringDecoder;

public class BaseFragment extends Fragment implements Handler.Callback {


    public FragmentPresenter presenter;
    public boolean visibleToUser = false;

    public boolean allowBack() {
        return true;
    }

    public boolean onKeyDownCustom(int keycode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUpCustom(int keycode, KeyEvent event) {
        return false;
    }

    public boolean isReady() {
        return true;
    }

    public boolean isLoading() {
        return false;
    }

    public boolean consumeBackPressed() {
        return false;
    }

    /**
     * The flag selects which of two counts to report; by default both are zero.
     */
    public int getCount(boolean refresh) {
        return 0;
    }

    /**
     * True only when both counts are zero, so with the default getCount it is always true.
     */
    public boolean hasNoPendingItems() {
        return getCount(true) == 0 && getCount(false) == 0;
    }

    public boolean canSwitch() {
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Does nothing without a presenter. Otherwise the presenter is read again when the runnable
     * runs on the main thread, and this fragment is passed to it.
     */
    public void postClose() {
        if (getPresenter() != null) {
            AppBootstrap.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    getPresenter().handleFragment(BaseFragment.this);
                }
            });
        }
    }

    public boolean handleTouch(MotionEvent event) {
        return false;
    }

    public boolean handleKeyDown(KeyEvent event) {
        return false;
    }


    public void setPresenter(FragmentPresenter presenter) {
        this.presenter = presenter;
    }

    public FragmentPresenter getPresenter() {
        return presenter;
    }

    public void setVisibleToUser(boolean visibleToUser) {
        this.visibleToUser = visibleToUser;
    }

    // Inflates with the host activity's context; logs a trace if the fragment is detached.
    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        if (getActivity() == null) {
            new Exception(StringDecoder.decode("", "")).printStackTrace();
        }
        return LayoutInflater.from(getActivity());
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The transition override must come after the start call for it to apply to the activity
        // just launched.
        getActivity().overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        getActivity().overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
    }


}
