/*
 * Exercises AppBootstrap's app-wide helpers on Robolectric screens with PluginProcess as a shadow.
 * The helpers covered are top-activity tracking and message posting, the connect button's
 * branches, the VIP upgrade dialog, the single ProgressDialog and the status bar icon colour. Each
 * test loads the plugin through Screens first and works against the shared Application. The state
 * under test is static and is held across calls within a test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.abjlvcha.main.R;
import com.drarobex.main.activity.DrarobexAboutActivity;
import com.drarobex.main.activity.DrarobexChargeActivity;
import com.drarobex.main.activity.DrarobexCommonProblemActivity;
import com.drarobex.main.activity.MainActivity;
import com.drarobex.shadow.api.VpnBridge;
import com.drarobex.shadow.host.PluginProcess;
import com.drarobex.shadow.host.ProcessReset;
import com.drarobex.shadow.host.Screens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginProcess.class)
public class AppBootstrapTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    private Application app;

    @Before
    public void load() throws Exception {
        Screens.loadPlugin();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theTopScreenReceivesTheAppsMessages() throws Exception {
        // onCreate's init stops earlier on a hidden service name; the screens built here belong to the host Application.
        AppBootstrap.init(app);
        // Setting up a second screen makes it the top one; tearing it down through destroy hands
        // the top back to the earlier screen, so tracking follows the lifecycle.
        DrarobexAboutActivity about = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
        ActivityController<DrarobexCommonProblemActivity> problem =
                Robolectric.buildActivity(DrarobexCommonProblemActivity.class).setup();
        assertSame(problem.get(), AppBootstrap.getTopActivity());
        problem.pause().stop().destroy();
        assertSame(about, AppBootstrap.getTopActivity());

        // sendEmptyMessage goes to the handler of whichever screen is on top at the time of the
        // call, which here is about.
        AppBootstrap.sendEmptyMessage(1006);
        assertTrue(about.getHandler().hasMessages(1006));

        // A download task tells the screen of its state (1002); one whose file is there is done at once.
        File done = new File(app.getFilesDir(), "done.apk");
        assertTrue(done.createNewFile());
        DownloadTask task = new DownloadTask();
        task.filePath = done.getPath();
        // A one-element array lets the anonymous listener record the path it was handed.
        String[] finished = new String[1];
        task.listener = new DownloadListener() {
            @Override public void onSuccess(String path) {
                finished[0] = path;
            }

            @Override public void onFailure(String path) {
            }
        };
        // Because the file already exists, start reports success synchronously and never builds a
        // request, so finished is set by the time start returns.
        task.start();
        assertEquals(done.getPath(), finished[0]);
        assertNull(task.request);
        // pause sets status 2 and posts 1002 to the top screen, with the task as the message
        // object.
        task.pause();
        assertEquals(2, task.status);
        assertTrue(about.getHandler().hasMessages(1002, task));

        boolean[] ran = new boolean[1];
        // The runnable is handed over from a non-main thread and records whether it ran on the
        // main looper. It runs later, not during join, so await polls for it.
        Thread worker = new Thread(() -> AppBootstrap.runOnMainThread(() -> ran[0] = Looper.myLooper() == Looper.getMainLooper()));
        worker.start();
        worker.join();
        Screens.await(() -> ran[0]);
    }

    /**
     * Three branches: with connecting set, the button asks the VPN to disconnect; with no network,
     * it shows a toast and starts nothing; restartMainActivity stops the host service and
     * relaunches MainActivity.
     */
    @Test
    public void theConnectButtonStopsARunningVpnAndWarnsWithoutNetwork() throws Exception {
        Activity screen = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
        // The flag is cleared in finally so that an exception in checkAccountAndConnect can't
        // leave later calls on the disconnect path.
        AppBootstrap.setConnecting(true);
        try {
            AppBootstrap.checkAccountAndConnect(screen);
        } finally {
            AppBootstrap.setConnecting(false);
        }
        assertEquals(VpnBridge.ACTION_DISCONNECT, shadowOf(app).getNextStartedService().getAction());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null capabilities make the active network look absent.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        AppBootstrap.checkAccountAndConnect(screen);
        assertEquals(app.getString(R.string.main_fragment_invalid_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        AppBootstrap.init(app);
        Robolectric.buildActivity(DrarobexCommonProblemActivity.class).setup();
        AppBootstrap.restartMainActivity();
        assertEquals(VpnBridge.HOST_SERVICE, shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The flags are compared for equality, so restart must carry exactly NEW_TASK and
        // CLEAR_TOP and nothing more.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags());
    }

    /**
     * The buttons act against their usual meaning: confirm is labelled give_up_vip and only
     * dismisses, while cancel is labelled update_vip and opens DrarobexChargeActivity.
     */
    @Test
    public void theVipDialogLeadsToChargeOrCloses() throws Exception {
        Activity screen = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
        AppBootstrap.showVipUpgradeDialog(screen);
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.invite_code_tip), dialog.titleText.getText().toString());
        assertEquals(app.getString(R.string.update_vip_content), dialog.contentText.getText().toString());
        assertEquals(View.GONE, dialog.closeButton.getVisibility());
        assertEquals(app.getString(R.string.give_up_vip), dialog.confirmButton.getText().toString());
        dialog.confirmButton.performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        AppBootstrap.showVipUpgradeDialog(screen);
        ConfirmDialog again = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, again.cancelButton.getVisibility());
        assertEquals(app.getString(R.string.update_vip), again.cancelButton.getText().toString());
        again.cancelButton.performClick();
        assertFalse(again.isShowing());
        assertEquals(DrarobexChargeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneLoadingDialogAtATimeClosedFromAnyThread() throws Exception {
        Activity screen = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
        // Showing a second dialog dismisses the first and replaces the static
        // ProgressDialog.dialog, so at most one is open at a time.
        ProgressDialog.showWithResId(screen, R.string.node_loading, null);
        android.app.ProgressDialog first = ProgressDialog.dialog;
        ProgressDialog.showWithMessage(screen, "second", null);
        assertFalse(first.isShowing());
        assertTrue(ProgressDialog.dialog.isShowing());

        android.app.ProgressDialog second = ProgressDialog.dialog;
        // dismissDialog called on a worker hands the dismissal to the main thread, so await polls
        // for it; afterwards the static reference is null.
        Thread worker = new Thread(ProgressDialog::dismissDialog);
        worker.start();
        worker.join();
        Screens.await(() -> !second.isShowing());
        assertNull(ProgressDialog.dialog);

        // Once the screen is finishing, a show call leaves dialog null instead of opening a
        // dialog.
        screen.finish();
        ProgressDialog.showWithMessage(screen, "late", null);
        assertNull(ProgressDialog.dialog);
    }

    @Test
    public void dayScreensGetDarkStatusBarIcons() throws Exception {
        Activity screen = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
        View decor = screen.getWindow().getDecorView();
        // Day screens start with SYSTEM_UI_FLAG_LIGHT_STATUS_BAR set; applyStatusBarDarkMode with
        // false clears that bit, which is masked out for the check.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        StatusBarUtils.applyStatusBarDarkMode(screen, false);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
