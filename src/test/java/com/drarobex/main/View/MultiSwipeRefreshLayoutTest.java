/*
 * Robolectric test that a MultiSwipeRefreshLayout defers pull-to-refresh to its registered
 * swipeable child. canChildScrollUp is true while that child is visible and scrolled below its
 * top, and false once it is hidden or back at the top.
 */
package com.drarobex.main.View;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.drarobex.main.activity.DrarobexAboutActivity;
import com.drarobex.shadow.host.PluginProcess;
import com.drarobex.shadow.host.ProcessReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginProcess.class)
public class MultiSwipeRefreshLayoutTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    @Test
    public void pullToRefreshWaitsUntilAShownPageIsAtItsTop() {
        Activity screen = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
        MultiSwipeRefreshLayout refresh = new MultiSwipeRefreshLayout(screen);
        ScrollView page = tall(screen);
        refresh.addView(page);
        screen.addContentView(refresh, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Drains the main looper so the layout pass runs and the ScrollView gets a height it can
        // scroll within.
        shadowOf(Looper.getMainLooper()).idle();
        refresh.setSwipeableChildren(page);

        page.setScrollY(50);
        assertTrue(refresh.canChildScrollUp());
        // A GONE child no longer blocks refreshing, even though its scroll offset is still 50.
        page.setVisibility(View.GONE);
        assertFalse(refresh.canChildScrollUp());
        page.setVisibility(View.VISIBLE);
        page.setScrollY(0);
        assertFalse(refresh.canChildScrollUp());
    }

    private static ScrollView tall(Activity screen) {
        ScrollView page = new ScrollView(screen);
        View content = new View(screen);
        // Content far taller than the screen gives the ScrollView room to scroll, so
        // setScrollY(50) is not clamped to 0.
        content.setMinimumHeight(5000);
        page.addView(content);
        return page;
    }
}
