/*
 * Password form with old, new and confirm fields. The submit button, guarded against fast double
 * taps, checks the input locally and shows the shared loading dialog. It then sends the account's
 * mobile value and both passwords through UserManager.requestThirdParty. The callbacks hop to the
 * main thread to close the dialog and show a toast. On success the screen also finishes.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import unnamed.AppBootstrap;
import unnamed.AppUtils;
import unnamed.ProgressDialog;
import unnamed.CompletionCallback;
import unnamed.UserManager;

/**
 * 修改密码（已登录且有账号时打开）：原密码 + 新密码，经 UserManager.requestThirdParty(账号, 原密码, 新密码)。
 */
public class DrarobexChangePasswordActivity extends BaseActivity {
    public EditText oldEdit, newEdit, confirmEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        ((LoopTitleBar) findViewById(R.id.change_password_title)).setTitle(R.string.change_password_activity_title);
        oldEdit = findViewById(R.id.change_password_old);
        newEdit = findViewById(R.id.change_password_new);
        confirmEdit = findViewById(R.id.change_password_confirm);
        findViewById(R.id.change_password_submit).setOnClickListener(v -> {
            // Drops taps that AppUtils treats as a fast repeat, so one press cannot send the
            // request twice.
            if (AppUtils.isFastDoubleClick()) {
                return;
            }
            submit();
        });
    }

    public final void submit() {
        String oldPassword = oldEdit.getText().toString();
        String newPassword = newEdit.getText().toString();
        // The blank check comes first, so an empty form shows the empty message rather than a
        // mismatch message.
        if (AppUtils.isBlank(oldPassword) || AppUtils.isBlank(newPassword)) {
            Toast.makeText(this, getString(R.string.change_password_activity_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // The confirm field is compared only with the new password and never checked on its own.
        // For example, new "ab" with confirm "ab " is rejected.
        if (!newPassword.equals(confirmEdit.getText().toString())) {
            Toast.makeText(this, getString(R.string.change_password_activity_mismatch), Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog stays open until one of the callbacks below closes it.
        ProgressDialog.showWithResId(this, R.string.string_loading, null);
        UserManager.getInstance().requestThirdParty(UserManager.getInstance().getMobile(), oldPassword, newPassword, new CompletionCallback() {
            @Override
            public void onSuccess() {
                // Callbacks are routed through runOnMainThread before touching the dialog, toast
                // or activity.
                AppBootstrap.runOnMainThread(() -> {
                    ProgressDialog.dismissDialog();
                    Toast.makeText(DrarobexChangePasswordActivity.this, getString(R.string.change_password_activity_success), Toast.LENGTH_SHORT).show();
                    finish();
                });
            }

            @Override
            public void onFailure(int code, String message) {
                // On failure the message text from the callback is shown as given, and the screen
                // stays open for another try.
                AppBootstrap.runOnMainThread(() -> {
                    ProgressDialog.dismissDialog();
                    Toast.makeText(DrarobexChangePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
}
