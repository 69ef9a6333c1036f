/*
 * Tests the date-range picker dialog in three ways. It checks how the builder's minimum, maximum
 * and initial range set up the wheels, and that confirming reports both ends at the start of their
 * days. It checks that cancelling reports nothing and dismisses the dialog. It also checks that an
 * open picker is gone after the activity is recreated. Every show, click and recreate is followed
 * by idling the main looper, so the queued fragment transactions run before the assertions.
 */
package com.drarobex.main.dataPickup.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.abjlvcha.main.R;
import com.drarobex.main.activity.DrarobexAboutActivity;
import com.drarobex.shadow.host.PluginProcess;
import com.drarobex.shadow.host.ProcessReset;
import com.drarobex.shadow.host.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.GregorianCalendar;

import unnamed.Theme;
import unnamed.WheelDatePicker;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginProcess.class)
public class DateScrollerDialogTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    @Test
    public void aCustomRangeIsPickedFromDayStartToDayStart() throws Exception {
        Screens.loadPlugin();
        FragmentActivity screen = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
        long[] picked = new long[2];
        // The initial range holds hours 15 and 9, which the reported values drop.
        DateScrollerDialog dialog = new DateScrollerDialog.Builder()
                .setTheme(Theme.DATE_RANGE)
                .setMinTime(at(2020, Calendar.JANUARY, 1, 0))
                .setMaxTime(at(2030, Calendar.JANUARY, 1, 0))
                .setTimeRange(at(2024, Calendar.FEBRUARY, 10, 15), at(2024, Calendar.MARCH, 20, 9))
                .setListener((d, start, end) -> {
                    picked[0] = start;
                    picked[1] = end;
                })
                .build();
        dialog.show(screen.getSupportFragmentManager(), "range");
        idle();

        WheelDatePicker wheels = dialog.wheelPicker;
        // DATE_RANGE hides the hour wheel and shows the finish group. The start day wheel reaches
        // 29 because February 2024 has 29 days, and the finish day wheel reaches 31 for March.
        assertEquals(View.GONE, wheels.hourPicker.getVisibility());
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.picker_finish_group).getVisibility());
        assertEquals(2020, wheels.yearPicker.getMinValue());
        assertEquals(2030, wheels.finishYearPicker.getMaxValue());
        assertEquals(29, wheels.dayPicker.getMaxValue());
        assertEquals(31, wheels.finishDayPicker.getMaxValue());

        // Only the finish day moves, to 25. Confirming reports Feb 10 00:00 and Mar 25 00:00 and
        // removes the dialog.
        wheels.finishDayPicker.setValue(25);
        dialog.getDialog().findViewById(R.id.tv_sure).performClick();
        idle();
        assertEquals(at(2024, Calendar.FEBRUARY, 10, 0), picked[0]);
        assertEquals(at(2024, Calendar.MARCH, 25, 0), picked[1]);
        assertFalse(dialog.isAdded());

        picked[0] = 0;
        // A second dialog with no min, max or range set: cancelling never calls the listener, so
        // picked[0] stays 0, and getDialog() becomes null.
        DateScrollerDialog again = new DateScrollerDialog.Builder().setTheme(Theme.DATE_RANGE)
                .setListener((d, start, end) -> picked[0] = start).build();
        again.show(screen.getSupportFragmentManager(), "range");
        idle();
        again.getDialog().findViewById(R.id.tv_cancel).performClick();
        idle();
        assertEquals(0, picked[0]);
        assertNull(again.getDialog());
    }

    @Test
    public void anOpenPickerClosesWhenTheScreenIsRecreated() throws Exception {
        Screens.loadPlugin();
        ActivityController<DrarobexAboutActivity> controller = Robolectric.buildActivity(DrarobexAboutActivity.class).setup();
        new DateScrollerDialog.Builder().setTheme(Theme.DATE_RANGE).setListener((d, start, end) -> { })
                .build().show(controller.get().getSupportFragmentManager(), "range");
        idle();

        // After recreation no fragment has the tag "range", so the dialog is not restored with the
        // new activity.
        controller.recreate();
        idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("range"));
    }

    /**
     * Month is Calendar's zero-based constant. Minutes are 0, and the time zone is the default
     * one.
     */
    private static long at(int year, int month, int day, int hour) {
        return new GregorianCalendar(year, month, day, hour, 0).getTimeInMillis();
    }

    /**
     * Runs every task queued on the main looper, including pending fragment transactions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
