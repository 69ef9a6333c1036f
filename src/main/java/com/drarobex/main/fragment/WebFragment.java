/*
 * Shows a web page inside the web activity, optionally under a title bar that displays and edits
 * the address and opens a popup for network mode, region, favorites and connecting. onCreateView
 * reads the activity's fullscreen flag to decide whether setupTitleBar runs, then loads the stored
 * url into the nested-scroll view and links the inner web view back to this fragment. Page-url
 * events from that view keep the address field current, and back presses walk the web history
 * before falling back to the base class. Download messages refresh the status texts, and onDestroy
 * detaches and destroys the inner web view.
 */
package com.drarobex.main.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.abjlvcha.main.R;
import com.drarobex.shadow.api.VpnBridge;
import com.drarobex.main.DrarobexWebActivity;
import com.drarobex.main.View.CustomWebView;
import com.drarobex.main.View.NestedScrollWebView;
import com.drarobex.main.activity.DrarobexChangeModelActivity;

import unnamed.AppBootstrap;
import unnamed.AppUtils;
import unnamed.DebugLog;
import unnamed.DownloadTask;
import unnamed.NodeManager;
import unnamed.RegionIds;
import unnamed.StringDecoder;

public class WebFragment extends BaseFragment {
	/**
	 * Wraps the CustomWebView, reached through getWebView(), and adds refresh state and a progress
	 * bar around it.
	 */
	public NestedScrollWebView webView;
	public View titleBar;
	public EditText urlEdit;
	public View urlCloseButton;
	public Dialog progressDialog;
	public TextView statusText;
	public TextView detailText;
	/**
	 * urlEdit and urlCloseButton are only looked up in setupTitleBar, so they stay null while this
	 * is false; the page-url listener checks this flag before touching urlEdit.
	 */
	public boolean showTitleBar = false;
	
