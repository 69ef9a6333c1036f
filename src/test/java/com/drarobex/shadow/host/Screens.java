/*
 * Test helpers that play the main thread's part under Robolectric: await polls a condition while
 * idling the main looper, and loadPlugin and awaitStartedActivity block through it. launch turns a
 * started intent into a live activity. texts, click and find walk an activity's decor view depth
 * first to read or act on its views. Because await idles the main looper, callers run on the test
 * thread that Robolectric treats as the main one.
 */
package com.drarobex.shadow.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarobex.shadow.api.VpnBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the parts of Android that Robolectric leaves to the test: threads' results, started activities. */
public final class Screens {
    private Screens() {
    }

    /** Runs the main looper until the condition holds, letting worker threads post their results. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds with a 10 ms sleep between them, so a condition gets about five seconds
        // plus the idling time before the AssertionError.
        for (int i = 0; i < 500; i++) {
            // Idling first runs whatever worker threads posted to the main looper since the last
            // round, so the condition sees their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    /**
     * Loads the plugin as the host does for a VPN start or a job (needs the ":plugin" process):
     * its Application attaches, installing the factories and AppBootstrap's application, and then
     * stops on a hidden string in onCreate. Returns that load error.
     */
    public static Throwable loadPlugin() throws InterruptedException {
        // One-element arrays let the anonymous callback, which can capture only effectively final
        // locals, hand back the error and the done flag.
        Throwable[] outcome = new Throwable[1];
        boolean[] done = new boolean[1];
        // Either callback ends the wait; onLoaded leaves outcome null, so a null return means the
        // plugin loaded.
        VpnBridge.getBootstrap().ensurePluginLoaded(RuntimeEnvironment.getApplication(), new VpnBridge.LoadCallback() {
            @Override public void onLoaded() {
                done[0] = true;
            }

            @Override public void onError(Throwable error) {
                outcome[0] = error;
                done[0] = true;
            }
        });
        await(() -> done[0]);
        return outcome[0];
    }

    /** The next activity the app started, resolved by the package manager (aliases included). */
    public static Intent awaitStartedActivity() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the assignment keeps it; a
        // later call sees the next one or null.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Builds and shows the activity the intent resolves to, as the system would. */
    public static Activity launch(Intent intent) throws ReflectiveOperationException {
        // If no manifest entry matches, resolveActivity returns null and the next line throws a
        // NullPointerException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // For an activity-alias, targetActivity names the class that implements it; for a plain
        // activity it is null and name is the class.
        String name = info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // shown and its views are attached.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Every text the activity's content view shows, in order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Clicks the first TextView, depth first, whose text equals label exactly, hidden ones
     * included; an absent label fails the test.
     */
    public static void click(Activity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        if (view == null) throw new AssertionError("no view shows " + label);
        view.performClick();
    }

    /** The index-th view of that type in the activity's content, depth first. */
    public static <T extends View> T find(Activity activity, Class<T> type, int index) {
        List<T> found = new ArrayList<>();
        gather(activity.getWindow().getDecorView(), type, found);
        // index counts from zero over all matches, visible or not; an index past the last match
        // throws IndexOutOfBoundsException.
        return found.get(index);
    }

    private static <T extends View> void gather(View view, Class<T> type, List<T> out) {
        // A parent is added before its children, which gives pre-order.
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) gather(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE prunes its whole subtree, so texts lists only what is shown;
        // empty texts are skipped as well.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static View find(View view, String label) {
        // contentEquals compares against the CharSequence, so spanned text matches by its
        // characters.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
