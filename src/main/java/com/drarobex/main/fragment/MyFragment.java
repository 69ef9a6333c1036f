/*
 * Builds and keeps up the account page. onCreateView inflates the layout, creates one shared click
 * listener, binds the views and fills in the user info. onResume then re-syncs the user text, the
 * red dots, the VIP card and a broadcast receiver that onPause removes again. The data is read
 * from the UserManager singleton and AppBootstrap on each refresh, and the VIP refresh ends by
 * restarting the lottery countdown, which either counts down a wait or pulses the lottery button.
 * The service grid is rebuilt from a fixed item list three cells per row, and the page's tappable
 * views go to the one listener, which dispatches on view id; actions needing an account pass
 * through requireLogin, which first fetches a session when none exists.
 */
package com.drarobex.main.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.abjlvcha.main.R;
import com.drarobex.main.activity.DrarobexAboutActivity;
import com.drarobex.main.activity.DrarobexChangePasswordActivity;
import com.drarobex.main.activity.DrarobexChargeActivity;
import com.drarobex.main.activity.DrarobexCommonProblemActivity;
import com.drarobex.main.activity.DrarobexForgetPasswordActivity;
import com.drarobex.main.activity.DrarobexIconMaskActivity;
import com.drarobex.main.activity.DrarobexInviteFriendActivity;
import com.drarobex.main.activity.DrarobexLoginActivity;
import com.drarobex.main.activity.DrarobexLossPreventionActivity;
import com.drarobex.main.activity.DrarobexLotteryActivity;
import com.drarobex.main.activity.DrarobexPromotionManagerActivity;
import com.drarobex.main.activity.DrarobexSettingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AccountCallback;
import unnamed.ApiUrls;
import unnamed.AppBootstrap;
import unnamed.AppUtils;
import unnamed.DialogFactory;
import unnamed.GridItem;
import unnamed.RequestTask;
import unnamed.NetworkUtils;
import unnamed.CompletionCallback;
import unnamed.ProgressDialog;
import unnamed.UserManager;
import unnamed.StringDecoder;
import unnamed.ConfirmDialog;
import unnamed.DebugLog;

public class MyFragment extends BaseFragment {

    /**
     * Created once by initClickListener and handed to the bound views and grid cells. It must
     * exist before bindViews runs, or those views would receive null and ignore taps.
     */
    public View.OnClickListener clickListener = null;
    /**
     * Set true at the end of bindViews. refreshRedDots and refreshUserInfo return early until
     * then, because the view fields they use would still be null.
     */
    public boolean viewsInitialized = false;
    /**
     * personIdView shows UserManager.getVipLevel as text, or a decoded placeholder for -1.
     * onResume compares against that text to decide whether to refresh.
     */
    public TextView personNameView, personIdView, vipStateView, vipActivateView, vipDescView;