	/**
	 * Set only by the url constructor and loaded once in onCreateView.
	 */
	public String url;
	public WebFragment(){
	}
	public WebFragment(String url){
		// In this region the host of the given url is swapped for another one
		if (NodeManager.getInstance().getActiveRegion() == RegionIds.REDIRECT && !AppUtils.isBlank(url)) {
			Uri uri = Uri.parse(url);
			// Only an exact host match triggers the rewrite; replaceFirst treats its first
			// argument as a regular expression and changes only the first match.
			if (uri != null && StringDecoder.decode("", "").equals(uri.getHost())) {
				url = url.replaceFirst(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
			}
		}
		this.url = url;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast requires the host to be a DrarobexWebActivity, otherwise view creation throws
		// ClassCastException.
		showTitleBar = ((DrarobexWebActivity) getActivity()).fullscreen;
		ViewGroup group = (ViewGroup) inflater.inflate(R.layout.web_fragment_layout, null);
		titleBar =  group.findViewById(R.id.web_fragment_title_bar);
		webView = group.findViewById(R.id.web_fragment_web_view);
		if (showTitleBar) {
			setupTitleBar(group);
		} else {
			// Without the title bar, the top margin keeps the page below the status bar.
			titleBar.setVisibility(View.GONE);
			((LinearLayout.LayoutParams) webView.getLayoutParams()).topMargin = AppBootstrap.getStatusBarHeight();
		}
		webView.setRefreshing(true);
		webView.getWebView().setWebFragment(this);
		// Downloads are not handled by the web view; each download url is handed to
		// AppUtils.openUrl.
		webView.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength)->{
			AppUtils.openUrl(url);
		});
		webView.loadUrl(url);
		webView.getWebView().lockIntercept();
		webView.setShouldShowProgressBar(true);
		webView.setParentListener((view, event, pageUrl)->{
			// Event 1 carries the newly loaded page url; other events are ignored here.
			if (event == 1) {
				if (showTitleBar) {
					urlEdit.setText((CharSequence) pageUrl);
				}
			}
		});
		// Any failure while logging the analytics event is printed and swallowed, so the layout is
		// still returned.
		if (AppBootstrap.getTopActivity() != null && AppBootstrap.getTopActivity() instanceof DrarobexWebActivity) {
			try {
				Bundle param = new Bundle();
				param.putString(StringDecoder.decode("", ""), Uri.parse(url).getHost());
				param.putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
				((DrarobexWebActivity) AppBootstrap.getTopActivity()).mFirebaseAnalytics.logEvent(StringDecoder.decode("", ""), param);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return group;
	}

	public final void setupTitleBar(ViewGroup group) {
		// Each tap builds a new popup and its own receiver, so connection, mode and region are
		// read at the moment of the tap.
		group.findViewById(R.id.web_title_right).setOnClickListener((v)->{
			ViewGroup popupContentView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.web_title_popup_layout,null);
			ViewGroup mainGroup = popupContentView.findViewById(R.id.web_title_start_vpn_button);
			// The toggle starts in place without animation, shifted 18dp when connecting; the
			// receiver below animates later changes.
			if(AppBootstrap.isConnecting()){
				mainGroup.setBackgroundResource(R.drawable.pop_up_connect_background);
				mainGroup.findViewById(R.id.web_title_start_vpn_img).setTranslationX(AppUtils.dpToPxForApp(18));
			}else {
				mainGroup.setBackgroundResource(R.drawable.pop_up_not_connect_background);
				mainGroup.findViewById(R.id.web_title_start_vpn_img).setTranslationX(0);
			}
			BroadcastReceiver messageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (StringDecoder.decode("", "").equals(intent.getAction()) ) {
						// Updates happen only while the toggle is on screen, so a broadcast
						// arriving after the popup closes changes nothing visible.
						if(mainGroup!=null&&mainGroup.isShown()){
							if(AppBootstrap.isConnecting()){
								mainGroup.setBackgroundResource(R.drawable.pop_up_connect_background);
								mainGroup.findViewById(R.id.web_title_start_vpn_img).animate().translationX(AppUtils.dpToPxForApp(18)).setDuration(400).start();
							}else {
								mainGroup.setBackgroundResource(R.drawable.pop_up_not_connect_background);
								mainGroup.findViewById(R.id.web_title_start_vpn_img).animate().translationX(0).setDuration(400).start();
							}
						}
					}
				}
			};
			// Registered here and unregistered in the dismiss listener, so each popup's receiver
			// lives only as long as that popup.
			LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(messageReceiver, new IntentFilter(StringDecoder.decode("", "")));
			
			int modeStringId =  R.string.change_model_activity_speed_model;
			// Mode 2 selects the safe label, 3 the app label, and any other value keeps the speed
			// label.
			switch (NodeManager.getInstance().getNetworkMode()) {
				case 2:
					modeStringId = R.string.change_model_activity_safe_model;
					break;
				case 3:
					modeStringId = R.string.change_model_activity_app_model;
					break;
			}
			StringBuilder sb = new StringBuilder();
			// The region part reads auto when the selected region is 0 and not auto for any other
			// value.
			sb.append(String.format(AppBootstrap.getString(R.string.main_fragment_mode),AppBootstrap.getString(modeStringId),
					AppBootstrap.getString(NodeManager.getInstance().getSelectedRegion() == 0 ? R.string.region_select_auto : R.string.region_select_not_auto)
			));
			sb.append(StringDecoder.decode("", "")).append(NodeManager.getInstance().getRegionName());

			TextView textView = popupContentView.findViewById(R.id.web_title_node_hit);
			textView.setText(sb.toString());
			// Focusable, so with the background set below it takes input and closes on a tap
			// outside.
			PopupWindow popWindow = new PopupWindow(popupContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			popupContentView.findViewById(R.id.web_title_change_node_group).setOnClickListener((vv)->{
				startActivity(new Intent(getActivity(), DrarobexChangeModelActivity.class));
				popWindow.dismiss();
			});

			popupContentView.findViewById(R.id.web_title_add_to_favorite).setOnClickListener((vv)->{
				AppBootstrap.showFavoriteDialog(webView.getWebView().getTitle(), webView.getWebView().getUrl(), () -> {
					AppBootstrap.upgradeShown = true;
				});
				popWindow.dismiss();
			});
			// Unlike the other two actions this does not dismiss the popup, which lets the
			// receiver show the new connection state in place.
			popupContentView.findViewById(R.id.web_title_start_vpn_group).setOnClickListener((vv)->{
				AppBootstrap.checkAccountAndConnect(getActivity());
			});
			popWindow.setBackgroundDrawable(AppBootstrap.getResources().getDrawable(R.drawable.rounded_rectangle_10r_white));
			popWindow.setElevation(AppUtils.dpToPxForApp(15));
			popWindow.setOnDismissListener(()->{
				LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(messageReceiver);
			});
			popWindow.setContentView(popupContentView);

			// Drops below the tapped button, 200 px to the right and 5dp higher.
			popWindow.showAsDropDown(v, 200, -AppUtils.dpToPxForApp(5));
		});
		urlEdit = group.findViewById(R.id.web_title_edit);
		urlCloseButton = group.findViewById(R.id.web_title_url_close);
		urlCloseButton.setOnClickListener((v)->{
			urlEdit.setText("");
		});
		urlEdit.setText(url);
		group.findViewById(R.id.web_title_back).setOnClickListener((v)-> {
			postClose();
		});
		group.findViewById(R.id.web_title_edit_group).setOnClickListener((v)->{
			urlEdit.requestFocus();
		});

