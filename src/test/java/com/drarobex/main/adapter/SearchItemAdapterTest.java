/*
 * Checks that SearchItemAdapter colours every occurrence of the keyword in a row's name with
 * main_high, including occurrences that touch, and that changing the keyword recolours the row.
 * The helper reads the spans back as start and end pairs in text order.
 */
package com.drarobex.main.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.abjlvcha.main.R;
import com.drarobex.main.Rows;
import com.drarobex.shadow.host.PluginProcess;
import com.drarobex.shadow.host.ProcessReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginProcess.class)
public class SearchItemAdapterTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    @Test
    public void everyOccurrenceOfTheKeywordIsHighlighted() {
        Application app = RuntimeEnvironment.getApplication();
        // In "mapsmaps offline", "maps" matches at 0..4 and again at 4..8, so back-to-back matches
        // are both coloured. "weather" gets no span at all.
        SearchItemAdapter adapter = new SearchItemAdapter(app, Arrays.asList("maps search", "mapsmaps offline", "weather"), "maps");
        assertArrayEquals(new int[] {0, 4, 4, 8}, highlights(Rows.bind(adapter, 1)));
        assertArrayEquals(new int[0], highlights(Rows.bind(adapter, 2)));

        // After setKeyword("off"), the same row is coloured only at 9..12, where "off" begins
        // "offline".
        adapter.setKeyword("off");
        assertArrayEquals(new int[] {9, 12}, highlights(Rows.bind(adapter, 1)));
    }

    /**
     * Every span must use the main_high colour. The spans are sorted by their start so the pairs
     * come out in text order before comparing: {start0, end0, start1, end1, ...}.
     */
    private static int[] highlights(View row) {
        Spanned text = (Spanned) ((TextView) row.findViewById(R.id.search_item_name)).getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        int[] out = new int[spans.length * 2];
        for (int i = 0; i < spans.length; i++) {
            assertEquals(row.getResources().getColor(R.color.main_high), spans[i].getForegroundColor());
            out[2 * i] = text.getSpanStart(spans[i]);
            out[2 * i + 1] = text.getSpanEnd(spans[i]);
        }
        return out;
    }
}
