/*
 * Checks the withdrawal history list and its paging footer, the detail screen opened from a
 * record, and the income screen's refusal when no rate is available. The history screen's own
 * first request cannot complete in this process. The tests therefore catch that failure and feed
 * answers straight into WithdrawHistoryCallback and LoadCallback, so what they check is how those
 * callbacks update the screen and its adapter. The Rows helpers lay the list out and bind rows.
 * open() clicks a bound row and builds the detail activity from the intent that click started.
 */
package com.drarobex.main.activity;

import static com.drarobex.main.Rows.laidOut;
import static com.drarobex.main.Rows.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.Rows;
import com.drarobex.main.adapter.WithdrawListAdapter;
import com.drarobex.shadow.host.PluginProcess;
import com.drarobex.shadow.host.ProcessReset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.StringDecoder;
import unnamed.WithdrawInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginProcess.class)
public class WithdrawScreensTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    @Test
    public void theHistoryShowsEachPageAndAFailedNextPage() throws Exception {
        // create() throws partway through, yet controller.get() still returns the activity, and
        // the callbacks below act on it.
        ActivityController<DrarobexWithdrawHistoryActivity> controller = Robolectric.buildActivity(DrarobexWithdrawHistoryActivity.class);
        try {
            controller.create();
        } catch (Throwable firstRequest) {
            // the first request's URL stops in AppUtils (hidden charset); its answers are played below
        }
        DrarobexWithdrawHistoryActivity history = controller.get();

        // An empty JSON answer leaves the screen in its empty state: emptyText shows
        // withdraw_no_history and the list is GONE.
        new WithdrawHistoryCallback(new LoadCallback(history, true)).onSuccess(new JSONObject());
        assertEquals(history.getString(R.string.withdraw_no_history), history.emptyText.getText().toString());
        assertEquals(View.GONE, history.recyclerView.getVisibility());

        // every field the parser reads has the same hidden key, so one value fills a whole record
        String key = StringDecoder.decode("", "");
        // One record whose fields all hold 2 renders as the Alipay method with the processed
        // status and money 0.02 (2 / 100). A second row follows it, showing app_no_more.
        new WithdrawHistoryCallback(new LoadCallback(history, true))
                .onSuccess(new JSONObject().put(key, new JSONArray().put(new JSONObject().put(key, 2))));
        assertEquals(View.GONE, history.emptyText.getVisibility());
        RecyclerView list = laidOut(history.recyclerView);
        View row = list.getChildAt(0);
        assertEquals(history.getString(R.string.alipay_method), text(row, R.id.withdraw_item_title));
        assertEquals(history.getString(R.string.processed), text(row, R.id.withdraw_item_status));
        assertEquals(history.getString(R.string.withdraw_item_money, 0.02), text(row, R.id.withdraw_item_money));
        assertEquals(history.getString(R.string.app_no_more), text(list.getChildAt(1), R.id.promotion_loading_view));

        // An event on a LoadCallback built with false turns the footer into load_error and gives
        // it a click listener, the retry path.
        new LoadCallback(history, false).onEvent(null, 0, null);
        View footer = laidOut(list).getChildAt(1);
        assertEquals(history.getString(R.string.load_error), text(footer, R.id.promotion_loading_view));
        assertTrue(footer.hasOnClickListeners());

        // A failure answer shows the server's message as a toast, here "busy".
        new WithdrawHistoryCallback(new LoadCallback(history, false)).onFailure(3, "busy");
        assertEquals("busy", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scrollingToTheEndOfAListWithMorePagesShowsTheLoadingFooter() throws Exception {
        ActivityController<DrarobexWithdrawHistoryActivity> controller = Robolectric.buildActivity(DrarobexWithdrawHistoryActivity.class);
        try {
            controller.create();
        } catch (Throwable firstRequest) {
            // the first request's URL stops in AppUtils (hidden charset)
        }
        DrarobexWithdrawHistoryActivity history = controller.get();
        String key = StringDecoder.decode("", "");
        new WithdrawHistoryCallback(new LoadCallback(history, true))
                .onSuccess(new JSONObject().put(key, new JSONArray().put(new JSONObject().put(key, 2))));
        // hasMore is set after the first page has bound, so reaching the list's end counts as
        // having another page to fetch.
        history.hasMore = true;
        RecyclerView list = laidOut(history.recyclerView);

        // dispatchOnScrolled is not public in RecyclerView, so it is called through reflection to
        // fire the scroll listeners without a touch gesture. dy 40 is a downward scroll.
        Method scrolled = RecyclerView.class.getDeclaredMethod("dispatchOnScrolled", int.class, int.class);
        scrolled.setAccessible(true);
        try {
            scrolled.invoke(list, 0, 40);
        } catch (InvocationTargetException nextRequest) {
            // the next page's request stops in AppUtils as the first did
        }
        // The adapter's loading flag is already true even though the page request failed, so the
        // loading footer is switched on before the request is made.
        assertTrue(((WithdrawListAdapter) list.getAdapter()).loading);
    }

    @Test
    public void aRecordOpensItsDetail() {
        // The about screen serves only as a host that can start the detail activity.
        Activity screen = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
        // Record 0 is type 1 with status 3 and rate 7.0. With amount 12345 its money line is
        // formatted from 123.45 (12345 / 100) and 7.0, and the received line starts with the coin
        // amount 17.6. Record 1 is type 2 with status 4.
        WithdrawInfo usdt = record(1, 3, "T9xAddr", "W42");
        usdt.rate = 7.0;
        usdt.coinAmount = 17.6;
        WithdrawInfo alipay = record(2, 4, "pay@example.org", "W43");
        WithdrawListAdapter adapter = new WithdrawListAdapter(screen, new ArrayList<>(Arrays.asList(usdt, alipay)), true, null);

        Activity detail = open(screen, adapter, 0);
        // Status 3 shows verification_failed and the plain address.
        assertEquals(detail.getString(R.string.verification_failed), text(detail.getWindow().getDecorView(), R.id.withdraw_detail_status_text));
        assertEquals(String.format(detail.getString(R.string.withdraw_detail_money), 123.45, 7.0),
                text(detail.getWindow().getDecorView(), R.id.withdraw_detail_money));
        assertTrue(text(detail.getWindow().getDecorView(), R.id.withdraw_detail_get).startsWith("17.6"));
        assertEquals("T9xAddr", text(detail.getWindow().getDecorView(), R.id.withdraw_detail_address));

        detail = open(screen, adapter, 1);
        // Status 4 shows account_error. Type 2 labels the address as an Alipay account, hides the
        // network row and shows the order id as given.
        assertEquals(detail.getString(R.string.account_error), text(detail.getWindow().getDecorView(), R.id.withdraw_detail_status_text));
        assertEquals(detail.getString(R.string.alipay_account), text(detail.getWindow().getDecorView(), R.id.withdraw_detail_address_text));
        assertEquals(View.GONE, detail.findViewById(R.id.withdraw_detail_network).getVisibility());
        assertEquals("W43", text(detail.getWindow().getDecorView(), R.id.withdraw_detail_order_id));
    }

    @Test
    public void aWithdrawalWithoutARateIsRefused() {
        // With no rate available, the income screen finishes at once and toasts the network error
        // text.
        Activity income = Robolectric.buildActivity(DrarobexGetIncomeActivity.class).setup().get();
        assertTrue(income.isFinishing());
        assertEquals(income.getString(R.string.web_fragment_network_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks the bound row at position, then builds DrarobexWithdrawDetailActivity from the intent
     * that click started on screen.
     */
    private static Activity open(Activity screen, WithdrawListAdapter adapter, int position) {
        Rows.bind(adapter, position).performClick();
        return Robolectric.buildActivity(DrarobexWithdrawDetailActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    /**
     * Sets only the fields the detail screen reads; every record's amount is 12345.
     */
    private static WithdrawInfo record(int type, int status, String address, String orderId) {
        WithdrawInfo info = new WithdrawInfo();
        info.type = type;
        info.status = status;
        info.address = address;
        info.orderId = orderId;
        info.amount = 12345;
        return info;
    }
}