		// Focus switches to editing layout: left-aligned text with 48dp right padding for the
		// close button. Losing focus restores the original page url, discarding unsubmitted edits.
		urlEdit.setOnFocusChangeListener((v, hasFocus)->{
			if (hasFocus) {
				urlCloseButton.setVisibility(View.VISIBLE);
				urlEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				urlEdit.setPadding(AppUtils.dpToPxForApp(15), 0, AppUtils.dpToPxForApp(48), 0);
				InputMethodManager imm = (InputMethodManager)
						getContext().getSystemService(StringDecoder.decode("", ""));
				imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			} else {
				urlCloseButton.setVisibility(View.GONE);
				if (webView != null && webView.getWebView() != null) {
					urlEdit.setText(webView.getWebView().getOriginalUrl()) ;
				}
				urlEdit.setGravity(Gravity.CENTER);
				urlEdit.setPadding(AppUtils.dpToPxForApp(15), 0, AppUtils.dpToPxForApp(5), 0);
			}
		});
		// Text that AppUtils.isUrl accepts is loaded as is; anything else is appended to a fixed
		// prefix and loaded. Returning false leaves default action handling in place.
		urlEdit.setOnEditorActionListener((v, actionId, event) -> {
			String url = urlEdit.getText().toString();
			if (AppUtils.isUrl(url)) {
				webView.loadUrl(url);
			} else {
				webView.loadUrl(StringDecoder.decode("", "") + url);
			}
			// Clearing focus fires the focus listener, which resets the field to the original url.
			urlEdit.clearFocus();
			return false;
		});
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.stopLoadingAndRefresh();
		}
		try {
			// If webView is null this throws inside the try and is only logged.
			CustomWebView wb = webView.getWebView();
			wb.stopLoading();
			final ViewGroup viewGroup;
			// The view is removed from its parent before removeAllViews and destroy are called.
			if ((viewGroup = (ViewGroup) wb.getParent()) != null)
				viewGroup.removeView(wb);
			wb.removeAllViews();
			wb.destroy();
		} catch (Throwable e) {
			DebugLog.log(StringDecoder.decode("", ""), e.getMessage());
		}
	}

	@Override
	public boolean allowBack() {
		return false;
	}

	@Override
	public boolean consumeBackPressed() {
		// Back first steps through the page history; only when there is none does the base class
		// decide.
		if (webView.getWebView().canGoBack()) {
			webView.handleBackPressed();
			return true;
		}
		return super.consumeBackPressed();
	}

	@Override
	public boolean handleMessage(final Message msg) {
		switch (msg.what) {
			// Message 1002 carries a DownloadTask; it is applied only while the progress dialog is
			// showing.
			case 1002:
				if (progressDialog != null && progressDialog.isShowing()) {
					updateDownloadInfo((DownloadTask) msg.obj);
				}
				break;
			default:
				break;
		}
		return super.handleMessage(msg);
	}

	public void updateDownloadInfo(DownloadTask task){
		StringBuilder sb = new StringBuilder();
		// Example: status 2 (or -1) shows the continue label and prefixes the paused text; status
		// 1 shows the pause label and appends the speed; 3 shows wait; any other value shows
		// download.
		switch (task.status){
			case -1:
			case 2:
				statusText.setText(R.string.app_continue);
				sb.append(AppBootstrap.getString(R.string.app_paused)).append(" ");
				break;
			case 3:
				statusText.setText(R.string.app_wait);
				break;
			case 1:
				statusText.setText(R.string.app_pause);
				break;
			default:
				statusText.setText(R.string.app_download);
		}
		// Downloaded and total sizes are both formatted by AppUtils.formatFileSize and joined by a
		// separator.
		sb.append(AppUtils.formatFileSize(task.downloadedBytes)).append(StringDecoder.decode("", "")).append(AppUtils.formatFileSize(task.totalSize)).append(" ");
		if (task.status == 1) {
			sb.append(AppUtils.formatFileSizeShort(task.speed));
		}
		detailText.setText(sb.toString());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 102 with RESULT_OK starts the VPN service with the connect action;
		// other results are ignored.
		if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
			VpnBridge.startVpnService(new Intent(VpnBridge.ACTION_CONNECT));
		}
	}
	
}
