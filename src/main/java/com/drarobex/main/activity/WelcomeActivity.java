/*
 * Launch screen that either forwards to MainActivity at once or closes the app. If no connection
 * is in progress but NodeManager's network check returns true, it shows a notice to close other
 * VPNs and kills the process 100 ms later. It does the same when an update is flagged.
 */
package com.drarobex.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.widget.Toast;

import com.abjlvcha.main.R;

import unnamed.AppBootstrap;
import unnamed.NodeManager;
import unnamed.StatusBarUtils;

public class WelcomeActivity extends Activity {

    /**
     * Guards jumpToMain so MainActivity is started once, even if the method is called again.
     */
    public boolean canJumpToMain = true;

    public void onWelcomeFinished() {
        jumpToMain();
    }

    public final void jumpToMain() {
        if (canJumpToMain) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            canJumpToMain = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window uses it from the start.
        setTheme(R.style.welcome_style_onCreate);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_layout);
        StatusBarUtils.applyStatusBarDarkMode(this, true);

        //检查有没有开启其他VPN
        if (!AppBootstrap.isConnecting() && NodeManager.getInstance().isNetworkConnected(AppBootstrap.getApplication())) {
            Toast.makeText(this, AppBootstrap.getString(R.string.close_other_vpn), Toast.LENGTH_SHORT).show();
            finish();
            AppBootstrap.getMainHandler().postDelayed(() -> Process.killProcess(Process.myPid()), 100);
            return;
        }

        if(AppBootstrap.needsUpdate){
            finish();
            AppBootstrap.getMainHandler().postDelayed(() -> Process.killProcess(Process.myPid()), 100);
            return;
        }
        onWelcomeFinished();
    }
}
