/*
 * Runs the prize wheel screen: it shows the draw count or a countdown, fetches the participant and
 * trigger counts, and spins the wheel on tap. A tap starts an endless linear spin and calls
 * requestDraw. SpinResultCallback then replaces that animator with a decelerating spin to the won
 * slot. SpinEndListener refreshes the labels, reruns updateCountdown and opens showResultDialog,
 * whose continue button can start the next round. The public fields are shared with these
 * callbacks and with CountInfoCallback, and returning from the login or charge screen runs
 * refreshInfo again.
 */
package com.drarobex.main.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.ArrayMap;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.StringDecoder;
import unnamed.AppUtils;
import unnamed.AppBootstrap;
import unnamed.ApiUrls;
import unnamed.UserManager;
import unnamed.RequestTask;

//转盘
public class DrarobexLotteryActivity extends BaseActivity {
	public TextView countText;//显示抽奖次数的文本
	public TextView showText;//显示抽奖次数文本前的文字
	public ImageView startView;//点击手机抽奖的图片
	public Button registerButton;//注册按钮
	public Button chargeButton;//去充值按钮
	public ImageView rotateView;//转盘图片
	/**
	 * This is replaced on every spin and is null until the first tap, so the tap handler and the
	 * dialog check it before use.
	 */
	public ObjectAnimator rotateAnimator;//转盘转动的动画
	public CountDownTimer countdownTimer;//倒计时对象
	public TextView peopleText;//惊喜金参与人数显示
	public TextView timeText;//惊喜时刻今日触发次数显示

