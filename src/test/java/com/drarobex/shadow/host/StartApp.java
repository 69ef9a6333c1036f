/*
 * Walks the app's real start-up under Robolectric. It launches the package's launcher intent, then
 * up to ten times prints the current screen's class and visible texts and launches the activity
 * that screen started next. A screen that starts nothing before await's timeout ends the walk. At
 * the end it prints the first line of the startup diagnostics record kept in shared preferences
 * and a few lines of its manager trace.
 */
package com.drarobex.shadow.host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The README's start command (not part of the test run): taps the launcher icon in the ":plugin"
 * process, follows every activity the app starts, and prints each screen's class and texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginProcess.class)
public class StartApp {
    @Rule public final ProcessReset reset = new ProcessReset();

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = Screens.launch(launch);
        // The step cap bounds a chain of screens that keep starting one another.
        for (int step = 0; step < 10 && screen != null; step++) {
            Intent next;
            try {
                next = Screens.awaitStartedActivity();
            } catch (AssertionError settled) {
                next = null;
            }
            System.out.println("== " + screen.getClass().getName() + (screen.isFinishing() ? " (finished)" : ""));
            for (String text : Screens.texts(screen)) System.out.println("   " + text.replace("\n", "\n   "));
            screen = next == null ? null : Screens.launch(next);
        }
        String failure = RuntimeEnvironment.getApplication()
                .getSharedPreferences("shadow_startup_diagnostics", 0).getString("lastFailure", null);
        if (failure != null) {
            // The record's first line, then where the plugin's own code stopped.
            System.out.println("== startup diagnostics");
            System.out.println("   " + failure.substring(0, failure.indexOf('\n')));
            int trace = failure.indexOf("managerTrace=\n");
            if (trace >= 0) {
                // 13 is the length of "managerTrace=", so the substring starts at its newline and
                // the first split element is empty: the four printed lines are one blank line and
                // three trace lines.
                String[] lines = failure.substring(trace + 13).split("\n");
                for (int i = 0; i < Math.min(4, lines.length); i++) System.out.println("   " + lines[i]);
            }
        }
    }
}
