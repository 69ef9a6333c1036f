/*
 * Tests the launcher's path when the plugin fails to load, and the gate that holds the handoff to
 * the home screen until two events have both arrived. Screens helpers wait for started activities
 * and for text, launch intents, read a screen's texts and click views by label.
 */
package com.drarobex.shadow.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginProcess.class)
public class LauncherActivityTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    @Test
    public void aFailedPluginLoadIsRepairedOnceThenShowsItsCodeAndCopiesTheDiagnostics() throws Exception {
        // On the first launch the launcher starts StartupRecoveryActivity and finishes itself.
        LauncherActivity first = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // The plugin's own Application stops before it answers, so the launcher asks for one repair.
        Intent recovery = Screens.awaitStartedActivity();
        assertEquals(StartupRecoveryActivity.class.getName(), recovery.getComponent().getClassName());
        assertTrue(first.isFinishing());
        // In one process the recovery screen holds the launcher's own pid, which it refuses to kill.
        Activity recovering = Screens.launch(recovery);
        assertEquals("恢复信息已失效，请退出应用后重新打开。", Screens.texts(recovering).get(0));

        // Opened again, the repair is used up: the failure screen shows the loader's stage.
        LauncherActivity second = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Screens.await(() -> Screens.texts(second).contains("复制诊断信息"));
        assertTrue(Screens.texts(second).get(0).endsWith("错误码：S05_LOAD_3"));

        // Clicking that label puts the diagnostics on the clipboard, starting with the stage and
        // pluginVersion and including managerTrace.
        Screens.click(second, "复制诊断信息");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("stage=S05_LOAD_3 pluginVersion=1 "));
        assertTrue(copied, copied.contains("managerTrace="));
    }

    @Test
    public void theHandoffPassesOnceBothTheLoadAnswerAndTheHomesFirstFrameHaveCome() {
        // A first frame alone returns false. The load answer after it returns true, and only once;
        // a repeated onLoaded returns false.
        StartupHandoffGate gate = new StartupHandoffGate();
        assertFalse(gate.onFirstFrame());
        assertTrue(gate.onLoaded());
        assertFalse(gate.onLoaded());

        // After cancel, a first frame returns false even though the load answer came before it.
        StartupHandoffGate failed = new StartupHandoffGate();
        failed.onLoaded();
        failed.cancel();
        assertFalse(failed.onFirstFrame());
    }
}
