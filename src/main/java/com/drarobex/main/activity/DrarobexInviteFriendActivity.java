/*
 * Builds an invite link by appending the user's code to ApiUrls.getPromotionUrl, and shows the
 * code, the link and a QR image of the link. It also lets the user copy the link or share an
 * invite card. inviteUrl is set once in onCreate and read by createQr and both click handlers, so
 * it must be assigned before createQr is first called. Sharing renders a separate layout to a
 * bitmap instead of capturing the visible screen.
 */
package com.drarobex.main.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import unnamed.ApiUrls;
import unnamed.AppUtils;
import unnamed.QrCodeMaker;
import unnamed.StringDecoder;
import unnamed.UserManager;

/**
 * 邀请好友：邀请码、邀请链接（ApiUrls.getPromotionUrl + 邀请码）及其二维码，可复制链接、分享邀请卡。
 */
public class DrarobexInviteFriendActivity extends BaseActivity {
    public String inviteUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);
        ((LoopTitleBar) findViewById(R.id.invite_friend_title)).setTitle(R.string.invite_friend_activity_title);
        int inviteCode = UserManager.getInstance().getVipLevel();
        // No separator is added here. Example: a code of 42 appends the text 42 directly to the
        // end of the promotion URL.
        inviteUrl = ApiUrls.getPromotionUrl() + inviteCode;
        ((TextView) findViewById(R.id.invite_friend_code)).setText(getString(R.string.invite_friend_activity_code, String.valueOf(inviteCode)));
        ((TextView) findViewById(R.id.invite_friend_link)).setText(inviteUrl);
        ((ImageView) findViewById(R.id.invite_friend_qr)).setImageBitmap(createQr());

        //复制邀请链接
        findViewById(R.id.invite_friend_copy).setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(StringDecoder.decode("", ""), inviteUrl));
            Toast.makeText(this, getString(R.string.promotion_copy_toast), Toast.LENGTH_SHORT).show();
        });
        //分享邀请卡：二维码 + 邀请码画成图片后分享
        findViewById(R.id.invite_friend_share).setOnClickListener(v -> {
            if (AppUtils.isFastDoubleClick()) {
                return;
            }
            // Inflated with no parent and never attached to a window, so it must be measured and
            // laid out by hand before it can be drawn.
            ViewGroup inviteLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.invite_share_layout, null);
            inviteLayout.findViewById(R.id.invite_people_group).setVisibility(View.GONE);
            ((TextView) inviteLayout.findViewById(R.id.invite_share_id)).setText(String.valueOf(inviteCode));
            ((ImageView) inviteLayout.findViewById(R.id.invite_share_qr)).setImageBitmap(createQr());
            // AT_MOST lets the card size itself to its content, capped at 360 by 640 dp converted
            // to pixels.
            inviteLayout.measure(View.MeasureSpec.makeMeasureSpec(AppUtils.dpToPxForApp(360), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(AppUtils.dpToPxForApp(640), View.MeasureSpec.AT_MOST));
            // layout sets the width and height that the bitmap uses. Without it getWidth and
            // getHeight stay 0, and Bitmap.createBitmap rejects a zero size.
            inviteLayout.layout(0, 0, inviteLayout.getMeasuredWidth(), inviteLayout.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(inviteLayout.getWidth(), inviteLayout.getHeight(), Bitmap.Config.ARGB_8888);
            inviteLayout.draw(new Canvas(bitmap));
            // The share name comes from the code plus the link's hash. Example: code 42 and hash
            // -100 give abs(-58), so the name is 58.
            AppUtils.shareImage(this, bitmap, String.valueOf(Math.abs(inviteCode + inviteUrl.hashCode())));
            // The bitmap is recycled as soon as shareImage returns, so shareImage must finish
            // reading it before returning.
            bitmap.recycle();
        });
    }

    /**
     * Encodes inviteUrl as a QR bitmap 156 dp wide and passes the decoded launcher icon to
     * QrCodeMaker. It runs for both the on-screen image and each share card, decoding the icon
     * again every time.
     */
    public final Bitmap createQr() {
        return QrCodeMaker.createQrBitmap(inviteUrl, AppUtils.dpToPxForApp(156), BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
    }
}
