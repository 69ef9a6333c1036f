/*
 * Shows one withdrawal record passed in the intent as a serializable WithdrawInfo. The screen
 * shows the amounts, a status icon and text, the address, the order id and the time. Copy buttons
 * put the address or order id on the clipboard. The layout depends on the record type: type 1
 * shows the money with its rate and the coin amount received. Every other type shows only the
 * amount, relabels the address as an Alipay account and hides the network and fee rows. Both the
 * title's right button and the questions link call AppBootstrap.showNoticeIfAny.
 */
package com.drarobex.main.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import java.text.SimpleDateFormat;

import unnamed.AppBootstrap;
import unnamed.StringDecoder;
import unnamed.WithdrawInfo;

public class DrarobexWithdrawDetailActivity extends BaseActivity {
    /**
     * Assigned in onCreate and read again later by the copy-button lambdas.
     */
    public WithdrawInfo withdraw;
    /**
     * Built in the constructor with a pattern from StringDecoder, so it exists before onCreate
     * formats the time.
     */
    public SimpleDateFormat timeFormat;

    public DrarobexWithdrawDetailActivity() {
        timeFormat = new SimpleDateFormat(StringDecoder.decode("",""));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_detail);
        // The launching intent must carry a WithdrawInfo under this key, because every following
        // step reads its fields.
        withdraw = (WithdrawInfo)getIntent().getSerializableExtra(StringDecoder.decode("",""));
        LoopTitleBar title = findViewById(R.id.withdraw_detail_title);
        title.setRightButtonSimple(0, R.string.contact_customer_service, view -> AppBootstrap.showNoticeIfAny(this));
        View contactService = findViewById(R.id.have_questions);
        contactService.setOnClickListener(view -> AppBootstrap.showNoticeIfAny(this));
        if (withdraw.type == 1) {
            TextView moneyView = findViewById(R.id.withdraw_detail_money);
            // The amount is divided by 100.0, giving a fractional value: 12345 becomes 123.45,
            // which is formatted together with the rate.
            moneyView.setText(String.format(getString(R.string.withdraw_detail_money), withdraw.amount/100.0, withdraw.rate));
            TextView getView = findViewById(R.id.withdraw_detail_get);
            getView.setText(withdraw.coinAmount + StringDecoder.decode("",""));
        } else {
            TextView getView = findViewById(R.id.withdraw_detail_get);
            // This is integer division, so the remainder is dropped: 12345 / 100 gives 123 before
            // the suffix is appended.
            getView.setText(withdraw.amount/100 + StringDecoder.decode("",""));
            TextView addressText = findViewById(R.id.withdraw_detail_address_text);
            addressText.setText(R.string.alipay_account);
            View networkView = findViewById(R.id.withdraw_detail_network);
            networkView.setVisibility(View.GONE);
            View feeView = findViewById(R.id.withdraw_detail_fee);
            feeView.setVisibility(View.GONE);
        }
        // Status 2 changes only the text; 3 and 4 also switch to the failed icon; any other status
        // keeps the defaults from the layout.
        switch (withdraw.status) {
            case 2:
                TextView textView = findViewById(R.id.withdraw_detail_status_text);
                textView.setText(R.string.processed);
                break;
            case 3:
                ImageView statusImg = findViewById(R.id.withdraw_detail_status_img);
                statusImg.setImageResource(R.drawable.withdraw_status_failed_icon);
                TextView statusText = findViewById(R.id.withdraw_detail_status_text);
                statusText.setText(R.string.verification_failed);
                break;
            case 4:
                ImageView accountErrorImg = findViewById(R.id.withdraw_detail_status_img);
                accountErrorImg.setImageResource(R.drawable.withdraw_status_failed_icon);
                TextView accountErrorText = findViewById(R.id.withdraw_detail_status_text);
                accountErrorText.setText(R.string.account_error);
                break;
        }
        TextView address = findViewById(R.id.withdraw_detail_address);
        address.setText(withdraw.address);
        TextView orderId = findViewById(R.id.withdraw_detail_order_id);
        orderId.setText(withdraw.orderId);
        TextView time = findViewById(R.id.withdraw_detail_time);
        // The long is passed to DateFormat.format(Object), which treats a Number as epoch
        // milliseconds.
        time.setText(timeFormat.format(withdraw.time));
        View addressCopy = findViewById(R.id.withdraw_detail_address_copy);
        addressCopy.setOnClickListener(view -> {
            // The service name comes from StringDecoder and the result is cast to
            // ClipboardManager.
            ClipboardManager clipboard = (ClipboardManager)getSystemService(StringDecoder.decode("",""));
            // String.valueOf turns a null address into the text "null" instead of throwing.
            ClipData clip = ClipData.newPlainText(StringDecoder.decode("",""), String.valueOf(withdraw.address));
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getString(R.string.account_copy), Toast.LENGTH_SHORT).show();
        });
        View orderCopy = findViewById(R.id.withdraw_detail_order_id_copy);
        orderCopy.setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager)getSystemService(StringDecoder.decode("",""));
            ClipData clip = ClipData.newPlainText(StringDecoder.decode("",""), String.valueOf(withdraw.orderId));
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getString(R.string.order_copy), Toast.LENGTH_SHORT).show();
        });
    }
}
