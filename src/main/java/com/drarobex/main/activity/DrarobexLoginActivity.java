/*
 * One screen handles both login and registration, switched by registerMode. updateMode keeps the
 * title, the button, the switch link and the code field in step with that mode. Submitting checks
 * the fields and shows a progress dialog, then either logs in directly or registers first and logs
 * in with the same credentials through login. Every path dismisses the dialog on the main thread:
 * success closes with result 1, and failure shows the server message through showFailure. A
 * successful password reset started from here also closes this screen as logged in.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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
 * 登录 / 注册：手机号(账号) + 密码，经 UserManager.requestLogin / requestRegister。
 * int 附加值 2 打开注册；完成后以结果 1 关闭（抽奖页据此刷新）。
 */
public class DrarobexLoginActivity extends BaseActivity {
    //打开方式（int），2 = 注册
    public static final String EXTRA_MODE = StringDecoder.decode("", "");
    public static final int MODE_REGISTER = 2;
    //忘记密码页的请求码
    public static final int REQUEST_FORGET_PASSWORD = 3;

    /**
     * Flipped by the switch link and read by updateMode and submit; updateMode must run after
     * every change or the views show the wrong mode.
     */
    public boolean registerMode;
    public LoopTitleBar titleBar;
    public EditText accountEdit, passwordEdit, codeEdit;
    public Button submitButton;
    public TextView switchText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        titleBar = findViewById(R.id.login_title);
        accountEdit = findViewById(R.id.login_account);
        passwordEdit = findViewById(R.id.login_password);
        codeEdit = findViewById(R.id.login_code);
        submitButton = findViewById(R.id.login_button);
        switchText = findViewById(R.id.login_switch);

        // Example: an extra of 2 starts in registration, while a missing extra reads as the
        // default 0 and starts in login.
        registerMode = getIntent().getIntExtra(EXTRA_MODE, 0) == MODE_REGISTER;
        updateMode();

        switchText.setOnClickListener(v -> {
            registerMode = !registerMode;
            updateMode();
        });
        // Started for result so that onActivityResult can close this screen when the reset has
        // already logged the user in.
        findViewById(R.id.login_forget_password).setOnClickListener(v ->
                startActivityForResult(new Intent(this, DrarobexForgetPasswordActivity.class), REQUEST_FORGET_PASSWORD));
        submitButton.setOnClickListener(v -> {
            if (AppUtils.isFastDoubleClick()) {
                return;
            }
            submit();
        });
    }

    //按登录 / 注册切换标题、按钮和邀请码输入框
    public final void updateMode() {
        titleBar.setTitle(registerMode ? R.string.login_activity_title_register : R.string.login_activity_title_login);
        submitButton.setText(registerMode ? R.string.login_activity_title_register : R.string.login_activity_title_login);
        switchText.setText(registerMode ? R.string.login_activity_to_login : R.string.login_activity_to_register);
        // In login mode the code field is hidden, not cleared; its text is read only when
        // registerMode is true.
        codeEdit.setVisibility(registerMode ? View.VISIBLE : View.GONE);
    }

    /**
     * The account is trimmed and the password is kept as typed. The code is sent only for
     * registration and is not checked for emptiness.
     */
    public final void submit() {
        String account = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (AppUtils.isBlank(account) || AppUtils.isBlank(password)) {
            Toast.makeText(this, getString(R.string.login_activity_input_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // From here every branch must reach login's success handler or showFailure, because only
        // those dismiss this dialog.
        ProgressDialog.showWithResId(this, R.string.string_loading, null);
        if (registerMode) {
            //注册成功后用同一账号密码登录
            UserManager.getInstance().requestRegister(account, password, codeEdit.getText().toString().trim(), new CompletionCallback() {
                @Override
                public void onSuccess() {
                    // The dialog stays up across this chained request; login dismisses it when the
                    // login finishes.
                    login(account, password);
                }

                @Override
                public void onFailure(int code, String message) {
                    showFailure(message);
                }
            });
        } else {
            login(account, password);
        }
    }

    public final void login(String account, String password) {
        UserManager.getInstance().requestLogin(account, password, new CompletionCallback() {
            @Override
            public void onSuccess() {
                AppBootstrap.runOnMainThread(() -> {
                    ProgressDialog.dismissDialog();
                    // Callers check for result code 1, which differs from RESULT_OK (-1).
                    setResult(1);
                    finish();
                });
            }

            @Override
            public void onFailure(int code, String message) {
                showFailure(message);
            }
        });
    }

    /**
     * Shared by register and login failures. It posts to the main thread because it touches the
     * dialog and shows a Toast, and it leaves the screen open so the user can retry.
     */
    public final void showFailure(String message) {
        AppBootstrap.runOnMainThread(() -> {
            ProgressDialog.dismissDialog();
            Toast.makeText(DrarobexLoginActivity.this, message, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //重置密码成功后已登录
        if (requestCode == REQUEST_FORGET_PASSWORD && resultCode == RESULT_OK) {
            setResult(1);
            finish();
        }
    }
}
