/*
 * Tests PromotionListAdapter's income rows and its paging footer, binding rows off screen through
 * Rows.bind with the application as context.
 */
package com.drarobex.main.adapter;

import static com.drarobex.main.Rows.bind;
import static com.drarobex.main.Rows.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.abjlvcha.main.R;
import com.drarobex.shadow.host.PluginProcess;
import com.drarobex.shadow.host.ProcessReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import unnamed.PromotionInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginProcess.class)
public class PromotionListAdapterTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void incomeRowsShowTheirKindAndWhatEarnedThem() {
        // Type 1 shows diret_income and type 3 shows reward_income. On row 0, first=true starts
        // the detail with promotion_first followed by charge_activity_charge. Level 2 shows
        // super_vip, and amount 3000 shows as 30 (3000 / 100).
        PromotionListAdapter adapter = new PromotionListAdapter(app, records(1, 3), true, null);
        adapter.items.get(0).first = true;
        adapter.items.get(0).level = 2;
        adapter.items.get(0).amount = 3000;

        View direct = bind(adapter, 0);
        assertEquals(app.getString(R.string.diret_income), text(direct, R.id.promotion_item_title));
        String detail = text(direct, R.id.promotion_item_detail);
        assertTrue(detail, detail.startsWith(app.getString(R.string.promotion_first) + app.getString(R.string.charge_activity_charge)));
        assertTrue(detail, detail.contains(app.getString(R.string.super_vip) + "30"));

        View reward = bind(adapter, 1);
        // The reward row's detail is the fixed year_reward text.
        assertEquals(app.getString(R.string.reward_income), text(reward, R.id.promotion_item_title));
        assertEquals(app.getString(R.string.year_reward), text(reward, R.id.promotion_item_detail));
    }

    @Test
    public void theFooterTellsLoadingFailureWithRetryAndTheEnd() {
        int[] retries = {0};
        // with more pages to come there is no footer until a page is asked for
        PromotionListAdapter adapter = new PromotionListAdapter(app, records(1, 2), true, v -> retries[0]++);
        // Two records with hasMore true give a count of 2 when not loading. setLoading(true) adds
        // a footer at position 2 that shows string_loading.
        assertEquals(2, adapter.getItemCount());

        adapter.setLoading(true);
        assertEquals(3, adapter.getItemCount());
        assertEquals(app.getString(R.string.string_loading), text(bind(adapter, 2), R.id.promotion_loading_view));

        // The error footer shows load_error, and clicking it calls the listener passed to the
        // constructor once.
        adapter.setLoading(false);
        adapter.setLoadError(true);
        View failed = bind(adapter, 2);
        assertEquals(app.getString(R.string.load_error), text(failed, R.id.promotion_loading_view));
        failed.performClick();
        assertEquals(1, retries[0]);

        // With no more pages, the footer stays at position 2 but shows app_no_more and has no
        // click listener.
        adapter.setLoadError(false);
        adapter.hasMore = false;
        View end = bind(adapter, 2);
        assertEquals(app.getString(R.string.app_no_more), text(end, R.id.promotion_loading_view));
        assertFalse(end.hasOnClickListeners());
    }

    /**
     * Builds one record per given type, with every other field left at its default.
     */
    private static ArrayList<PromotionInfo> records(int... types) {
        ArrayList<PromotionInfo> list = new ArrayList<>();
        for (int type : types) {
            PromotionInfo info = new PromotionInfo();
            info.type = type;
            list.add(info);
        }
        return list;
    }
}
