/*
 * Tests two adapters of an app-category screen and the row holder behind one of them. In the class
 * list, a tap moves a single bold selection and reports the tapped position. The app list shows
 * the chosen class's apps, and a row's button follows a download task's state. A
 * DrarobexAboutActivity built before each test serves as the context and the parent for views.
 */
package com.drarobex.main.adapter;

import static com.drarobex.main.Rows.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.activity.DrarobexAboutActivity;
import com.drarobex.main.activity.DrarobexTipsActivity;
import com.drarobex.main.adapter.holder.AppClassHolder;
import com.drarobex.main.adapter.holder.CircleAppViewHolder;
import com.drarobex.shadow.host.PluginProcess;
import com.drarobex.shadow.host.ProcessReset;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.AppInfo;
import unnamed.DownloadTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginProcess.class)
public class CircleAppAdaptersTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    /**
     * Rebuilt by host() before every test.
     */
    private Activity screen;

    @Before
    public void host() {
        screen = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
    }

    @Test
    public void tappingAClassMovesTheSelectionAndShowsItsApps() {
        RecyclerView classes = list();
        // A one-slot array lets the click lambda record the position it received.
        int[] picked = {-1};
        // The selection starts at 0. The listener reads the AppClassHolder from the clicked view's
        // tag, so the adapter must keep each holder as its item view's tag.
        classes.setAdapter(new CircleAppClassRecyclerAdapter(screen, new ArrayList<>(Arrays.asList("Games", "Tools", "Video")),
                classes, 0, v -> picked[0] = ((AppClassHolder) v.getTag()).position));
        // Idling the main looper lets the list lay out, so holders exist for positions 0 and 1.
        shadowOf(Looper.getMainLooper()).idle();
        AppClassHolder first = (AppClassHolder) classes.findViewHolderForLayoutPosition(0);
        AppClassHolder second = (AppClassHolder) classes.findViewHolderForLayoutPosition(1);
        assertTrue(first.selected);

        // Tapping class 1 passes 1 to the listener, marks it selected with a bold name, and
        // unmarks class 0 with a normal name.
        second.itemView.performClick();
        assertEquals(1, picked[0]);
        assertTrue(second.selected);
        assertEquals(Typeface.BOLD, second.name.getTypeface().getStyle());
        assertFalse(first.selected);
        assertEquals(Typeface.NORMAL, first.name.getTypeface().getStyle());

        // Tapping the class that is already selected does not call the listener, so picked stays
        // at -1.
        picked[0] = -1;
        second.itemView.performClick();
        assertEquals(-1, picked[0]);
    }

    @Test
    public void theChosenClassGivesTheRowsAndAPausedAppsHelpOpensTheTips() {
        ArrayList<ArrayList<AppInfo>> groups = new ArrayList<>();
        groups.add(new ArrayList<>(Arrays.asList(app(), app())));
        groups.add(new ArrayList<>(Arrays.asList(app())));
        // Before setSelectedGroup the adapter reports a single item. Selecting group 0, which
        // holds two apps, makes the count 2.
        CircleAppListRecyclerAdapter adapter = new CircleAppListRecyclerAdapter(screen, groups, 5);
        assertEquals(1, adapter.getItemCount());
        adapter.setSelectedGroup(0);
        assertEquals(2, adapter.getItemCount());

        // the help icon's click first asks AppUtils.isFastDoubleClick (hidden charset): start the tips as it does
        adapter.openTipsActivity(R.string.app_paused, R.string.app_paused_tips);
        Intent tips = shadowOf(screen).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(DrarobexTipsActivity.class, tips).setup().get();
        assertEquals(screen.getString(R.string.app_paused_tips), text(shown.getWindow().getDecorView(), R.id.tips_activity_content));
    }

    @Test
    public void aRowFollowsItsDownload() {
        CircleAppListRecyclerAdapter adapter = new CircleAppListRecyclerAdapter(screen,
                new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList(app())))), 0);
        // binding a row loads its icon with a Glide placeholder, which the JVM's verifier refuses without appcompat
        CircleAppViewHolder row = adapter.createViewHolder((ViewGroup) screen.getWindow().getDecorView(), 0);

        // Status 2 at progress 0.4 sets the button to status 1 with progress 0.4, shows the
        // background and labels it app_paused.
        DownloadTask task = new DownloadTask();
        task.status = 2;
        task.progress = 0.4;
        row.bindDownloadState(task);
        assertEquals(1, row.enterButton.status);
        assertEquals(0.4, row.enterButton.progress, 1e-9);
        assertEquals(View.VISIBLE, row.goBackground.getVisibility());
        assertEquals(screen.getString(R.string.app_paused), row.goFront.getText().toString());

        // Status 3 at progress 1 makes the background INVISIBLE rather than GONE, so it keeps its
        // space, fills the progress to 1.0 and labels it app_wait.
        task.status = 3;
        task.progress = 1;
        row.bindDownloadState(task);
        assertEquals(View.INVISIBLE, row.goBackground.getVisibility());
        assertEquals(1.0, row.enterButton.progress, 1e-9);
        assertEquals(screen.getString(R.string.app_wait), row.goFront.getText().toString());

        // A null task returns the button to status -1 and the app_install label.
        row.bindDownloadState(null);
        assertEquals(-1, row.enterButton.status);
        assertEquals(screen.getString(R.string.app_install), row.goFront.getText().toString());
    }

    /**
     * The list is added to the host's content so it is measured and laid out when the looper
     * idles.
     */
    private RecyclerView list() {
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        screen.addContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return list;
    }

    /**
     * An AppInfo parsed from an empty JSON object; the tests only count these.
     */
    private static AppInfo app() {
        return new AppInfo(new JSONObject());
    }
}
