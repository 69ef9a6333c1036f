/*
 * Hosts the app's three-tab home screen: a view pager holds the circle, main and my fragments at
 * positions 0, 1 and 2, and a bottom tab bar whose icons and text colors follow the selected page.
 * Handler messages reach handleMessage, which refreshes fragment views for some codes and offers
 * the rest to each fragment before the base class. The activity finishes and ends the process when
 * an update is flagged or an intent carries the exit extra. Back presses go first to an
 * interceptor, then to the current fragment, then to a tab switch or a two-press exit.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.shadow.api.VpnBridge;
import com.drarobex.main.View.UIViewPager;
import com.drarobex.main.adapter.TabFragmentPagerAdapter;
import com.drarobex.main.fragment.BaseFragment;
import com.drarobex.main.fragment.CircleFragment;
import com.drarobex.main.fragment.MainFragment;
import com.drarobex.main.fragment.MyFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;

import unnamed.AppBootstrap;
import unnamed.NodeManager;
import unnamed.SpHelper;
import unnamed.StringDecoder;
import unnamed.UserManager;

public class MainActivity extends BaseActivity {
	public UIViewPager viewPager;
	public ImageView mainButtonIcon, loopButtonIcon, myButtonIcon;
	public TextView mainButtonText, loopButtonText, myButtonText;
	public BaseFragment circleFragment;
	public MyFragment myFragment;
	public MainFragment mainFragment;
	public int currentTab = 1;
	/**
	 * Red dot on the my tab, shown or hidden by updateRedDot from a stored flag.
	 */
	public ImageView myRedDot;


	public View.OnClickListener tabClickListener;

	/**
	 * Pager pages in tab order, so an index in this list equals a pager position; onBackPressed
	 * uses that to find the visible fragment.
	 */
	public ArrayList fragmentList = new ArrayList();

	/**
	 * Counts back presses inside the exit window; handleBackPress treats the first press as a
	 * warning and the second as an exit.
	 */
	public int backPressCount = 0;
	/**
	 * Posted one second after the first back press to reset the count, so both presses must fall
	 * within that second; onPause removes it.
	 */
	public Runnable exitRunnable = new Runnable() {
		@Override
		public void run() {
			backPressCount = 0;
		}
	};

	/**
	 * Must run after setContentView, because it binds the tab bar views and sets the red dot's
	 * first state.
	 */
	private void initViews() {
		myButtonIcon = findViewById(R.id.my_button);
		myButtonText = findViewById(R.id.my_button_text);
		mainButtonIcon = findViewById(R.id.main_button);
		mainButtonText = findViewById(R.id.main_button_text);
		loopButtonIcon = findViewById(R.id.loop_button);
		loopButtonText = findViewById(R.id.loop_button_text);
		myRedDot = findViewById(R.id.my_button_red);

		// Group ids map to pager positions: loop is 0, main is 1 and my is 2, the same order
		// fragmentList is filled in onCreate. viewPager is assigned after initViews returns, but
		// before any click can arrive. Passing false switches pages without a scroll animation.
		tabClickListener = view -> {
			switch (view.getId()) {
				case R.id.my_button_group:
					viewPager.setCurrentItem(2, false);
					break;
				case R.id.main_button_group:
					viewPager.setCurrentItem(1, false);
					break;
				case R.id.loop_button_group:
					viewPager.setCurrentItem(0, false);
					break;
			}
		};
		findViewById(R.id.main_button_group).setOnClickListener(tabClickListener);
		findViewById(R.id.my_button_group).setOnClickListener(tabClickListener);
		findViewById(R.id.loop_button_group).setOnClickListener(tabClickListener);

		updateRedDot();
	}

	@Override
	public boolean isNightMode() {
		return false;
	}

	@Override
	public boolean isLoadingEnabled() {
		return false;
	}

	@Override
	public void onLoadFinished() {

	}

	/**
	 * Code 1000 refreshes account, VIP and red-dot views and returns at once, so the fragments
	 * never see it. Codes 1001 and 1007 refresh node info and then go on. Every other message,
	 * along with 1001 and 1007, is offered to all three fragments. Each fragment is asked even
	 * when an earlier one handled it, because its call sits on the left of the ||. The base class
	 * sees the message only when no fragment claimed it.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 1000:
				// getView() is null until a fragment has built its view, so refreshes skip
				// fragments whose views do not exist yet.
				if (myFragment != null && myFragment.getView() != null) {
					myFragment.refreshUserInfo();
					myFragment.refreshVipState();
					myFragment.refreshRedDots();
				}
				if (mainFragment != null && mainFragment.getView() != null) {
					mainFragment.updateAccountInfo();
					mainFragment.updateViewState();
				}

				updateRedDot();
				return true;

			case 1001:
			case 1007:
				if (mainFragment != null && mainFragment.getView() != null) {
					mainFragment.updateNodeInfo();
					mainFragment.updateViewState();
				}
				break;
		}
		boolean handled = false;
		
		if (mainFragment != null) {
			handled = mainFragment.handleMessage(msg);
		}
		if (circleFragment != null) {
			handled = circleFragment.handleMessage(msg) || handled;
		}
		if (myFragment != null) {
			handled = myFragment.handleMessage(msg) || handled;
		}
		if (handled) {
			return true;
		}
		return super.handleMessage(msg);
	}

	/**
	 * 启动测试按钮 开始
	 * */
	public static void testHttpConnection() {
		// Blocking call: opens one HTTP connection with a request header, prints the body line by
		// line, and logs the elapsed milliseconds. bindTestButtons runs it on a new thread,
		// because network work on the main thread fails. Any exception, including a timeout after
		// 30 seconds of connecting or reading, is only printed.
		try {
			long startTime = System.currentTimeMillis();
			URL url = new URL(StringDecoder.decode("", ""));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty(
					StringDecoder.decode("", ""),
					StringDecoder.decode("", "")
			);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println(line); // 打印每行响应内容
			}
			connection.disconnect();
			reader.close();
			long endTime = System.currentTimeMillis();
			Log.i(StringDecoder.decode("", ""), String.format(StringDecoder.decode("", ""), endTime - startTime));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves a host on a background thread and prints each returned address through
	 * logDnsAddress, then logs the total lookup time. An unknown host throws, and the exception is
	 * only printed.
	 */
	public void startDnsTest() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					long startTime = System.currentTimeMillis();
					String hostname = StringDecoder.decode("", "");
					InetAddress[] addresses = InetAddress.getAllByName(hostname);
					for (InetAddress address : addresses) {
						logDnsAddress(hostname, address);
					}
					long endTime = System.currentTimeMillis();
					Log.i(StringDecoder.decode("", ""), String.format(StringDecoder.decode("", ""), endTime - startTime));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Prints a header line, then the queried name and the address's canonical name, host name and
	 * literal IP. getCanonicalHostName and getHostName may do reverse lookups, which is why
	 * startDnsTest calls this off the main thread.
	 */
	public static void logDnsAddress(String hostname, InetAddress address) {
		System.out.println(StringDecoder.decode("", ""));
		System.out.println(StringDecoder.decode("", "") + hostname);
		System.out.println(StringDecoder.decode("", "") + address.getCanonicalHostName());
		System.out.println(StringDecoder.decode("", "") + address.getHostName());
		System.out.println(StringDecoder.decode("", "") + address.getHostAddress());

	}
	/**
	 * 启动测试按钮 结束
	 * */


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When an update is required, the activity finishes and the process is killed 100 ms
		// later, so the kill runs after this lifecycle call returns. Nothing else in onCreate
		// runs.
		if(AppBootstrap.needsUpdate){
			finish();
			AppBootstrap.getMainHandler().postDelayed(() -> Process.killProcess(Process.myPid()), 100);
			return;
		}

		setContentView(R.layout.main_activity_layout);

		// Fragments must exist before initViews runs and before fragmentList is filled below.
		createFragments();
		initViews();

		// Pads the tab bar's bottom by the navigation bar inset so the tabs sit above the system
		// buttons; the other three paddings are kept.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_tab_view_id), new OnApplyWindowInsetsListener() {

			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				Insets navBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
				v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), navBarInsets.bottom);
				return insets;
			}
		});

		viewPager = findViewById(R.id.main_activity_view_pager);
		fragmentList.add(circleFragment);
		fragmentList.add(mainFragment);
		fragmentList.add(myFragment);

		TabFragmentPagerAdapter adapter = new TabFragmentPagerAdapter(getSupportFragmentManager(), fragmentList);
		viewPager.setAdapter(adapter);
		// A limit of 3 keeps all three pages alive, so each fragment's view stays available to
		// handleMessage.
		viewPager.setOffscreenPageLimit(3);
		// Starts on main (1) unless three things hold: the user is logged in, validity has lapsed
		// or no node is connected, and the stored preference (read with a default of true) is
		// false. In that case it starts on circle (0). Example: logged in, validity expired and
		// the preference false gives page 0; a missing preference gives 1.
		boolean isLoggedIn = UserManager.getInstance().isLoggedIn();
		int startPage = 1;
		if (isLoggedIn
				&& (!UserManager.getInstance().isValidityActive() || !NodeManager.hasConnectedNode())
				&& !SpHelper.getInstance().getBoolean(StringDecoder.decode("", ""), true)) {
			startPage = 0;
		}
		// The page listener is added only after this call, so onPageSelected does not fire for the
		// first page and the tab bar is set by hand.
		viewPager.setCurrentItem(startPage);
		updateTabUi(startPage);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				updateTabUi(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});

		// If the intent's exit extra is true, this activity finishes and a process exit is posted
		// to the handler, so it runs after onCreate returns.
		Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            boolean exit = intent.getExtras().getBoolean(StringDecoder.decode("", ""));
            if (exit) {
                finish();
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppBootstrap.exitProcess();
                    }
                });
            }
        }

		bindTestButtons();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels a pending reset of backPressCount while the screen is not in front.
		getHandler().removeCallbacks(exitRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the red dot each time the screen returns; when the pending flag is set, user
		// data is asked to refresh.
		updateRedDot();

		if (AppBootstrap.pendingFlag) {
			UserManager.getInstance().requestRefresh();
		}
	}

	/**
	 * Creates new fragment instances on every call; onCreate calls it once, before the pager
	 * adapter receives them.
	 */
	public final void createFragments() {
		circleFragment = new CircleFragment();
		mainFragment = new MainFragment();
		myFragment = new MyFragment();
	}


	/**
	 * Wires the HTTP and DNS test buttons, each of which does its work off the main thread, then
	 * checks the current intent for the exit extra.
	 */
	public final void bindTestButtons() {
		findViewById(R.id.testhttp).setOnClickListener(v -> new Thread(() -> testHttpConnection()).start());
		findViewById(R.id.testdns).setOnClickListener(v -> startDnsTest());

		Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            boolean exit = intent.getExtras().getBoolean(StringDecoder.decode("", ""));
            if (exit) {
                finish();
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppBootstrap.exitProcess();
                    }
                });
            }
        }
	}
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Uses the same update check as onCreate. setIntent makes later getIntent calls return
		// this intent, and then the exit extra is checked.
		if(AppBootstrap.needsUpdate){
			finish();
			AppBootstrap.getMainHandler().postDelayed(() -> Process.killProcess(Process.myPid()), 100);
			return;
		}

		setIntent(intent);

		if (intent != null && intent.getExtras() != null) {
            boolean exit = intent.getExtras().getBoolean(StringDecoder.decode("", ""));
            if (exit) {
                finish();
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppBootstrap.exitProcess();
                    }
                });
            }
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 102 with RESULT_OK starts the VPN service with the connect action. Request 101
		// with result code 1 refreshes the main fragment's node info. Any other result is ignored.
		if (requestCode == 102 && resultCode == RESULT_OK) {
			VpnBridge.startVpnService(new Intent(VpnBridge.ACTION_CONNECT));
		} else if (requestCode == 101 && resultCode == 1) {

			if (mainFragment != null) {
				mainFragment.updateNodeInfo();
			}
		}
	}
		
	/**
	 * Returns true on the first press, after showing a toast and scheduling exitRunnable to reset
	 * the count in 1000 ms. A second press before then cancels the reset and returns false, so the
	 * caller exits. Example: presses at 0 ms and 600 ms give counts 1 and 2, but a press at 1500
	 * ms after one at 0 ms sees count 1 again.
	 */
	public final boolean handleBackPress() {
		backPressCount++;
		if (backPressCount == 1) {
			Toast.makeText(this, AppBootstrap.getString(R.string.app_exist), Toast.LENGTH_SHORT).show();
			getHandler().postDelayed(exitRunnable, 1000);
			return true;
		} else {
			getHandler().removeCallbacks(exitRunnable);
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		// The back interceptor and then the visible fragment may consume the press before any tab
		// or exit handling. The cast expects every list entry to be a BaseFragment.
		if(getBackInterceptor() != null && getBackInterceptor().consumeBackPressed()){
			return;
		}
		if (fragmentList.size() > 0 && viewPager != null && ((BaseFragment) fragmentList.get(viewPager.getCurrentItem())).consumeBackPressed()) {
			return;
		}
		
		// While validity is active, the home tab is main (1); otherwise it is circle (0). Back on
		// another tab jumps to the home tab. On the home tab, two presses exit: if not connecting,
		// the process is killed 100 ms after finish. When connecting, the default back handling
		// runs instead and the process is not killed here.
		if (UserManager.getInstance().isValidityActive()) {
			//有效期内
		    if (viewPager.getCurrentItem() == 1) {
		        if (!handleBackPress()) {
					if(!AppBootstrap.isConnecting()) {
						finish();
						getHandler().postDelayed(() -> Process.killProcess(Process.myPid()), 100);
					} else {
						super.onBackPressed();
					}
		        }
		    } else {
		        viewPager.setCurrentItem(1);
		    }
		} else {
		    if (viewPager.getCurrentItem() == 0) {
		        if (!handleBackPress()) {
					if(!AppBootstrap.isConnecting()) {
						finish();
						getHandler().postDelayed(() -> Process.killProcess(Process.myPid()), 100);
					} else {
						super.onBackPressed();
					}
		        }
		    } else {
		        viewPager.setCurrentItem(0);
		    }
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}



	/**
	 * Shows the dot when the stored flag is true and otherwise removes it from layout with GONE.
	 * It is called from initViews, onResume and message 1000, and needs initViews to have bound
	 * myRedDot first.
	 */
	public void updateRedDot() {
		if (AppBootstrap.getStoredFlag()) {
			myRedDot.setVisibility(View.VISIBLE);
		} else {
			myRedDot.setVisibility(View.GONE);
		}
	}

	/**
	 * Highlights the chosen tab's icon and text with main_high and greys the other two. Only
	 * position 0 also calls circleFragment.onResume() to refresh that page. A position outside 0
	 * to 2 changes nothing.
	 */
	public final void updateTabUi(int position) {
		switch (position) {
			case 0:
				loopButtonIcon.setImageResource(R.drawable.circle_tab_checked_icon);
				loopButtonText.setTextColor(AppBootstrap.getColor(R.color.main_high));
				mainButtonIcon.setImageResource(R.drawable.main_tab_icon);
				mainButtonText.setTextColor(AppBootstrap.getColor(R.color.drarobex_grep));
				myButtonIcon.setImageResource(R.drawable.my_tab_icon);
				myButtonText.setTextColor(AppBootstrap.getColor(R.color.drarobex_grep));
				if (circleFragment != null) {
					circleFragment.onResume();
				}
				break;
			case 1:
				loopButtonIcon.setImageResource(R.drawable.circle_tab_icon);
				loopButtonText.setTextColor(AppBootstrap.getColor(R.color.drarobex_grep));
				mainButtonIcon.setImageResource(R.drawable.main_tab_checked_icon);
				mainButtonText.setTextColor(AppBootstrap.getColor(R.color.main_high));
				myButtonIcon.setImageResource(R.drawable.my_tab_icon);
				myButtonText.setTextColor(AppBootstrap.getColor(R.color.drarobex_grep));
				break;
			case 2:
				loopButtonIcon.setImageResource(R.drawable.circle_tab_icon);
				loopButtonText.setTextColor(AppBootstrap.getColor(R.color.drarobex_grep));
				mainButtonIcon.setImageResource(R.drawable.main_tab_icon);
				mainButtonText.setTextColor(AppBootstrap.getColor(R.color.drarobex_grep));
				myButtonIcon.setImageResource(R.drawable.my_tab_selected_icon);
				myButtonText.setTextColor(AppBootstrap.getColor(R.color.main_high));
				break;
		}
	}
}
