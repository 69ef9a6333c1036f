/*
 * Bridges MyFragment's login check to the invite screen. On success it starts
 * DrarobexInviteFriendActivity from the fragment. On failure it shows a short no-account toast
 * through AppBootstrap.runOnMainThread.
 */
package com.drarobex.main.fragment;

import android.content.Intent;
import android.widget.Toast;

import com.abjlvcha.main.R;
import com.drarobex.main.activity.DrarobexInviteFriendActivity;

import unnamed.AccountCallback;
import unnamed.AppBootstrap;

public class InviteFriendCallback implements AccountCallback {

    private final MyFragment fragment;

    public InviteFriendCallback(MyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess() {
        fragment.startActivity(new Intent(fragment.getActivity(), DrarobexInviteFriendActivity.class));
    }

    @Override
    public void onFailure() {
        AppBootstrap.runOnMainThread(() -> Toast.makeText(fragment.getActivity(), fragment.getString(R.string.my_fragment_no_account), Toast.LENGTH_SHORT).show());
    }

}
