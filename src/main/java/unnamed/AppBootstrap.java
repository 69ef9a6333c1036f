/*
 * A static hub that holds process-wide state and runs startup, background preloading, the VPN
 * connect and disconnect flow, and a few dialogs. attachApplication must run first, on the main
 * thread, because getApplication, getResources and runOnMainThread depend on the application and
 * mainHandler it sets. startWithCheck either stops by setting needsUpdate or fetches the host list
 * and then calls initWebAndAssets. The connect path goes checkAccountAndConnect,
 * ensureAccountThenStart, startVpnWithNodes, and each step may make an async session or node
 * request that resumes on the main thread. Only vpnService, running and connecting are volatile;
 * the other flags are plain statics with no locking.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.LchaService;
import com.drarobex.main.activity.DrarobexChargeActivity;
import com.drarobex.main.activity.MainActivity;
import com.drarobex.main.util.Signature;
import com.drarobex.shadow.api.VpnBridge;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class AppBootstrap
{

	public static Application application;
	// 连接服务
	public static volatile LchaService vpnService;
	public static boolean notificationsEnabled = true;
	public static boolean vpnAllowed = true;
	public static boolean vpnConnected;
	public static boolean featureFlag;
	public static volatile boolean running;
	/**
	 * Null until loadDomainFile finishes reading the file; while it is null, matchesSuffixList
	 * accepts every domain.
	 */
	public static String[] suffixList;
	public static boolean busy;
	public static Handler mainHandler;
	public static WebView webView;
	/**
	 * Cached pixel size for getSystemDimensionPx; a value of 0 or less means it has not been
	 * resolved yet.
	 */
	public static int dimensionPx;
	public static AtomicInteger pendingCounter = new AtomicInteger(0);
	public static boolean loggedIn = false;
	public static boolean ready = false;
	public static boolean adShown = false;
	public static boolean offlineMode = false;
	public static boolean upgradeShown = false;
	public static boolean pendingFlag = false;
	public static boolean initialized = false;
	public static AtomicInteger requestCounter = new AtomicInteger(0);
	public static volatile boolean connecting = false;
	public static boolean needsUpdate = false;
	/**
	 * Pairs pauseWebTimers with resumeWebTimers so that repeated calls in the same direction do
	 * nothing.
	 */
	public static boolean timersPaused = false;
	public static int lastStatus = 0;

	/**
	 * 初始化应用
	 * @param app 应用实例
	 */
	public static void init(Application app) {
		ActivityStack.getInstance().attach(app);
		NetworkUtils.registerNetworkCallback(app);
		AesCipher.initialize();
	}

	/**
	 * 带检测的启动流程
	 */
	public static void startWithCheck() {
		// Detection runs before any network work; if it finds something, nothing else loads, not
		// even the WebView, and only needsUpdate is set.
		ThirdPartyDetector.detect(getApplication());
		Signature.warmUp();
		if (ThirdPartyDetector.isDetected()) {
			needsUpdate = true;
			return;
		}
		// The host list is fetched only outside strict mode when no value is stored under this
		// preference key; otherwise initialisation starts at once.
		if (!NetConfig.strictMode
				&& AppUtils.isBlank(SpHelper.getInstance()
						.getString(
								StringDecoder.decode("", ""),
								""))) {
			// Only events 0 and 5 continue startup, and event 5 saves the returned host string
			// before doing so; any other event leaves initWebAndAssets uncalled.
			RequestTask task = new RequestTask((handle, httpEvent, data) -> {
				switch (httpEvent) {
					case 0:
						initWebAndAssets();
						break;
					case 5:
						UserManager.getInstance().saveHostUrls(
								(String) data);
						initWebAndAssets();
						break;
				}
			});
			task.setEncrypted(false);
			task.get(ApiUrls.getHostListUrl());
		} else {
			initWebAndAssets();
		}
	}

	/**
	 * 准备站点文件
	 */
	public static void prepareSiteFiles() {
		String filePath = application.getFilesDir()
				+ StringDecoder.decode("",
						"");
		// An existing file is loaded straight away; otherwise the file is downloaded, and only
		// event 7 triggers the load, so other events leave the database unloaded until a later
		// call.
		if (FileUtils.fileExists(filePath)) {
			GeoIpLookup.getInstance().loadDatabase();
		} else {
			RequestTask task = new RequestTask();
			task.withHttpEvent((httpTask, response, data) -> {
				switch (response) {
					case 7:
						GeoIpLookup.getInstance().loadDatabase();
						break;
				}
			});
			task.setEncrypted(false).download(ApiUrls.buildGeoIpUrl(), filePath);
		}
	}

	/**
	 * 检查后缀列表
	 * @param domain 要检查的字符串
	 * @return 是否匹配
	 */
	public static boolean matchesSuffixList(String domain) {
		// A null list has not loaded yet, so everything matches; a loaded but empty list matches
		// nothing. Matching is a plain endsWith with no label boundary, so suffix "ple.com"
		// matches "example.com".
		if (suffixList == null) {
			return true;
		}
		for (String suffix : suffixList) {
			if (domain.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否正在连接
	 * @return 是否正在连接
	 */
	public static boolean isConnecting() {
		return connecting;
	}

	/**
	 * 退出进程
	 */
	public static void exitProcess() {
		// If attachApplication never ran, the process is killed at once. Otherwise every
		// notification is cancelled first and the kill is posted 100 ms later on the main handler.
		if (mainHandler == null) {
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}
		((NotificationManager) getApplication()
				.getSystemService(
						StringDecoder.decode("", "")))
				.cancelAll();
		mainHandler.postDelayed(new Runnable() {

			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}, 100L);
	}

	/**
	 * 加载站点列表
	 */
	public static void loadSiteList() {
		String filePath = application.getFilesDir()
				+ StringDecoder.decode("",
						"");
		// Same download-or-load pattern as prepareSiteFiles, but it fills suffixList through
		// loadDomainFile.
		if (FileUtils.fileExists(filePath)) {
			loadDomainFile(filePath);
		} else {
			RequestTask task = new RequestTask();
			task.withHttpEvent((httpTask, response, data) -> {
				switch (response) {
					case 7:
						loadDomainFile(filePath);
						break;
				}
			});
			task.setEncrypted(false).download(ApiUrls.buildSuffixListUrl(), filePath);
		}
	}
	/**
	 * 加载域名文件
	 * @param filePath 文件路径
	 */
	public static void loadDomainFile(String filePath) {
		// The first successful load wins; later calls never reread the file, even after it is
		// downloaded again.
		if (suffixList != null) {
			return;
		}
		FileInputStream fileInputStream = null;
		BufferedReader reader = null;
		ArrayList<String> lines;
		try {
			lines = new ArrayList<>();
			fileInputStream = new FileInputStream(filePath);
			reader = new BufferedReader(
					new InputStreamReader(fileInputStream,
							Charset.forName(
									StringDecoder.decode("",
											""))
									.newDecoder()));
			String line = "";
			for (;;) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				// Lines are kept exactly as read. An empty line becomes the suffix "", which
				// endsWith accepts for every domain.
				lines.add(line);
			}
			// suffixList is assigned only after the whole file has been read, so a failure partway
			// through leaves it null.
			suffixList = lines.toArray(new String[0]);
		} catch (Throwable th) {
			// Any failure, including a missing file or a bad charset name, is swallowed after the
			// streams are closed, and suffixList stays null.
			AppUtils.closeQuietly(fileInputStream, reader);
			return;
		}
		AppUtils.closeQuietly(fileInputStream, reader);
	}

	/**
	 * Walks every parser event and, for each start tag with the decoded name, collects the decoded
	 * attribute in document order; a tag without that attribute adds null.
	 */
	public static ArrayList parseXmlAttributes(String xmlString)
			throws IOException, XmlPullParserException
	{
		XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance()
				.newPullParser();
		xmlPullParser.setInput(new StringReader(xmlString));
		int eventType = xmlPullParser.getEventType();
		ArrayList list = new ArrayList();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = xmlPullParser.getName();
			switch (eventType) {
				case XmlPullParser.START_TAG:
					if (StringDecoder.decode("", "")
							.equals(name)) {
						list.add(xmlPullParser.getAttributeValue(null,
								StringDecoder.decode("", "")));
					}
					break;
				case XmlPullParser.TEXT:
					break;
				default:
					break;
			}
			eventType = xmlPullParser.next();
		}
		return list;
	}

	/**
	 * Base64-decodes the input, turns the bytes into text through Signature.decodeToString, parses
	 * a JSON array and copies entry i into ApiUrls.hostUrls[i]. An array longer than hostUrls
	 * throws partway through, and the entries already copied stay. The synchronized modifier
	 * serializes concurrent calls on the class.
	 */
	public static synchronized void parseBase64JsonArray(String base64String)
	{
		try {
			JSONArray hosts = new JSONArray(
					Signature.decodeToString(Base64.decode(base64String,
							Base64.DEFAULT)));
			if (hosts.length() > 0) {
				for (int i = 0;; i++) {
					if (i >= hosts.length()) {
						break;
					}
					DebugLog.errorWithLocation(hosts.getString(i));
					ApiUrls.hostUrls[i] = hosts.getString(i);
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public static void pauseWebTimers() {
		// WebView.pauseTimers pauses timers for every WebView in the process, not just this one.
		if (webView != null && !timersPaused) {
			webView.pauseTimers();
			timersPaused = true;
		}
	}

	/**
	 * Exchanges a short binary request with serverAddr, with a 1500 ms limit on both connect and
	 * read, and on a non-blank reply stores it in preferences and as the host URLs. Every failure
	 * path returns silently, and the finally block closes all three resources.
	 */
	public static void probeServer(InetSocketAddress serverAddr) {
		if (serverAddr == null) {
			return;
		}
		Socket socket = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			socket = new Socket();
			if (vpnService != null) {
				// The socket is bound to an ephemeral port before protect is called on it.
				socket.bind(new InetSocketAddress(0));
				vpnService.protect(socket);
			}
			socket.connect(serverAddr, 1500);
			socket.setSoTimeout(1500);
			outputStream = socket.getOutputStream();
			// The 6-byte request has bytes 0 to 3 written by AppUtils.writeIntBigEndian with the
			// value 2, followed by bytes 4 and 2.
			byte[] requestData = new byte[6];
			AppUtils.writeIntBigEndian(requestData, 0, 2);
			requestData[4] = 4;
			requestData[5] = 2;
			outputStream.write(requestData);
			inputStream = socket.getInputStream();
			// The first reply byte gives the body length (0 to 255); read returns -1 at end of
			// stream, and new byte[-1] then throws and is caught below.
			int responseLength = inputStream.read();
			byte[] responseData = new byte[responseLength];
			DebugLog.errorWithLocation(
					StringDecoder.decode("", "")
							+ responseLength);
			// A single read may return fewer bytes than asked for; a short read is treated as
			// failure and nothing is saved.
			if (inputStream.read(responseData) != responseLength) {
				return;
			}
			String responseStr = new String(responseData, StandardCharsets.UTF_8);
			DebugLog.errorWithLocation(
					StringDecoder.decode("", "")
							+ responseStr);
			if (AppUtils.isBlank(responseStr)) {
				return;
			}
			SpHelper.getInstance().putString(
					StringDecoder.decode("", ""),
					responseStr);
			UserManager.getInstance().saveHostUrls(responseStr);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			AppUtils.closeQuietly(socket, inputStream, outputStream);
		}
	}

	public static void startVpnService() {
		// Reconnect is sent only while connecting is true, so this is a no-op when idle.
		if (isConnecting())
			VpnBridge.startVpnService(new Intent(VpnBridge.ACTION_RECONNECT));
	}

	public static void resumeWebTimers() {
		if (webView != null && timersPaused) {
			webView.resumeTimers();
			timersPaused = false;
		}
	}

	public static final void runOnMainThread(Runnable task) {
		// Runs inline on the main thread; from any other thread it posts to mainHandler, which is
		// bound to the looper of the thread that called attachApplication.
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			mainHandler.post(task);
		} else {
			task.run();
		}
	}

	/**
	 * The message is dropped when the top activity is missing, is not a BaseActivity, or has no
	 * handler.
	 */
	public static void sendEmptyMessage(int what) {
		Activity topActivity = getTopActivity();
		if (topActivity instanceof BaseActivity) {
			BaseActivity baseActivity = (BaseActivity) topActivity;
			Message msg = new Message();
			msg.what = what;
			Handler handler = baseActivity.getHandler();
			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Unlike sendEmptyMessage, this also sets msg.obj, but it still goes only to a BaseActivity on
	 * top of the stack.
	 */
	public static void sendMessage(int what, Object obj) {
		Activity topActivity = getTopActivity();
		if (topActivity instanceof BaseActivity) {
			BaseActivity baseActivity = (BaseActivity) topActivity;
			Message msg = new Message();
			msg.what = what;
			msg.obj = obj;
			Handler handler = baseActivity.getHandler();
			handler.sendMessage(msg);
		}
	}

	public static void setNotificationsEnabled(boolean enabled) {
		notificationsEnabled = enabled;
	}

	public static void setVpnAllowed(boolean allowed) {
		vpnAllowed = allowed;
	}

	public static void setVpnConnected(boolean connected) {
		// Besides the in-memory flag, the value is persisted to preferences.
		vpnConnected = connected;
		SpHelper.getInstance().saveBoolean(
				StringDecoder.decode("", ""),
				connected);
	}

	public static void setConnecting(boolean connecting) {
		AppBootstrap.connecting = connecting;
	}

	public static void attachApplication(Application application) {
		AppBootstrap.application = application;
		mainHandler = new Handler();
	}

	/**
	 * 显示VIP升级对话框
	 * @param activity Activity实例
	 */
	public static void showVipUpgradeDialog(final Activity activity) {
		final ConfirmDialog tipsDialog = DialogFactory.createDialog(activity);
		tipsDialog.setTitle(R.string.invite_code_tip);
		// The cancel button carries the upgrade label and opens the charge screen; the confirm
		// button carries the give-up label and only dismisses the dialog.
		tipsDialog.setCancelText(AppBootstrap.getApplication().getString(
				R.string.update_vip));
		tipsDialog.setConfirmText(AppBootstrap.getApplication().getString(
				R.string.give_up_vip));
		tipsDialog.setContentText(R.string.update_vip_content);
		tipsDialog.setOnCancelButtonClickListener((listener) -> {
			tipsDialog.dismiss();
			// 跳转到充值界面
			activity.startActivity(new Intent(activity,
					DrarobexChargeActivity.class));
		});
		tipsDialog.setOnPositiveButtonClickListener((listener) -> {
			tipsDialog.dismiss();
		});
		tipsDialog.show();
	}

	/**
	 * 显示充值对话框
	 * @param activity Activity实例
	 */
	public static void showChargeDialog(final Activity activity) {
		final ConfirmDialog dialog = ConfirmDialog.createDoubleButtonDialog(activity);
		dialog.setOnPositiveButtonClickListener((listener) -> {
			activity.startActivity(new Intent(activity,
					DrarobexChargeActivity.class));
			activity.overridePendingTransition(R.anim.loop_push_left_in,
					R.anim.loop_push_left_out);
			dialog.dismiss();
		});
		// With cancel disabled and the close button hidden, the positive button is the only way
		// out, and it opens the charge screen with a slide animation.
		dialog.setCancelable(false);
		dialog.closeButton.setVisibility(View.GONE);
		dialog.show();
	}

	/**
	 * 检查账户并连接
	 * @param activity Activity实例
	 */
	public static void checkAccountAndConnect(final Activity activity) {
		// Acts as a toggle: while connecting it disconnects; otherwise it checks the network (type
		// -1 means none), then the session, and then goes on through ensureAccountThenStart.
		if (!isConnecting()) {
			if (NetworkUtils.getNetworkType(getApplication()) == -1) {
				Toast.makeText(activity ,
						getString(R.string.main_fragment_invalid_network), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (!UserManager.getInstance().isLoggedIn()) {
				ProgressDialog.showWithResId(activity,
						R.string.string_loading, null);
				// After a session succeeds, startAccountFlow checks network and login again before
				// starting. On failure the spinner is only dismissed, with no message.
				UserManager.getInstance().requestSession(true,
						new CompletionCallback()
						{
							@Override
							public void onFailure(int code, String message)
							{
								ProgressDialog.dismissDialog();
							}

							@Override
							public void onSuccess()
							{
								ProgressDialog.dismissDialog();
								AppBootstrap.runOnMainThread(
										new Runnable() {
											@Override
											public void run() {
												startAccountFlow(activity);
											}
										});
							}
						});
				return;
			}
			ensureAccountThenStart(activity);
		} else {
			disconnectVpn();
		}
	}

	public static void startVpnWithNodes(final Activity activity) {
		// Without an active VIP or trial, only the charge dialog is shown.
		if (!UserManager.getInstance().isVipActive()
				&& !UserManager.getInstance().isTrialActive()) {
			showChargeDialog(activity);
			return;
		}
		// With no node address, it loads the node list first and checks again after success, so an
		// empty result shows the no-node toast.
		if (NodeManager.getInstance().hasNoAddress()) {
			ProgressDialog.showWithResId(activity, R.string.node_loading,
					null);
			NodeManager.getInstance().requestNodeList(new CompletionCallback()
			{
				@Override
				public void onFailure(int code, String message)
				{
					AppBootstrap.runOnMainThread(() -> {
						ProgressDialog.dismissDialog();
						Toast.makeText(AppBootstrap.getTopActivity(),
								getString(R.string.node_fail), Toast.LENGTH_SHORT).show();
					});
				}
				@Override
				public void onSuccess()
				{
					AppBootstrap.runOnMainThread(() -> {
						ProgressDialog.dismissDialog();
						if (NodeManager.getInstance().hasNoAddress()) {
							Toast.makeText(activity,
									getString(R.string.no_node),
									Toast.LENGTH_SHORT).show();
						} else {
							// prepareVpn returns an intent when the user must grant VPN consent;
							// the activity gets the result under VPN_REQUEST. A null intent means
							// consent already exists, so connect is sent directly.
							Intent intent = VpnBridge.prepareVpn();
							if (intent != null) {
								// 需要授权
								activity.startActivityForResult(intent, VPN_REQUEST);
							} else {
								VpnBridge.startVpnService(new Intent(VpnBridge.ACTION_CONNECT));
							}
						}
					});
				}
			});
		} else {
			Intent intent = VpnBridge.prepareVpn();
			if (intent != null) {
				// 需要授权
				activity.startActivityForResult(intent, VPN_REQUEST);
			} else {
                VpnBridge.startVpnService(new Intent(VpnBridge.ACTION_CONNECT));
			}
		}
	}

	/**
	 * 正在连接时断开 VPN
	 */
	public static void disconnectVpn() {
		// Disconnect is sent only while connecting is true.
		if (isConnecting())
			VpnBridge.startVpnService(new Intent(VpnBridge.ACTION_DISCONNECT));
	}

	public static void ensureAccountThenStart(final Activity activity) {
		if (NetworkUtils.getNetworkType(getApplication()) == -1) {
			Toast.makeText(activity,
					getString(R.string.main_fragment_invalid_network), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!UserManager.getInstance().isLoggedIn()) {
			ProgressDialog.showWithResId(activity, R.string.account_loading,
					null);
			UserManager.getInstance().requestSession(true, new CompletionCallback()
			{
				@Override
				public void onFailure(int code, String message)
				{
					AppBootstrap.runOnMainThread(() -> {
						ProgressDialog.dismissDialog();
						Toast.makeText(activity,
								getString(R.string.account_auto_register_fail),
								Toast.LENGTH_SHORT).show();
					});
				}
				@Override
				public void onSuccess()
				{
					AppBootstrap.runOnMainThread(() -> {
						ProgressDialog.dismissDialog();
						startVpnWithNodes(activity);
					});
				}
			});
		} else {
			startVpnWithNodes(activity);
		}
	}

	public static void startAccountFlow(final Activity activity) {
		ensureAccountThenStart(activity);
	}

	/**
	 * 显示收藏夹对话框
	 * @param title 标题
	 * @param url URL
	 * @param callback 收藏回调
	 */
	public static void showFavoriteDialog(String title, String url,
			final FavoriteCallback callback) {
		// 创建自定义对话框
		final Dialog dialog = new Dialog(getTopActivity() , R.style.dialog_default);
		// 设置内容区域
		dialog.setContentView(R.layout.favorite_dialog_layout);
		// Both fields are prefilled only with non-blank arguments.
		final EditText itemTitle = dialog.findViewById(R.id.favorite_sit_title);
		final EditText itemUrl = dialog.findViewById(R.id.favorite_sit_url);
		if (!AppUtils.isBlank(title)) {
			itemTitle.setText(title);
		}
		if (!AppUtils.isBlank(url)) {
			itemUrl.setText(url);
		}
		final Button cancelBtn = dialog
				.findViewById(R.id.favorite_dialog_cancel_button);
		final Button confirmBtn = dialog
				.findViewById(R.id.favorite_dialog_confirm_button);
		// Confirm starts enabled only when both title and URL are non-blank, and the watcher below
		// keeps that rule after every edit in either field.
		if (!AppUtils.isBlank(title)
				&& !AppUtils.isBlank(url)) {
			confirmBtn.setEnabled(true);
			confirmBtn.setTextColor(getColor(R.color.white_color));
		} else {
			confirmBtn.setEnabled(false);
			confirmBtn.setTextColor(getColor(R.color.grey1_color));
		}
		TextWatcher textWatcher = new TextWatcher() {

			public void afterTextChanged(Editable editable) {
				if (AppUtils.isBlank(
						itemTitle.getText().toString())
						|| AppUtils.isBlank(
								itemUrl.getText().toString())) {
					confirmBtn.setEnabled(false);
					confirmBtn.setTextColor(getColor(R.color.grey1_color));
					return;
				} else {
					confirmBtn.setEnabled(true);
					confirmBtn.setTextColor(getColor(R.color.white_color));
				}
			}

			public void beforeTextChanged(CharSequence charSequence,
					int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence charSequence,
					int start, int before,
					int count) {
			}
		};
		itemTitle.addTextChangedListener(textWatcher);
		itemUrl.addTextChangedListener(textWatcher);
		confirmBtn.setOnClickListener((button) -> {
			dialog.dismiss();
			// The record is saved with the URL first and the title second, then the callback runs
			// after the dialog is dismissed.
			SearchHistory.getInstance().addRecord(
					itemUrl.getText().toString(),
					itemTitle.getText().toString());
			callback.onSuccess();
		});
		cancelBtn.setOnClickListener((button) -> {
			dialog.dismiss();
		});
		dialog.show();
	}

	/**
	 * 是否允许启动
	 * @param activity Activity实例
	 * @return 是否允许启动
	 */
	public static boolean isStartAllowed(Activity activity) {
		// The activity argument is ignored and the result is always true.
		return true;
	}

	public static void showNoticeIfAny(Activity activity) {
		// A non-blank nickname is passed through resolveUrl and opened; the stored VPN flag is
		// then cleared in either case.
		if (!AppUtils.isBlank(
				UserManager.getInstance().getNickname())) {
			AppUtils.openLinkNoFinishDefault(activity,
					resolveUrl(UserManager.getInstance()
							.getNickname()));
		}
		setVpnConnected(false);
	}

	public static void restartMainActivity() {
		VpnBridge.stopVpnService();
		// NEW_TASK is needed because the start comes from the application context; CLEAR_TOP
		// removes the activities above an existing MainActivity.
		getApplication()
				.startActivity(
						new Intent(getTopActivity(),
								MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
								.putExtra(
										StringDecoder.decode("", ""),
										true));
	}

	public static Application getApplication() {
		return application;
	}

	public static int getColor(int resId) {
		return getApplication().getResources().getColor(resId);
	}

	/**
	 * The last element of the tracked stack counts as the top activity; an empty stack gives null,
	 * and callers such as showFavoriteDialog pass that on unchecked.
	 */
	public static Activity getTopActivity() {
		Stack<Activity> stack = ActivityStack.getInstance().getActivities();
		if (stack.isEmpty()) {
			return null;
		}
		return stack.lastElement();
	}

	public static boolean isVpnAllowed() {
		return vpnAllowed;
	}

	public static Handler getMainHandler() {
		return mainHandler;
	}

	public static boolean isStoredFlag() {
		return getStoredFlag();
	}

	public static boolean getStoredFlag() {
		return SpHelper.getInstance().getBoolean(
						StringDecoder.decode("",
								""),
						false);
	}

	// 常量定义
	private static final int VPN_REQUEST = 0x66;

	public static Resources getResources() {
		return application.getResources();
	}

	/**
	 * 获取系统尺寸资源的像素值（首次获取后缓存）
	 */
	public static int getStatusBarHeight() {
		return getSystemDimensionPx();
	}

	public static int getSystemDimensionPx() {
		// The lookup repeats on every call until it succeeds: an identifier of 0 means the
		// resource was not found, so dimensionPx stays 0.
		if (dimensionPx <= 0) {
			int identifier = getResources().getIdentifier(
					StringDecoder.decode("",
							""),
					StringDecoder.decode("",
							""),
					StringDecoder.decode("",
							""));
			if (identifier > 0) {
				dimensionPx = getResources()
						.getDimensionPixelSize(identifier);
			}
		}
		return dimensionPx;
	}

	public static String getString(int id) {
		return getApplication().getString(id);
	}

	/**
	 * 非空且不以指定前缀开头时，在前面拼接基础地址
	 * @param url 待处理URL
	 * @return 处理后的URL
	 */
	public static String resolveUrl(String url) {
		// Prepends the base URL only to non-blank values without the decoded prefix. Blank or null
		// input comes back unchanged.
		return !AppUtils.isBlank(url)
				&& !url.startsWith(
						StringDecoder.decode("", ""))
				? ApiUrls.getBaseUrlOrFallback() + url
				: url;
	}

	public static void initWebAndAssets() {
		// 后台加载资源文件
		BackgroundExecutor.execute(() -> {
			// 预加载账户状态
			UserManager.getInstance().refreshIfLoggedIn();
			// 预加载节点
			NodeManager.getInstance().loadSettings();
			// 预加载后缀列表文件
			loadSiteList();
			// 预加载站点文件
			prepareSiteFiles();
		});
		// WebView must be created on the main thread; the null check keeps repeated calls from
		// making a second one.
		runOnMainThread(() -> {
			if (webView == null)
				webView = new WebView(getApplication());
		});
	}
}
