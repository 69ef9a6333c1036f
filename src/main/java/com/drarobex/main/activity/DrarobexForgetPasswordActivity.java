/*
 * Collects an account, a verification code and a new password, checks them locally, then sends
 * them to UserManager.requestBindChannel while a progress dialog covers the screen. The boolean
 * extra read in onCreate sets the title, and it decides whether the account field is filled from
 * the current mobile number and locked. Both callback outcomes go through
 * AppBootstrap.runOnMainThread before touching the dialog or showing a Toast. Success returns
 * RESULT_OK so the caller can treat the user as logged in.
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
import unnamed.StringDecoder;
import unnamed.UserManager;

/**
 * 忘记密码 / 账号安全：账号 + 验证码 + 新密码，经 UserManager.requestBindChannel(账号, 新密码, 验证码)，
 * 成功后服务器返回的账号信息即登录。boolean 附加值 true = 账号安全（已登录，账号固定为当前账号）。
 */
public class DrarobexForgetPasswordActivity extends BaseActivity {
    //是否“账号安全”（boolean），设置页和“我的”页都用它
    public static final String EXTRA_ACCOUNT_SECURITY = StringDecoder.decode("", "");

    public EditText accountEdit, codeEdit, newEdit, confirmEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        boolean accountSecurity = getIntent().getBooleanExtra(EXTRA_ACCOUNT_SECURITY, false);
        ((LoopTitleBar) findViewById(R.id.forget_password_title)).setTitle(accountSecurity
                ? R.string.forget_password_activity_security_title : R.string.forget_password_activity_title);
        accountEdit = findViewById(R.id.forget_password_account);
        codeEdit = findViewById(R.id.forget_password_code);
        newEdit = findViewById(R.id.forget_password_new);
        confirmEdit = findViewById(R.id.forget_password_confirm);
        if (accountSecurity) {
            accountEdit.setText(UserManager.getInstance().getMobile());
            accountEdit.setEnabled(false);
        }
        findViewById(R.id.forget_password_submit).setOnClickListener(v -> {
            // Rapid repeat taps, as judged by AppUtils.isFastDoubleClick, are ignored so one press
            // does not start a second request.
            if (AppUtils.isFastDoubleClick()) {
                return;
            }
            submit();
        });
    }

    public final void submit() {
        // The account is trimmed, but the passwords are compared exactly as typed, so leading or
        // trailing spaces must match in both password fields.
        String account = accountEdit.getText().toString().trim();
        String newPassword = newEdit.getText().toString();
        if (AppUtils.isBlank(account) || AppUtils.isBlank(newPassword)) {
            Toast.makeText(this, getString(R.string.change_password_activity_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // The verification code is not checked here; an empty code is still trimmed and sent with
        // the request.
        if (!newPassword.equals(confirmEdit.getText().toString())) {
            Toast.makeText(this, getString(R.string.change_password_activity_mismatch), Toast.LENGTH_SHORT).show();
            return;
        }
        // Both callback branches dismiss this dialog; any new exit path after this point must do
        // the same.
        ProgressDialog.showWithResId(this, R.string.string_loading, null);
        UserManager.getInstance().requestBindChannel(account, newPassword, codeEdit.getText().toString().trim(), new CompletionCallback() {
            @Override
            public void onSuccess() {
                AppBootstrap.runOnMainThread(() -> {
                    ProgressDialog.dismissDialog();
                    Toast.makeText(DrarobexForgetPasswordActivity.this, getString(R.string.forget_password_activity_success), Toast.LENGTH_SHORT).show();
                    // DrarobexLoginActivity waits for exactly this RESULT_OK from
                    // REQUEST_FORGET_PASSWORD and then closes itself as logged in.
                    setResult(RESULT_OK);
                    finish();
                });
            }

            @Override
            public void onFailure(int code, String message) {
                AppBootstrap.runOnMainThread(() -> {
                    ProgressDialog.dismissDialog();
                    // On failure the screen stays open with the inputs kept, so the user can
                    // correct them and resubmit; the server message is shown unchanged.
                    Toast.makeText(DrarobexForgetPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
}