	/**
	 * These are volatile because CountInfoCallback and SpinResultCallback write them before
	 * posting to the main thread, where the labels read them.
	 */
	public volatile int peopleCount = 0;//服务器的惊喜参与人数
	public volatile int timeCount = 0;//服务器的今日触发次数
	/**
	 * SpinResultCallback sets this from the draw response. SpinEndListener maps 1 to 5 to award
	 * strings and 6 to the nothing result.
	 */
	public int prizeIndex = 1;//服务器返回的抽出来的是第几个奖项
	/**
	 * Lets a countdown request one relayout on its first tick instead of on every 500 ms tick. It
	 * is reset to false whenever a new timer starts.
	 */
	public boolean layoutDone = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lottery);
		//显示抽奖次数的文本
		countText = findViewById(R.id.lottery_count);
		//点击手机抽奖的图片
		startView = findViewById(R.id.lottery_start);
		//显示抽奖次数文本前的文字
		showText = findViewById(R.id.lottery_show);
		//惊喜金参与人数显示
		peopleText = findViewById(R.id.lottery_people);
		//惊喜时刻今日触发次数显示
		timeText = findViewById(R.id.lottery_time);
		//转盘图片
		rotateView = findViewById(R.id.lottery_rotate);
		//注册按钮
		registerButton = findViewById(R.id.lottery_register_button);
		//去充值按钮
		chargeButton = findViewById(R.id.lottery_charge_button);
		//判断是否已经注册
		if (UserManager.getInstance().hasCredentials()) {
			// A registered user cannot press register again. refreshInfo repeats this check after
			// the login screen returns.
			registerButton.setEnabled(false);
			registerButton.setText(R.string.app_completed);
		} else {//没有注册过
			registerButton.setEnabled(true);
			registerButton.setText(R.string.app_go_register);
		}
		//从session里面取出抽奖次数，显示
		countText.setText(String.valueOf(UserManager.getInstance().getCoins()));
		/*
		 * 点击事件
		 * 注册-》跳转到注册界面
		 * 去充值-》跳转到充值界面
		 * 抽奖转盘
		 * 如果动画没有正在执行，判断可用的抽奖次数
		 * 可用次数大于0，转盘
		 * 小于1，显示“继续加油”对话框
		 */
		View.OnClickListener listener = view -> {
			if (view == registerButton) {
				// Both launches use request code 1, so onActivityResult refreshes the info after
				// either screen closes.
				startActivityForResult(new Intent(this, DrarobexLoginActivity.class).putExtra(StringDecoder.decode("", ""), 2), 1);
			} else if (view == chargeButton) {
				startActivityForResult(new Intent(DrarobexLotteryActivity.this, DrarobexChargeActivity.class), 1);
			} else if (view == startView) {
				// Taps during a running spin are ignored, so this button keeps only one draw
				// request in flight.
				if (rotateAnimator != null && rotateAnimator.isRunning()) {
					return;
				}
				if (UserManager.getInstance().getAvailableCount() < 1) {
					// With no draws left, the dialog offers invite and charge instead of a spin.
					showResultDialog(R.string.lottery_later, getString(R.string.lottery_later_content));
					return;
				}
				// The wheel makes one full turn per 1000 ms and repeats until SpinResultCallback
				// or an error cancels it, so it keeps spinning while the draw request is pending.
				rotateAnimator = ObjectAnimator.ofFloat(rotateView, StringDecoder.decode("", ""), 0f, 360f);
				rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
				rotateAnimator.setDuration(1000);
				rotateAnimator.setInterpolator(new LinearInterpolator());
				rotateAnimator.start();
				requestDraw();
			}
		};
		registerButton.setOnClickListener(listener);
		chargeButton.setOnClickListener(listener);
		startView.setOnClickListener(listener);
		// The countdown is first set up from local session data. When its callback runs,
		// refreshInfo replaces countText with the available count from UserManager.
		updateCountdown();
		refreshInfo();
	}

	/*
	 * 刷新信息
	 */
	public final void refreshInfo() {
		// The button is flipped only once, so a user who just logged in on the login screen sees
		// it disabled here.
		if (UserManager.getInstance().hasCredentials() && registerButton.isEnabled()) {
			registerButton.setEnabled(false);
			registerButton.setText(R.string.app_completed);
		}
		//向服务器请求数据
		RequestTask task = new RequestTask();
		// Only types 0 and 5 are handled; any other event type is ignored. Parse errors are only
		// printed, so the labels keep their old values.
		task.withHttpEvent((request, type, data) -> {
			switch (type) {
				case 0://请求出错
					AppBootstrap.runOnMainThread(() -> Toast.makeText(DrarobexLotteryActivity.this, getString(R.string.get_lottery_count_fail), Toast.LENGTH_SHORT).show());
					break;
				case 5://请求成功，处理返回的数据
					try {
						//服务器请求成功，解析jsonObject
						AppUtils.fetchWithCallback((String) data, new CountInfoCallback(DrarobexLotteryActivity.this));
					} catch (Throwable e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
			}
		});
		// The request is signed with an empty parameter map, the same way requestDraw signs its
		// request.
		task.send(ApiUrls.getLotteryInfoUrl(), ApiUrls.signParams(new ArrayMap<>()));
	}

	/*
	 * 转盘，以及显示惊喜金参与人数和惊喜时刻今日触发次数
	 */
	public final void requestDraw() {
		RequestTask task = new RequestTask();
		// Every failure path cancels rotateAnimator on the main thread, which stops the endless
		// spin started by the tap. On success, SpinResultCallback cancels it itself.
		task.withHttpEvent((request, type, data) -> {
			switch (type) {
				case 0://请求出错
					AppBootstrap.runOnMainThread(() -> {
						Toast.makeText(DrarobexLotteryActivity.this, getString(R.string.login_activity_fail), Toast.LENGTH_SHORT).show();
						rotateAnimator.cancel();
					});
					break;
				case 5://请求成功，解析数据
					try {
						// User info is parsed from the same response text before it is handed to
						// SpinResultCallback.
						UserManager.getInstance().parseUserInfo((String) data, null);
						AppUtils.fetchWithCallback((String) data, new SpinResultCallback(DrarobexLotteryActivity.this));
					} catch (Throwable e) {
						e.printStackTrace();
						AppBootstrap.runOnMainThread(() -> {
							Toast.makeText(DrarobexLotteryActivity.this, getString(R.string.login_activity_fail), Toast.LENGTH_SHORT).show();
							rotateAnimator.cancel();
						});
					}
					break;
				default:
					break;
			}
		});
		task.send(ApiUrls.getLotteryDrawUrl(), ApiUrls.signParams(new ArrayMap<>()));
	}

	/*
	 * 更新倒计时
	 */
	public final void updateCountdown() {
		// There are two cases. A pending wait of over one second with zero coins shows a live
		// countdown; otherwise the label shows coins plus one.
		long remaining = UserManager.getInstance().getPendingRemaining();
		if (remaining > 1000 && UserManager.getInstance().getCoins() == 0) {//倒计时还有时间，而且抽奖次数为0
			showText.setText(R.string.lottery_countdown);
			// Minutes are remaining / 60000 and seconds are remaining % 60000 / 1000, so 125000 ms
			// gives 2 and 5.
			countText.setText(String.format(StringDecoder.decode("", ""), remaining / 60000) + StringDecoder.decode("", "") + String.format(StringDecoder.decode("", ""), remaining % 60000 / 1000));//继续倒计时
			countText.requestLayout();
			// Any earlier timer is cancelled first, so two timers never write countText at once.
			// This matters because SpinEndListener calls this method after every spin.
			if (countdownTimer != null) {
				countdownTimer.cancel();
			}
			layoutDone = false;
			// The timer reads getPendingRemaining again instead of reusing remaining. It ticks
			// every 500 ms so the seconds display never skips a value.
			countdownTimer = new CountDownTimer(UserManager.getInstance().getPendingRemaining(), 500) {
				@Override
				public void onTick(long millisUntilFinished) {
					long min = (millisUntilFinished / 60000), sec = millisUntilFinished % 60000 / 1000;
					countText.setText(String.format(StringDecoder.decode("", ""), min) + StringDecoder.decode("", "") + String.format(StringDecoder.decode("", ""), sec));
					if (!layoutDone) {
						countText.requestLayout();
						layoutDone = true;
					}
				}

				@Override
				public void onFinish() {
					// When the wait runs out, the label shows 1 directly without rereading
					// UserManager.
					showText.setText(R.string.lottery_num);//领取完毕后，显示可用的抽奖次数
					countText.setText(String.valueOf(1));
					countText.requestLayout();
				}
			}.start();
		} else {//没有倒计时，显示可用的抽奖次数
			showText.setText(R.string.lottery_num);
			// For example, 2 coins shows 3.
			countText.setText(String.valueOf(UserManager.getInstance().getCoins() + 1));
		}
	}

	/*
	 * 显示弹出的抽奖事件对话框
	 * 有去邀请朋友、去充值、继续加油按钮
	 */
	public final void showResultDialog(int title, String content) {
		Dialog dialog = new Dialog(this, R.style.dialog_default);
		dialog.setContentView(R.layout.lottery_dialog_layout);
		//标题
		TextView titleView = dialog.findViewById(R.id.lottery_dialog_title);
		//内容
		TextView contentView = dialog.findViewById(R.id.lottery_dialog_content);
		//去邀请
		TextView inviteView = dialog.findViewById(R.id.lottery_dialog_button1);
		//去充值
		TextView depositView = dialog.findViewById(R.id.lottery_dialog_button2);
		//继续发力
		TextView continueView = dialog.findViewById(R.id.lottery_dialog_button3);
		titleView.setText(title);
		contentView.setText(content);
		inviteView.setOnClickListener(view -> startActivity(new Intent(DrarobexLotteryActivity.this, DrarobexInviteFriendActivity.class)));
		depositView.setOnClickListener(view -> startActivity(new Intent(DrarobexLotteryActivity.this, DrarobexChargeActivity.class)));
		//判断可用的抽奖次数
		if (UserManager.getInstance().getAvailableCount() <= 0) {
			continueView.setText(R.string.lottery_dialog_4);
			continueView.setOnClickListener(view -> dialog.dismiss());
		} else {
			continueView.setOnClickListener(view -> {
				dialog.dismiss();
				if (rotateAnimator != null) {
					rotateAnimator.cancel();
				}
				rotateAnimator = ObjectAnimator.ofFloat(rotateView, StringDecoder.decode("", ""), 0f, 360f);
				rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
				rotateAnimator.setDuration(1000);
				rotateAnimator.setInterpolator(new LinearInterpolator());
				rotateAnimator.start();
				requestDraw();
			});
		}
		// Any error from show is printed and the dialog is dropped, so the caller never sees it.
		try {
			dialog.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Stops the timer so its ticks no longer write to this activity's views after destruction.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		super.onDestroy();
	}

	/*
	 * 返回后刷新抽奖信息
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This runs for every result, whatever the requestCode or resultCode, so both the login
		// screen and the charge screen trigger a refresh.
		refreshInfo();
		super.onActivityResult(requestCode, resultCode, data);
	}
}