    public TextView lotterySecondText, lotteryMinuteText;
    public ImageView redDot;
    public ImageView vipStateIcon;
    public TextView inviteFriendsView;
    public ViewGroup serviceGroup;
    public ViewGroup rootView;
    public ViewGroup vipHeadGroup;
    public ViewGroup vipBottomGroup;
    public View shareView;
    /**
     * Countdown to the next lottery draw. startLotteryCountdown cancels the held timer before
     * making a new one, so an earlier timer stops updating the minute and second fields.
     */
    public CountDownTimer lotteryTimer;
    /**
     * Endless pulse on lotteryGoView. It is cancelled when a countdown starts, in onPause, and
     * before resetLottery builds a replacement.
     */
    public AnimatorSet lotteryAnimator;
    /**
     * Set by registerLogoutReceiver and nulled in onPause, so each resume after a pause registers
     * a fresh receiver, and a repeat call without a pause registers nothing new.
     */
    public BroadcastReceiver logoutReceiver;
    public View lotteryGoView;
    public ImageView customerServiceRedDot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root's layout attributes from XML are not applied; the fragment
        // framework attaches the returned view itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.my_fragment_layout, null);
        // Order matters here. The listener must exist before bindViews attaches it, and bindViews
        // must set viewsInitialized before refreshUserInfo, which otherwise does nothing.
        initClickListener();
        bindViews(rootView);
        refreshUserInfo();
        return rootView;
    }

    /**
     * Caches the view references used by every later refresh, wires the fixed header and card
     * buttons to clickListener, and sets the first red dot states; grid cells are wired separately
     * in addGridItems.
     */
    private void bindViews(ViewGroup rootView) {
        personNameView = rootView.findViewById(R.id.my_fragment_person_name);
        shareView = rootView.findViewById(R.id.my_fragment_share);
        personIdView = rootView.findViewById(R.id.my_fragment_person_id);
        vipStateView = rootView.findViewById(R.id.my_fragment_vip_state);
        vipStateIcon = rootView.findViewById(R.id.my_fragment_vip_state_view);
        vipActivateView = rootView.findViewById(R.id.my_fragment_vip_activate);
        vipHeadGroup = rootView.findViewById(R.id.my_fragment_vip_head_group);
        vipDescView = rootView.findViewById(R.id.my_fragment_vip_des);
        lotteryMinuteText = rootView.findViewById(R.id.lottery_minute);
        lotterySecondText = rootView.findViewById(R.id.lottery_second);
        lotteryGoView = rootView.findViewById(R.id.my_fragment_lottery_go);
        inviteFriendsView = rootView.findViewById(R.id.my_fragment_invite_friends);
        vipBottomGroup = rootView.findViewById(R.id.my_fragment_vip_bottom_group);
        serviceGroup = rootView.findViewById(R.id.my_fragment_more_service_group);
        redDot = rootView.findViewById(R.id.my_fragment_red);
        customerServiceRedDot = rootView.findViewById(R.id.my_fragment_cus_red);
        rootView.findViewById(R.id.my_fragment_invitation_code_copy).setOnClickListener(clickListener);
        rootView.findViewById(R.id.my_fragment_icon_mask).setOnClickListener(clickListener);

        rootView.findViewById(R.id.my_fragment_feedback).setOnClickListener(clickListener);
        rootView.findViewById(R.id.my_fragment_buy).setOnClickListener(clickListener);
        rootView.findViewById(R.id.my_fragment_lottery).setOnClickListener(clickListener);
        rootView.findViewById(R.id.my_fragment_vip_activate_group).setOnClickListener(clickListener);
        rootView.findViewById(R.id.my_fragment_setting).setOnClickListener(clickListener);
        shareView.setOnClickListener(clickListener);
        //invite
        inviteFriendsView.setOnClickListener(clickListener);
        // The red dot follows getAvailableCount, the same count startLotteryCountdown checks. A
        // count of 1 or more shows it, and 0 or below hides it.
        if (UserManager.getInstance().getAvailableCount() > 0) {
            redDot.setVisibility(View.VISIBLE);
        } else {
            redDot.setVisibility(View.GONE);
        }
        // customerServiceRedDot follows AppBootstrap.isStoredFlag; refreshRedDots repeats both
        // checks on each resume.
        if (AppBootstrap.isStoredFlag()) {
            customerServiceRedDot.setVisibility(View.VISIBLE);
        } else {
            customerServiceRedDot.setVisibility(View.GONE);
        }
        viewsInitialized = true;
    }

    /**
     * Asks for confirmation before logging out. The dialog is dismissed first, then
     * UserManager.logout runs inside the positive-button handler.
     */
    private void showLogoutDialog() {
        ConfirmDialog dialog = DialogFactory.createDialog(getActivity());
        dialog.setTitle(R.string.my_fragment_logout_alert_title);
        dialog.setConfirmText(getString(R.string.my_fragment_logout_alert_logout));
        dialog.setContentText(R.string.my_fragment_logout_alert_content);
        dialog.setOnPositiveButtonClickListener(v -> {
            dialog.dismiss();
            UserManager.getInstance().logout();
        });
        dialog.show();
    }

    /**
     * 初始化点击事件
     */
    private void initClickListener() {
        // The lambda is built once per fragment instance. Later calls keep the existing listener,
        // so views bound again after a new onCreateView share it.
        if (clickListener == null) {
            clickListener = (View v) -> {
                // Rapid repeat taps are dropped before dispatch, so one quick double tap does not
                // start the same screen or request twice.
                if (AppUtils.isFastDoubleClick()) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.make_money:
                        startActivity(new Intent(getActivity(), DrarobexInviteFriendActivity.class));
                        break;
                    case R.id.my_fragment_person_name:
                        startActivity(new Intent(getActivity(), DrarobexLoginActivity.class));
                        break;
                    case R.id.my_fragment_invitation_code_copy:
                        // Copies whatever personIdView shows, which refreshUserInfo fills from
                        // getVipLevel or a decoded placeholder. The service name and clip label
                        // both come from StringDecoder.
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(StringDecoder.decode("", ""));
                        ClipData clip = ClipData.newPlainText(StringDecoder.decode("", ""), personIdView.getText());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getActivity(), getString(R.string.my_fragment_copy_id), Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.my_fragment_buy:
                    case R.id.my_fragment_vip_activate_group:
                        //跳到充值页面
                        startActivity(new Intent(getActivity(), DrarobexChargeActivity.class));
                        break;
                    case R.id.my_fragment_vip_bottom_group:
                    case R.id.my_fragment_invite_friends:
                    case R.id.my_fragment_share://邀请好友
                        // The invite screen needs a session. requireLogin runs
                        // InviteFriendCallback at once when logged in, or after requestSession
                        // completes; the callback's failure path shows the no-account toast.
                        requireLogin(new InviteFriendCallback(this));
                        break;
                    case R.id.my_fragment_change_password://修改密码
                        // Without credentials the tap ends here with a registration hint, and no
                        // screen opens.
                        if (!UserManager.getInstance().hasCredentials()) {//未登录
                            Toast.makeText(getActivity(), getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        startActivity(new Intent(getActivity(), DrarobexChangePasswordActivity.class));
                        break;
                    case R.id.my_fragment_account_security://账号安全
                        if (!UserManager.getInstance().hasCredentials()) {//未登录
                            Toast.makeText(getActivity(), getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Passes the same credential gate as the password case, then opens the
                        // forget-password screen with EXTRA_ACCOUNT_SECURITY set to true.
                        Intent intent = new Intent(getActivity(), DrarobexForgetPasswordActivity.class);
                        intent.putExtra(DrarobexForgetPasswordActivity.EXTRA_ACCOUNT_SECURITY, true);
                        startActivity(intent);
                        break;
                    case R.id.my_fragment_lottery:
                        startActivity(new Intent(getActivity(), DrarobexLotteryActivity.class));
                        break;
                    case R.id.my_fragment_setting:
                        startActivity(new Intent(getActivity(), DrarobexSettingActivity.class));
                        break;
                    case R.id.my_fragment_about:
                        startActivity(new Intent(getActivity(), DrarobexAboutActivity.class));
                        break;
                    case R.id.my_fragment_common_problem:
                        startActivity(new Intent(getActivity(), DrarobexCommonProblemActivity.class));
                        break;
                    case R.id.my_fragment_check_update:
                        // The update check reacts to two event actions: 0 shows a network-error
                        // toast on the top activity, and 5 hands the returned string to
                        // AppUtils.downloadApk with an UpdateCheckCallback. Any other action is
                        // ignored.
                        RequestTask task = new RequestTask().withHttpEvent((requestHandle, action, object) -> {
                            switch (action) {
                                case 0:
                                    AppBootstrap.runOnMainThread(() -> Toast.makeText(AppBootstrap.getTopActivity(), AppBootstrap.getString(R.string.web_fragment_network_error), Toast.LENGTH_SHORT).show());

                                    break;
                                case 5:
                                    String resultVer = (String) object;
                                    AppUtils.downloadApk(resultVer, new UpdateCheckCallback(MyFragment.this));
                                    break;
                            }
                        });
                        // The request body is ApiUrls.signParams applied to an empty map, so only
                        // the entries signParams adds are sent.
                        task.postWithParams(ApiUrls.getUpdateCheckUrl(), ApiUrls.signParams(new HashMap<>()));
                        break;
                    case R.id.my_fragment_icon_mask://图标遮罩
                        startActivity(new Intent(getActivity(), DrarobexIconMaskActivity.class));
                        break;
                    case R.id.my_fragment_feedback://反馈
                        // Feedback shows AppBootstrap's notice for this activity, if one exists,
                        // instead of opening a screen.
                        AppBootstrap.showNoticeIfAny(getActivity());

                        break;
                    case R.id.agent_manager:
                        // agent_manager and voucher open the base URL joined with a decoded path,
                        // without finishing the current screen.
                        AppUtils.openLinkNoFinishDefault(getActivity(), ApiUrls.getBaseUrl() + StringDecoder.decode("", ""));
                        break;
                    case R.id.promotion_manager:
                        startActivity(new Intent(getActivity(), DrarobexPromotionManagerActivity.class));
                        break;
                    case R.id.voucher:
                        AppUtils.openLinkNoFinishDefault(getActivity(), ApiUrls.getBaseUrl() + StringDecoder.decode("", ""));
                        break;
                    case R.id.logout_icon:
                        // Logout is offered only to accounts with credentials; otherwise the tap
                        // does nothing.
                        if (UserManager.getInstance().hasCredentials()) {
                            showLogoutDialog();
                        }
                        break;
                    case R.id.my_fragment_loss_prevention:
                        startActivity(new Intent(getActivity(), DrarobexLossPreventionActivity.class));
                        break;
                    case R.id.tg_icon:
                        // tg_icon reuses the link field held by DrarobexLossPreventionActivity.
                        AppUtils.openActivityLink(getActivity(), DrarobexLossPreventionActivity.telegramUrl, null);
                        break;
                    case R.id.my_fragment_check_ip:
                        // The IP check and the speed test open a fully decoded URL rather than one
                        // built on the base URL.
                        AppUtils.openLinkNoFinishDefault(getActivity(), StringDecoder.decode("", ""));
                        break;
                    case R.id.my_fragment_test_speed://测速入口
                        AppUtils.openLinkNoFinishDefault(getActivity(), StringDecoder.decode("", ""));
                        break;
                }
            };
        }
    }

    /**
     * Resets AppBootstrap.running and stops any earlier timer, then picks one of two displays.
     * With no draws available it cancels the pulse and counts down getPendingRemaining, calling
     * resetLottery at the end; with draws available it goes straight to resetLottery, which starts
     * the pulse.
     */
    public final void startLotteryCountdown() {
        AppBootstrap.running = false;
        if (lotteryTimer != null) {
            lotteryTimer.cancel();
        }
        if (UserManager.getInstance().getAvailableCount() <= 0) {
            if (lotteryAnimator != null)
                lotteryAnimator.cancel();
            // Ticks every 500 ms, and each tick splits the remaining time. For example, 125,400 ms
            // gives minute 2, and 125,400 % 60,000 = 5,400 gives second 5; both are formatted with
            // a decoded pattern.
            lotteryTimer = new CountDownTimer(UserManager.getInstance().getPendingRemaining(), 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long minute = millisUntilFinished / (1000 * 60);
                    long second = millisUntilFinished % (1000 * 60) / 1000;
                    if (lotteryMinuteText != null) {
                        lotteryMinuteText.setText(String.format(StringDecoder.decode("", ""), minute));
                        lotterySecondText.setText(String.format(StringDecoder.decode("", ""), second));
                    }
                }

                @Override
                public void onFinish() {
                    resetLottery();
                }
            };
            lotteryTimer.start();
        } else {
            resetLottery();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only when the shown vip level or name no longer matches UserManager, for
        // example after logging in on another screen. Skipping it avoids refreshUserInfo's full
        // grid rebuild.
        if (!String.valueOf(UserManager.getInstance().getVipLevel()).equals(personIdView.getText()) || !personNameView.getText().equals(UserManager.getInstance().getMobile())) {
            refreshUserInfo();
        }
        // The red dots, VIP card and receiver are refreshed on every resume, whether or not the
        // user info changed.
        refreshRedDots();
        refreshVipState();
        registerLogoutReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume starts them again through refreshVipState
        if (lotteryTimer != null) {
            lotteryTimer.cancel();
        }
        if (lotteryAnimator != null) {
            lotteryAnimator.cancel();
        }
        // A failed unregister, such as for a receiver that was never registered, is only logged.
        // finally clears the field either way, so the next onResume registers anew.
        if (logoutReceiver != null) {
            try {
                getActivity().unregisterReceiver(logoutReceiver);
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
            } finally {
                logoutReceiver = null;
            }
        }
    }

    /**
     * Each dot's visibility is written only when it differs from the wanted state, so repeated
     * resumes leave views that are already right untouched.
     */
    public void refreshRedDots() {
        if (!viewsInitialized) {
            return;
        }
        if (AppBootstrap.isStoredFlag()) {
            if (customerServiceRedDot.getVisibility() != View.VISIBLE) {
                customerServiceRedDot.setVisibility(View.VISIBLE);
            }
        } else {
            if (customerServiceRedDot.getVisibility() != View.GONE) {
                customerServiceRedDot.setVisibility(View.GONE);
            }
        }
        if (UserManager.getInstance().getAvailableCount() > 0) {
            if (redDot.getVisibility() != View.VISIBLE) {
                redDot.setVisibility(View.VISIBLE);
            }
        } else {
            if (redDot.getVisibility() != View.GONE) {
                redDot.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Clears the countdown text to a decoded string and starts a fresh pulse on the go button. The
     * old animator is cancelled first, so it stops before the new set starts on the same view.
     */
    public final void resetLottery() {
        if (lotteryMinuteText != null) {
            lotteryMinuteText.setText(StringDecoder.decode("", ""));
            lotterySecondText.setText(StringDecoder.decode("", ""));
        }
        if (lotteryGoView != null) {
            if (lotteryAnimator != null) {
                lotteryAnimator.cancel();
            }
            lotteryAnimator = new AnimatorSet();
            // Both animators run 1 → 1.1 → 1 on properties named by decoded strings and repeat
            // forever; setDuration on the set gives each cycle 500 ms.
            ValueAnimator scaleX = ObjectAnimator.ofFloat(lotteryGoView, StringDecoder.decode("", ""), 1f, 1.1f, 1f);
            ValueAnimator scaleY = ObjectAnimator.ofFloat(lotteryGoView, StringDecoder.decode("", ""), 1f, 1.1f, 1f);
            scaleX.setRepeatCount(ValueAnimator.INFINITE);
            scaleY.setRepeatCount(ValueAnimator.INFINITE);
            lotteryAnimator.setDuration(500);
            lotteryAnimator.play(scaleX).with(scaleY);
            lotteryAnimator.start();
        }
    }

    /**
     * Fills the name and number rows from one of three account states, checked in order: not
     * logged in, logged in but needing a phone bind, or having credentials. A session matching
     * none of them leaves the name row as it was.
     */
    public void refreshUserInfo() {
        if (!viewsInitialized) {
            return;
        }
        if (!UserManager.getInstance().isLoggedIn()) {
            // Visitors see the visitor label, and tapping the name opens the login screen through
            // the shared listener's my_fragment_person_name case.
            personNameView.setText(R.string.my_fragment_visitor);
            personNameView.setOnClickListener(clickListener);
            Drawable leftImg = getActivity().getDrawable(R.drawable.my_fragment_login_right_icon);
            leftImg.setBounds(0, 0, leftImg.getMinimumWidth(), leftImg.getMinimumHeight());

        } else if (UserManager.getInstance().needsPhoneBind()) {
            personNameView.setText(R.string.my_fragment_visitor);
            personNameView.setOnClickListener(clickListener);
            personIdView.setText(String.valueOf(UserManager.getInstance().getVipLevel()));
            Drawable leftImg = getActivity().getDrawable(R.drawable.my_fragment_login_right_icon);
            leftImg.setBounds(0, 0, leftImg.getMinimumWidth(), leftImg.getMinimumHeight());
        } else if (UserManager.getInstance().hasCredentials()) {
            personNameView.setText(UserManager.getInstance().getMobile());
            // With credentials the name shows the mobile number, and the login tap is removed.
            personNameView.setOnClickListener(null);
            personIdView.setText(String.valueOf(UserManager.getInstance().getVipLevel()));
            Drawable leftImg = getActivity().getDrawable(R.drawable.my_fragment_logout_right_icon);
            leftImg.setBounds(0, 0, leftImg.getMinimumWidth(), leftImg.getMinimumHeight());
        }
        // This last step overrides the text set per branch. A -1 from getVipLevel shows a decoded
        // placeholder, and any other value is shown as a number.
        if (UserManager.getInstance().getVipLevel() != -1) {
            personIdView.setText(String.valueOf(UserManager.getInstance().getVipLevel()));
        } else {
            personIdView.setText(StringDecoder.decode("", ""));
        }
        // The grid is rebuilt here because addGridItems filters items on the current credential
        // and verification state.
        refreshServiceGrid();

    }

    /**
     * Clears and rebuilds the service grid in a fixed order, leaving out the loss-prevention and
     * tg items when NetworkUtils.channel equals a decoded name. With all ten items and a verified
     * user, the rows hold 3, 3, 3 and 1 cells.
     */
    public final void refreshServiceGrid() {
        serviceGroup.removeAllViews();
        ArrayList<GridItem> items = new ArrayList<>();
        items.add(new GridItem(R.id.agent_manager, R.drawable.agent_manager, R.string.agent_manager));
        items.add(new GridItem(R.id.make_money, R.drawable.make_money, R.string.my_fragment_promotion_rebate));
        items.add(new GridItem(R.id.promotion_manager, R.drawable.promotion_manager, R.string.promotion_manager));
        items.add(new GridItem(R.id.voucher, R.drawable.voucher, R.string.voucher));
        if (!StringDecoder.decode("", "").equals(NetworkUtils.channel)) {
            items.add(new GridItem(R.id.my_fragment_loss_prevention, R.drawable.my_fragment_loss_prevention, R.string.my_fragment_loss_prevention));
        }
        items.add(new GridItem(R.id.my_fragment_common_problem, R.drawable.my_fragment_common_problem, R.string.my_fragment_common_problem));
        items.add(new GridItem(R.id.my_fragment_check_ip, R.drawable.my_fragment_check_ip, R.string.my_fragment_check_ip));
        items.add(new GridItem(R.id.my_fragment_test_speed, R.drawable.my_fragment_test_speed, R.string.test_speed));
        items.add(new GridItem(R.id.my_fragment_check_update, R.drawable.my_fragment_check_update, R.string.check_update));
        if (!StringDecoder.decode("", "").equals(NetworkUtils.channel)) {
            items.add(new GridItem(R.id.tg_icon, R.drawable.tg_icon, R.string.add_tg_group));
        }
        addGridItems(serviceGroup, items, clickListener);
    }

    /**
     * 刷新vip状态
     */
    public void refreshVipState() {
        // color starts as black and stays black for non-VIP users; the VIP branches replace it,
        // and the time spans below reuse it.
        int color = R.color.black_color;
        boolean available = UserManager.getInstance().isValidityActive();
        // isValidityActive selects the paid styling. Within it, getApiVersion 1 gives the VIP
        // look, and any other value gives the SVIP look.
        if (available) {// 正式vip
            //背景
            vipHeadGroup.setBackgroundResource(R.drawable.my_fragment_vip_head_background);
            vipBottomGroup.setBackgroundResource(R.drawable.my_fragment_vip_bottom_background);

            if (UserManager.getInstance().getApiVersion() == 1) {
                vipStateView.setText(R.string.my_fragment_vip);
                vipActivateView.setText(R.string.my_fragment_open);
                vipHeadGroup.setBackgroundResource(R.drawable.my_fragment_vip_head_background);
                vipBottomGroup.setBackgroundResource(R.drawable.my_fragment_vip_bottom_background);
                vipStateIcon.setImageResource(R.drawable.my_fragment_vip_state_icon);
                color = R.color.vip_high;
            } else {
                vipActivateView.setText(R.string.my_fragment_renewal);
                vipHeadGroup.setBackgroundResource(R.drawable.my_fragment_vip_head_background_supper);
                vipBottomGroup.setBackgroundResource(R.drawable.my_fragment_vip_bottom_background_supper);
                vipStateView.setText(R.string.my_fragment_svip);
                vipStateIcon.setImageResource(R.drawable.my_fragment_vip_state_icon_supper);
                color = R.color.svip_high;
            }
            vipStateView.setTextColor(AppBootstrap.getColor(color));
            vipDescView.setTextColor(AppBootstrap.getColor(color));
            vipDescView.setTextColor(AppBootstrap.getColor(color));
            inviteFriendsView.setTextColor(AppBootstrap.getColor(color));
        } else {
            // When validity is not active, the non-VIP look is applied only once no validity
            // remains. isCheckEnabled then picks between the free-VIP and not-VIP labels.
            long remaining = UserManager.getInstance().getRemainingValidity();
            if (remaining <= 0) {
                if (UserManager.getInstance().isCheckEnabled()) {
                    vipActivateView.setText(R.string.my_fragment_open);
                    vipStateView.setText(R.string.my_fragment_free_vip);
                } else {
                    vipActivateView.setText(R.string.my_fragment_active);
                    vipStateView.setText(R.string.my_fragment_not_vip);
                }
                vipHeadGroup.setBackgroundResource(R.drawable.my_fragment_not_vip_head_background);
                vipBottomGroup.setBackgroundResource(R.drawable.my_fragment_not_vip_bottom_background);
                vipStateIcon.setImageResource(R.drawable.my_fragment_not_vip_state_icon);
                vipStateView.setTextColor(AppBootstrap.getColor(R.color.black_color));
                vipDescView.setTextColor(AppBootstrap.getColor(R.color.black_color));
                inviteFriendsView.setTextColor(AppBootstrap.getColor(R.color.black_color));
            }
        }
        // The time text uses a fresh read and is skipped entirely for negative values.
        long validityMillis = UserManager.getInstance().getRemainingValidity();
        if (validityMillis >= 0) {
            // 计算剩余的天、小时、分钟
             String day = "";
             String hour = StringDecoder.decode("", "");
             String minute = StringDecoder.decode("", "");
            // The strict comparisons show a unit only when more than one whole unit remains.
            // Exactly 86,400,000 ms gives no day part and hour 24. 90,061,000 ms gives day 1, then
            // the remainder 3,661,000 gives hour 1, and 61,000 gives minute 1.
            if (validityMillis > 1000 * 60 * 60L * 24) {
                day = (validityMillis / (1000L * 60 * 60 * 24)) + AppBootstrap.getString(R.string.time_day);
                validityMillis = validityMillis % (1000L * 60 * 60 * 24); //天的毫秒
            }
            if (validityMillis > 1000 * 60 * 60) {
                hour = String.valueOf(validityMillis / (1000L * 60 * 60));
                validityMillis = validityMillis % (1000L * 60 * 60);//时的毫秒
            }
            if (validityMillis > 1000 * 60) {
                minute = String.valueOf(validityMillis / (1000L * 60));
            }
            String concatTime;
            // Chinese locales put a decoded separator between hour and minute; other locales use
            // the hour string resource.
            if (AppUtils.isChineseLocale()) {
                concatTime = AppBootstrap.getString(R.string.main_fragment_vip_time) + day + hour + StringDecoder.decode("", "") + minute + AppBootstrap.getString(R.string.mini);
            } else {
                concatTime = AppBootstrap.getString(R.string.main_fragment_vip_time) + day + hour + AppBootstrap.getString(R.string.hour) + minute + AppBootstrap.getString(R.string.mini);
            }

            // Marks each run of digits as 18 dp bold text in the current color, with ':' allowed
            // inside a run. A run ends at the first other character, which is left out, or at the
            // last character of the string.
            SpannableString ss = new SpannableString(concatTime);
            boolean flag = false;
            int start = 0;
            for (int len = 0; len < concatTime.length(); len++) {
                char f = concatTime.charAt(len);
                if (f >= '0' && f <= '9' && !flag) {//遇到数字
                    flag = true;
                    start = len;
                }
                if ((len == concatTime.length() - 1 || !((f >= '0' && f <= '9') || f == ':')) && flag) {//遇到非数字
                    flag = false;
                    int endIndex = len;
                    // A run reaching the last index would leave that character out of the span:
                    // for "A12" the span is [1,2) and covers only "1". In Chinese locales the end
                    // widens to the full length, giving [1,3), "12".
                    if (AppUtils.isChineseLocale() && len == concatTime.length() - 1) {
                        endIndex = concatTime.length();
                    }
                    ss.setSpan(new AbsoluteSizeSpan(AppUtils.dpToPxForApp(18)), start, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(AppBootstrap.getColor(color)), start, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new StyleSpan(Typeface.BOLD), start, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//将文字加粗显示
                }
            }
            vipDescView.setText(ss);
            vipDescView.setPadding(0, 0, 0, 0);
            vipStateIcon.setPadding(0, 0, 0, AppUtils.dpToPxForApp(3));
        }

        // With checks enabled and validityMillis at 0, the time text is replaced by the free-VIP
        // message and the padding is adjusted. By this point validityMillis holds the remainder
        // left by the day and hour steps.
        if (UserManager.getInstance().isCheckEnabled() && validityMillis == 0) {
            vipDescView.setText(R.string.free_vip_time);
            vipDescView.setPadding(0, AppUtils.dpToPxForApp(6), 0, 0);
            vipStateIcon.setPadding(0, 0, 0, AppUtils.dpToPxForApp(1));
        }
        // Every VIP refresh, whether from onResume or the broadcast receiver, ends by restarting
        // the lottery countdown.
        startLotteryCountdown();
    }

    /**
     * Lays items out in horizontal rows of up to three cells, skipping logout_icon without
     * credentials and agent_manager for unverified users. A row is added to parent when it reaches
     * three cells or at the list's last index, so the final row may be short.
     */
    public final void addGridItems(ViewGroup parent, ArrayList<GridItem> items, View.OnClickListener clickListener) {
        LinearLayout rowLayout = null;
        ViewGroup item = null;
        int rowCount = 0;
        for (int i = 0; i < items.size(); i++) {
            GridItem gridItem = items.get(i);
            if (!UserManager.getInstance().hasCredentials() && gridItem.id == R.id.logout_icon) {
               continue;
            }
            if (!UserManager.getInstance().isVerified() && gridItem.id == R.id.agent_manager) {
                    continue;
            }
            if (rowCount == 0) {
                rowLayout = createRowLayout();
            }
            rowCount++;
            item = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.my_fragment_grid_view_item, null, false);
            // Each cell takes its grid item's id, which is what clickListener switches on.
            item.setId(gridItem.id);
            ((ImageView) item.findViewById(R.id.my_fragment_grid_item_img)).setBackgroundResource(gridItem.icon);
            ((TextView) item.findViewById(R.id.my_fragment_grid_item_name)).setText(gridItem.title);

            // Zero width with weight 1, in a row whose weightSum is 3, gives each cell a third of
            // the width, even in a short last row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            rowLayout.addView(item, params);
            if (rowCount == 3 || i == items.size() - 1) {
                parent.addView(rowLayout);
                rowCount = 0;
            }
            item.setOnClickListener(clickListener);
        }
    }

    /**
     * Builds a full-width horizontal row with a 16 dp top margin; the fixed weightSum keeps cells
     * at a third of the width whatever their count.
     */
    private LinearLayout createRowLayout() {
        LinearLayout rowLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLayout.setWeightSum(3);
        params.topMargin = AppUtils.dpToPxForApp(16);
        rowLayout.setLayoutParams(params);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        return rowLayout;
    }


    /**
     * Registers one receiver while the fragment is resumed. It listens for a single decoded action
     * and refreshes the VIP card when that arrives, and a registration failure is only logged.
     */
    private void registerLogoutReceiver() {
        if (logoutReceiver == null) {
            logoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (StringDecoder.decode("", "").equals(action)) {
                        refreshVipState();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(StringDecoder.decode("", ""));
            try {
                // targetSdk 34 起动态注册须声明是否导出；本应用内的广播不导出
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    getActivity().registerReceiver(logoutReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    getActivity().registerReceiver(logoutReceiver, filter);
                }
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
            }
        }
    }

    /**
     * Runs callback.onSuccess at once for a logged-in user. Otherwise it shows a loading dialog,
     * asks UserManager for a session, and dismisses the dialog before passing on success or
     * failure. A null callback just skips the forwarding.
     */
    public final void requireLogin(AccountCallback callback) {
        if (UserManager.getInstance().isLoggedIn()) {
            if (callback != null) {
                callback.onSuccess();
            }

        } else {
            ProgressDialog.showWithResId(getActivity(), R.string.string_loading, null);
            UserManager.getInstance().requestSession(true, new CompletionCallback() {
                @Override
                public void onSuccess() {
                    ProgressDialog.dismissDialog();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    ProgressDialog.dismissDialog();
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

            });
        }
    }

}
