/*
 * Shows the user's promotion link, built as ApiUrls.getPromotionUrl plus the VIP level. One click
 * listener handles four actions: open the promotion manager, copy the link to the clipboard, start
 * an intent with the link, and share a QR card. The card is a layout inflated off screen and
 * filled with the QR and the level. It is then measured, drawn into a bitmap, shared and recycled.
 */
package com.drarobex.main.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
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

import unnamed.StringDecoder;
import unnamed.AppUtils;
import unnamed.QrCodeMaker;
import unnamed.ApiUrls;
import unnamed.UserManager;

//推广
public class DrarobexPromotionActivity extends BaseActivity {
	public View copyButton;//复制分享链接的按钮
	public LoopTitleBar titleBar;
	public View downloadButton;//打开推广链接的按钮
	public View saveQrButton;//分享二维码的按钮
	public TextView promotionText;//分享链接的文本
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is captured once in onCreate and the click handlers use it, so a later change to
		// the VIP level is not picked up until the activity is recreated.
		final String URL = ApiUrls.getPromotionUrl() + UserManager.getInstance().getVipLevel();
		setContentView(R.layout.activity_promotion);
		//获取标题布局
		titleBar = findViewById(R.id.promotion_title_bar);
		//复制按钮
		copyButton = findViewById(R.id.promotion_copy);
		//下载按钮
		downloadButton = findViewById(R.id.promotion_download);
		//分享二维码按钮
		saveQrButton = findViewById(R.id.problem_save_qr);
		//分享链接文本
		promotionText = findViewById(R.id.promotion_text);
		//获取分享链接，设置分享链接文本
		promotionText.setText(ApiUrls.getPromotionUrl() + UserManager.getInstance().getVipLevel());
		//点击事件
		//推广管理-》PromotionManagerActivity
		//复制-》把Url复制到粘贴板上
		//下载-》用推广链接启动 Intent
		//分享二维码-》根据推广链接，生成二维码图片，然后分享二维码
		View.OnClickListener listener = view -> {
			switch (view.getId()) {
				// The title bar's right-hand view must carry this id for the manager screen to
				// open, because setRightButtonSimple receives this same listener.
				case R.id.title_bar_right_group://推广管理
					startActivity(new Intent(this, DrarobexPromotionManagerActivity.class));
					break;
				case R.id.promotion_copy://复制
					// The system service is looked up by a decoded name and cast to
					// ClipboardManager, and the clip holds the link captured in URL.
					ClipboardManager clipboard = (ClipboardManager) getSystemService(StringDecoder.decode("", ""));
					clipboard.setPrimaryClip(ClipData.newPlainText(StringDecoder.decode("", ""), URL));
					Toast.makeText(this, getString(R.string.promotion_copy_toast), Toast.LENGTH_SHORT).show();
					break;
				case R.id.promotion_download://下载
					Uri uri = Uri.parse(URL);
					// The intent action is a decoded string. startActivity throws
					// ActivityNotFoundException if no app handles the intent.
					Intent intent = new Intent(StringDecoder.decode("", ""), uri);
					startActivity(intent);
					break;
				case R.id.problem_save_qr://分享二维码
					// The layout is inflated with a null parent and never attached to a window, so
					// it must be measured and laid out by hand before it can be drawn.
					ViewGroup inviteLayout = (ViewGroup) LayoutInflater.from(DrarobexPromotionActivity.this).inflate(R.layout.invite_share_layout, null);
					ImageView qrImageView = inviteLayout.findViewById(R.id.invite_share_qr);
					// The people group is hidden so the card shows only the QR and the level
					// number.
					inviteLayout.findViewById(R.id.invite_people_group).setVisibility(View.GONE);
					((TextView) inviteLayout.findViewById(R.id.invite_share_id)).setText(String.valueOf(UserManager.getInstance().getVipLevel()));
					Bitmap qrBitmap = QrCodeMaker.createQrBitmap(URL, AppUtils.dpToPxForApp(156), BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
					qrImageView.setImageBitmap(qrBitmap);
					// AT_MOST lets the card take its natural size, capped at 360 by 640 dp. The
					// layout call at 0,0 then gives getWidth and getHeight the measured size that
					// the bitmap uses.
					int specWidth = View.MeasureSpec.makeMeasureSpec(AppUtils.dpToPxForApp(360), View.MeasureSpec.AT_MOST);
					int specHeight = View.MeasureSpec.makeMeasureSpec(AppUtils.dpToPxForApp(640), View.MeasureSpec.AT_MOST);
					inviteLayout.measure(specWidth, specHeight);
					inviteLayout.layout(0, 0, inviteLayout.getMeasuredWidth(), inviteLayout.getMeasuredHeight());
					Bitmap bitmap = Bitmap.createBitmap(inviteLayout.getWidth(), inviteLayout.getHeight(), Bitmap.Config.ARGB_8888);
					inviteLayout.draw(new Canvas(bitmap));
					// The share name comes from the level plus the link's hash, so the same user
					// and link always produce the same name.
					AppUtils.shareImage(DrarobexPromotionActivity.this, bitmap, String.valueOf(Math.abs(UserManager.getInstance().getVipLevel() + URL.hashCode())));
					// The bitmap is recycled right after sharing, so shareImage must be finished
					// reading the pixels before it returns.
					bitmap.recycle();
					break;
				default:
					break;
			}
		};
		titleBar.setRightButtonSimple(R.drawable.promotion_manager, 0, listener);
		copyButton.setOnClickListener(listener);
		downloadButton.setOnClickListener(listener);
		saveQrButton.setOnClickListener(listener);
	}
}
