/*
 * Shows a QR code built from the user's share title and connects five views to one click listener.
 * Four of the views open social links through AppUtils.openActivityLink. The fifth builds and
 * shares the invite card off the main thread and then confirms with a toast.
 */
package com.drarobex.main.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.StringDecoder;
import unnamed.AppUtils;
import unnamed.AppBootstrap;
import unnamed.QrCodeMaker;
import unnamed.UserManager;
import unnamed.BackgroundExecutor;

//防止丢失
public class DrarobexLossPreventionActivity extends BaseActivity {
	/**
	 * These are public static and not final, so any code that reassigns them changes the link that
	 * every later click in this activity opens.
	 */
	public static String facebookUrl = StringDecoder.decode("", "");
	public static String instagramUrl = StringDecoder.decode("", "");
	public static String twitterUrl = StringDecoder.decode("", "");
	public static String telegramUrl = StringDecoder.decode("", "");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loss_prevention);
		// The QR encodes UserManager's share title at 156 dp, and the launcher icon is passed as
		// the third argument to createQrBitmap.
		ImageView qrImageView = findViewById(R.id.loss_prevention_qr);
		//生成二维码图片
		Bitmap qrBitmap = QrCodeMaker.createQrBitmap(UserManager.getInstance().getShareTitle(), AppUtils.dpToPxForApp(156), BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
		qrImageView.setImageBitmap(qrBitmap);
		/*
		 * 点击事件
		 * 保存二维码
		 * Facebook
		 * Instagram
		 * Twitter
		 * Telegram
		 */
		View.OnClickListener listener = view -> {
			switch (view.getId()) {
				case R.id.facebook_view://Facebook
					AppUtils.openActivityLink(this, facebookUrl, StringDecoder.decode("", ""));
					break;
				case R.id.instagram_view://Instagram
					AppUtils.openActivityLink(this, instagramUrl, StringDecoder.decode("", ""));
					break;
				case R.id.twitter_view://Twitter
					AppUtils.openActivityLink(this, twitterUrl, StringDecoder.decode("", ""));
					break;
				case R.id.telegram_view://Telegram
					// Telegram is the only link opened with a null third argument.
					AppUtils.openActivityLink(this, telegramUrl, null);
					break;
				case R.id.loss_prevention_save://保存二维码
					// shareInviteCard runs on BackgroundExecutor. The toast is posted back with
					// runOnMainThread because Toast must be shown from the main thread. It appears
					// once shareInviteCard returns, without checking any result.
					BackgroundExecutor.execute(() -> {
						AppUtils.shareInviteCard();
						AppBootstrap.runOnMainThread(() -> Toast.makeText(DrarobexLossPreventionActivity.this, getString(R.string.loss_prevention_save_qr), Toast.LENGTH_SHORT).show());
					});
					break;
				default:
					break;
			}
		};
		// One listener serves all five views and dispatches on view id, so a new button needs both
		// a case in the switch and a setOnClickListener call here.
		findViewById(R.id.facebook_view).setOnClickListener(listener);
		findViewById(R.id.instagram_view).setOnClickListener(listener);
		findViewById(R.id.twitter_view).setOnClickListener(listener);
		findViewById(R.id.telegram_view).setOnClickListener(listener);
		findViewById(R.id.loss_prevention_save).setOnClickListener(listener);
	}
}
