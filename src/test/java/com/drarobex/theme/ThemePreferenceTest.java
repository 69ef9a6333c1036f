/*
 * Checks that ThemePreference's stored choice drives the host's night resources. The first test
 * writes DARK and expects apply to report night mode and the resources to resolve their night
 * values. The second test writes a malformed preference file and expects a fall back to SYSTEM,
 * which the test environment resolves to day.
 */
package com.drarobex.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Configuration;

import org.robolectric.RuntimeEnvironment;

import com.drarobex.shadow.host.ProcessReset;
import com.drarobex.shadow.host.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ThemePreferenceTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    @Test
    public void storedDarkModeSwitchesTheHostToNightResources() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ThemePreference.write(app, ThemePreference.DARK);

        // The resource reads below see night values because apply also changes app's
        // configuration, not only its return value.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, ThemePreference.apply(app, app));
        assertEquals(0xFF121212, app.getResources().getColor(R.color.theme_surface));
        assertFalse(app.getResources().getBoolean(R.bool.theme_light_bars));
    }

    @Test
    public void aStoredValueOfAnyOtherShapeFollowsTheSystem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two bytes is a shape read rejects even though each byte is DARK, so read reports SYSTEM.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "appearance-mode-v1"))) {
            out.write(new byte[]{ThemePreference.DARK, ThemePreference.DARK});
        }
        assertEquals(ThemePreference.SYSTEM, ThemePreference.read(app));
        // Under SYSTEM the environment's day mode applies: the result is NIGHT_NO and light system
        // bars.
        assertEquals(Configuration.UI_MODE_NIGHT_NO, ThemePreference.apply(app, app));
        assertTrue(app.getResources().getBoolean(R.bool.theme_light_bars));
    }
}
