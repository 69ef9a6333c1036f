/*
 * Shows a withdrawal form in one of two modes picked by the integer type extra: type 1 needs a
 * positive amount extra and shows a rate line, while any other type relabels the rows for an
 * Alipay account and name. All three inputs share one TextWatcher, which enables submit only when
 * every field checks out and the amount in cents fits the balance extra. Submitting asks for
 * confirmation, then submitWithdraw posts signed parameters and tracks the RequestTask in request.
 * On status 1 it saves the account details and finishes with RESULT_OK.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;

import org.json.JSONObject;

import unnamed.StringDecoder;
import unnamed.AppUtils;
import unnamed.SpHelper;
import unnamed.AppBootstrap;
import unnamed.DialogFactory;
import unnamed.ProgressDialog;
import unnamed.ApiUrls;
import unnamed.RequestTask;
import unnamed.ConfirmDialog;

public class DrarobexGetIncomeActivity extends BaseActivity {

    /**
     * Intent extra keys read in onCreate; balanceExtraKey is also the key of the entered amount in
     * the withdrawal parameters.
     */
    public static final String typeExtraKey = StringDecoder.decode("", "");
    public static final String amountExtraKey = StringDecoder.decode("", "");
    public static final String balanceExtraKey = StringDecoder.decode("", "");
    /**
     * Entered amount divided by withdrawAmount, formatted; set only in type 1 while the amount
     * field parses, otherwise it stays null and is still passed to submitWithdraw.
     */
    public String rateText;
    public int type;
    public double withdrawAmount;
    public TextView hitView;
    public TextView totalMoneyView;
    /**
     * Available balance in cents from the intent, default 0; the amount field is multiplied by 100
     * before it is compared with this.
     */
    public int balanceCents;
    public EditText accountInput;
    public EditText nameInput;
    public EditText numberInput;
    public Button submitButton;
    public TextView currentMoneyView;
    /**
     * Pending withdrawal request, or null when none runs; cleared by the response handler and when
     * the progress dialog is cancelled.
     */
    public RequestTask request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_income);
        // A missing type extra defaults to 1, so the amount-and-rate form is the default.
        type = getIntent().getIntExtra(typeExtraKey, 1);

        hitView = findViewById(R.id.get_income_current_hit);

        balanceCents = getIntent().getIntExtra(balanceExtraKey, 0);
        totalMoneyView = findViewById(R.id.get_income_total_money);
        // A balance of 1234 cents shows as 12.34 through the left_money format.
        totalMoneyView.setText(String.format(getString(R.string.left_money), balanceCents / 100.0));

        currentMoneyView = findViewById(R.id.get_income_current_money);
        accountInput = findViewById(R.id.get_income_account);
        nameInput = findViewById(R.id.get_income_name_edit);
        numberInput = findViewById(R.id.get_income_number);

        submitButton = findViewById(R.id.get_income_button);

        if(type ==1) {
            withdrawAmount = getIntent().getDoubleExtra(amountExtraKey, 0.0D);
            // A non-positive amount closes the screen before any listener is attached, which also
            // keeps the later division by withdrawAmount off zero.
            if (withdrawAmount <= 0) {
                Toast.makeText(this, getString(R.string.web_fragment_network_error),
                        Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            hitView.setText(String.format(getString(R.string.usdt_income_num), withdrawAmount));

           String account = SpHelper.getInstance().getString(StringDecoder.decode("", ""), "");
            if (!AppUtils.isBlank(account)) {
                accountInput.setText(account);
            }
        } else {

            // Any type other than 1 relabels the account and name rows and replaces the fee text.
            TextView accountText=findViewById(R.id.get_income_account_text);
            accountText.setText(R.string.alipay_account);
            TextView typeText=findViewById(R.id.get_income_type);
            typeText.setText(R.string.alipay_account_name);
            TextView feeText=findViewById(R.id.get_income_handling_fee);
            feeText.setText(StringDecoder.decode("", ""));

            String account = SpHelper.getInstance().getString(StringDecoder.decode("", ""), "");
            if (!AppUtils.isBlank(account)) {
                accountInput.setText(account);
            }

            hitView.setText(R.string.obtain_number);
            currentMoneyView.setText(StringDecoder.decode("", ""));

            String name = SpHelper.getInstance().getString(StringDecoder.decode("", ""), "");
            if (!AppUtils.isBlank(name)) {
                nameInput.setText(name);
            }else {
                // Clears the name field when no name is stored.
                nameInput.setText(null);
            }
            nameInput.setFocusable(true);
            nameInput.setFocusableInTouchMode(true);
        }
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // All three field checks must pass before the balance is compared; any failure
                // greys the button with the prom_hit colour.
                if (AppUtils.isShortTitle(accountInput.getText().toString())
                        && AppUtils.isShortName(nameInput.getText().toString())
                        && isAmount(numberInput.getText().toString())) {

                    // With a balance of 500 cents, entering 6 gives 600 and disables the button,
                    // while entering 5 gives 500 and enables it.
                    double amountCents = Double.parseDouble(numberInput.getText().toString()) * 100d;
                    if (amountCents > balanceCents) {
                        submitButton.setEnabled(false);
                        submitButton.setTextColor(AppBootstrap.getColor(R.color.prom_hit));
                    } else {
                        submitButton.setEnabled(true);
                        submitButton.setTextColor(AppBootstrap.getColor(R.color.white_color));
                    }
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setTextColor(AppBootstrap.getColor(R.color.prom_hit));
                }
                // Runs apart from the validity checks above, so the preview line follows the
                // amount field alone.
                if(isAmount(numberInput.getText().toString())){
                    double  number=Double.parseDouble(numberInput.getText().toString());
                    if(type==1){
                        // withdrawAmount is positive here because onCreate exits otherwise;
                        // entering 50 with an amount of 100 formats 0.5.
                        rateText=String.format(StringDecoder.decode("", ""), number/withdrawAmount);
                        currentMoneyView.setText(rateText+StringDecoder.decode("", ""));
                        }else{
                        currentMoneyView.setText(number+StringDecoder.decode("", ""));
                        }
                    }
            }
        };
        // The same watcher on all three inputs, so editing any one of them re-checks the whole
        // form.
        accountInput.addTextChangedListener(textWatcher);
        nameInput.addTextChangedListener(textWatcher);
        numberInput.addTextChangedListener(textWatcher);
        // One listener serves both help icons and the submit button; the early returns send submit
        // to the confirmation dialog and let only the two help ids reach the help dialog below.
        View.OnClickListener clickListener = view -> {
            int id = view.getId();
            if (id != R.id.get_income_account_help) {
                if (id == R.id.get_income_button) {
                    ConfirmDialog confirmDialog = DialogFactory.createDialog(DrarobexGetIncomeActivity.this);
                    confirmDialog.setTitle(R.string.withdraw_income);
                    confirmDialog.setContentText(R.string.withdraw_income_confirm);


                    // The labels are set crosswise: the cancel button carries app_make_sure, and
                    // its listener is the one that submits.
                    confirmDialog.setConfirmText(R.string.app_cancel);
                    confirmDialog.setCancelText(R.string.app_make_sure);
                    confirmDialog.setOnCancelButtonClickListener(v -> {
                        confirmDialog.dismiss();
                        // Field texts are read when the button is tapped, not when the dialog
                        // opened; rateText is whatever the watcher last computed.
                        submitWithdraw(type, accountInput.getText().toString(), nameInput.getText().toString(), numberInput.getText().toString(), rateText, withdrawAmount);
                    });

                    confirmDialog.show();
                    return;
                }
                if (id != R.id.get_income_type_help) {
                    return;
                }
            }
            // Reached only for the two help ids; type decides which help title and text appear.
            ConfirmDialog confirmDialog = ConfirmDialog.create(DrarobexGetIncomeActivity.this);
            if (id == R.id.get_income_account_help) {
                if (type == 1) {
                    confirmDialog.setTitle(R.string.usdt_account_help_title);
                    confirmDialog.setContentText(R.string.usdt_account_help_content);

                } else {
                    confirmDialog.setTitle(R.string.alipay_account_help_title);
                    confirmDialog.setContentText(R.string.alipay_account_help_content);

                }
            } else if (id == R.id.get_income_type_help) {
                if (type == 1) {
                    confirmDialog.setTitle(R.string.usdt_type_help_title);
                    confirmDialog.setContentText(R.string.usdt_type_help_content);
                } else {
                    confirmDialog.setTitle(R.string.alipay_name_help_title);
                    confirmDialog.setContentText(R.string.alipay_name_help_content);
                }
            }
            confirmDialog.setPositiveText(getString(R.string.app_make_sure));
            confirmDialog.setOnPositiveButtonClickListener(v -> confirmDialog.dismiss());
            confirmDialog.show();
        };
        findViewById(R.id.get_income_account_help).setOnClickListener(clickListener);
        findViewById(R.id.get_income_type_help).setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
        // Integer division drops the cents: a balance of 1299 fills in 12.
        findViewById(R.id.get_income_all).setOnClickListener(v -> numberInput.setText(balanceCents / 100 + ""));
    }

    // The amount field may hold a partial entry (a lone ".") that is no number yet.
    static boolean isAmount(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Shows a cancellable progress dialog, builds the parameter map and posts it; the result comes
     * back through the HTTP event callback, which wraps every UI step in
     * AppBootstrap.runOnMainThread.
     */
    public final void submitWithdraw(int type, String account, String name, String number, String currency, double currencyVal) {
        // Cancelling the progress dialog cancels and drops the pending request.
        ProgressDialog.showWithMessage(this, getString(R.string.string_loading), dialogInterface -> {
            if (request != null) {
                request.cancel();
                request = null;
            }
        });

        final ArrayMap<String, String> params = new ArrayMap<>();
        params.put(StringDecoder.decode("", ""), String.valueOf(type));
        params.put(StringDecoder.decode("", ""), account);
        params.put(balanceExtraKey, number);
        // Only type 2 sends the name; every other type sends the rate text, the amount extra and a
        // fixed value instead.
        if (type == 2) {
            params.put(StringDecoder.decode("", ""), name);
        } else {
            params.put(StringDecoder.decode("", ""), currency);
            params.put(StringDecoder.decode("", ""), String.valueOf(currencyVal));
            params.put(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        }

        request = new RequestTask();
        // Only events 5 and 0 are handled; any other event leaves request and the progress dialog
        // as they are.
        request.withHttpEvent((task, event, value) -> {
            switch (event) {
                case 5: {

                    request = null;
                    AppBootstrap.runOnMainThread(() -> ProgressDialog.dismissDialog());
                    try {
                        JSONObject result = new JSONObject((String) value);
                        // A missing status field reads as -1, so it counts as a failure and its
                        // message is shown.
                        final int status = result.optInt(StringDecoder.decode("", ""), -1);
                        final String message = result.optString(StringDecoder.decode("", ""));
                        if (status == 1) {
                            AppBootstrap.runOnMainThread(() -> {
                                Toast.makeText(DrarobexGetIncomeActivity.this, message, Toast.LENGTH_SHORT).show();
                                setResult(RESULT_OK);
                                finish();
                            });
                            // Details are saved only after status 1 and only when they differ from
                            // the stored value: type 1 keeps the account, other types keep account
                            // and name, so the form can fill them in next time.
                            if (type == 1) {
                                final String key = StringDecoder.decode("", "");
                                if (!account.equals(SpHelper.getInstance().getString(key, ""))) {
                                    SpHelper.getInstance().saveString(key, account);
                                }
                            } else {
                                final String accountKey = StringDecoder.decode("", "");
                                if (!account.equals(SpHelper.getInstance().getString(accountKey, ""))) {
                                    SpHelper.getInstance().saveString(accountKey, account);
                                }
                                final String nameKey = StringDecoder.decode("", "");
                                if (!name.equals(SpHelper.getInstance().getString(nameKey, ""))) {
                                    SpHelper.getInstance().saveString(nameKey, name);
                                }
                            }
                        } else {
                            AppBootstrap.runOnMainThread(() -> Toast.makeText( DrarobexGetIncomeActivity.this, message, Toast.LENGTH_SHORT).show());
                        }
                    } catch (Throwable throwable) {
                        AppBootstrap.runOnMainThread(() -> Toast.makeText(DrarobexGetIncomeActivity.this, DrarobexGetIncomeActivity.this.getString(R.string.web_fragment_network_error), Toast.LENGTH_SHORT).show());
                        throwable.printStackTrace();
                    }
                    break;
                }
                // Event 0 clears request, dismisses the progress dialog and reports the network
                // error message.
                case 0: {
                    request = null;
                    AppBootstrap.runOnMainThread(() -> {
                        ProgressDialog.dismissDialog();
                        Toast.makeText(DrarobexGetIncomeActivity.this, getString(R.string.web_fragment_network_error),
                                Toast.LENGTH_SHORT).show();
                    });
                    break;
                }
            }
        });
        // The parameter map is signed by ApiUrls.signParams before it is posted.
        request.postWithParams(ApiUrls.buildWithdrawRequestUrl(), ApiUrls.signParams(params));
    }
}
