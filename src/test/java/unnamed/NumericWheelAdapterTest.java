/*
 * Checks that NumericWheelAdapter counts from its minimum, formats each number with the given
 * format and label, and writes it into a recycled TextView.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

import com.drarobex.shadow.host.ProcessReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumericWheelAdapterTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    @Test
    public void aWheelBindsFormattedNumbersIntoRecycledRows() {
        NumericWheelAdapter minutes = new NumericWheelAdapter(RuntimeEnvironment.getApplication(), 0, 55, "%02d", " min");
        // The range is inclusive: 0 to 55 gives 56 items, so index 56 is past the end.
        assertEquals(56, minutes.getItemCount());
        assertEquals("05 min", minutes.getItemText(5));
        assertNull(minutes.getItemText(56));

        TextView row = new TextView(RuntimeEnvironment.getApplication());
        assertSame(row, minutes.getView(55, row, null));
        assertEquals("55 min", row.getText().toString());
        // Out-of-range indexes yield null, for rows as for text.
        assertNull(minutes.getView(-1, row, null));

        NumericWheelAdapter years = new NumericWheelAdapter(RuntimeEnvironment.getApplication(), 2020, 2030, null, null);
        // Without a format or label the number prints bare; index 10 from 2020 is 2030.
        assertEquals("2030", years.getItemText(10));
    }
}
