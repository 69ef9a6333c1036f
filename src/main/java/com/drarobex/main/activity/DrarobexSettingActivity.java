/*
 * A settings screen that sends taps on its rows to other screens, lets rows that need an account
 * act only when stored credentials exist, and asks for confirmation before logging out. onCreate
 * builds one shared click listener before attaching it to the rows. onResume fills two hint labels
 * from NodeManager's route mode and UserManager's default version. Because this runs on every
 * resume, the labels pick up changes made on the screens these rows open.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.ConfirmDialog;
import unnamed.DialogFactory;
import unnamed.NodeManager;
import unnamed.UserManager;

public class DrarobexSettingActivity extends BaseActivity {
    /**
     * One listener serves every row and dispatches on the clicked view's id; it stays null until
     * initClickListeners runs, so onCreate must build it before attaching it.
     */
    public View.OnClickListener clickListener;
    public TextView lineHitText;
    public TextView safeHitText;

    public void initClickListeners() {
        clickListener = view -> {
            switch (view.getId()) {
                case R.id.setting_line:
                    startActivity(new Intent(this, NodePreferenceSettingActivity.class));
                    break;
                case R.id.setting_safe:
                    startActivity(new Intent(this, EncryptSettingActivity.class));
                    break;
                case R.id.setting_account_safe:
                    // Account security and change password both need stored credentials; without
                    // them a toast asks the user to register and no screen opens.
                    if (!UserManager.getInstance().hasCredentials()) {
                        Toast.makeText(this, getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(this, DrarobexForgetPasswordActivity.class);
                        // The boolean extra tells the forgot-password screen it was opened from
                        // account security rather than from login.
                        intent.putExtra(DrarobexForgetPasswordActivity.EXTRA_ACCOUNT_SECURITY, true);
                        startActivity(intent);
                    }
                    break;
                case R.id.setting_change_password:
                    if (!UserManager.getInstance().hasCredentials()) {
                        Toast.makeText(this, getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();
                    } else {
                        startActivity(new Intent(this, DrarobexChangePasswordActivity.class));
                    }
                    break;
                case R.id.setting_about:
                    startActivity(new Intent(this, DrarobexAboutActivity.class));
                    break;
                case R.id.setting_logout:
                    // Credentials are checked again at tap time, so a tap without credentials does
                    // nothing.
                    if (UserManager.getInstance().hasCredentials()) {
                        showLogoutDialog();
                    }
                    break;
            }
        };
    }

    /**
     * Confirming dismisses the dialog, logs out through UserManager, then hides the logout row on
     * this screen.
     */
    public final void showLogoutDialog() {
        ConfirmDialog dialog = DialogFactory.createDialog(this);
        dialog.setTitle(R.string.my_fragment_logout_alert_title);
        dialog.setConfirmText(getString(R.string.my_fragment_logout_alert_logout));
        dialog.setContentText(R.string.my_fragment_logout_alert_content);
        dialog.setOnPositiveButtonClickListener(view -> {
            dialog.dismiss();
            UserManager.getInstance().logout();
            // Hiding the row here matches what onCreate does for a user without credentials, so
            // the screen need not be rebuilt.
            findViewById(R.id.setting_logout).setVisibility(View.GONE);
        });
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drarobex_setting);
        initClickListeners();
        findViewById(R.id.setting_line).setOnClickListener(clickListener);
        findViewById(R.id.setting_safe).setOnClickListener(clickListener);
        findViewById(R.id.setting_account_safe).setOnClickListener(clickListener);
        findViewById(R.id.setting_change_password).setOnClickListener(clickListener);
        findViewById(R.id.setting_about).setOnClickListener(clickListener);
        // Without credentials the logout row is hidden and never gets the listener; with them it
        // is shown and wired like the others.
        if (!UserManager.getInstance().hasCredentials()) {
            findViewById(R.id.setting_logout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.setting_logout).setOnClickListener(clickListener);
        }
        lineHitText = findViewById(R.id.setting_line_hit);
        safeHitText = findViewById(R.id.setting_safe_hit);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Route mode 1 shows the last line, 2 the last region, and any other value, for example 0,
        // shows the best line.
        if (NodeManager.getInstance().getRouteMode() == 1)
            lineHitText.setText(R.string.last_connect_line);
        else if (NodeManager.getInstance().getRouteMode() == 2)
            lineHitText.setText(R.string.last_connect_region);
        else
            lineHitText.setText(R.string.best_line);
        // Only default version 1 shows the low safety text; any other value shows high.
        if (UserManager.getInstance().getDefaultVersion() == 1)
            safeHitText.setText(R.string.safe_setting_low);
        else
            safeHitText.setText(R.string.safe_setting_high);
    }
}
