/*
 * Robolectric tests of BaseActivity's back handling and fragment stack, using the about screen as
 * host. A page is pushed over a root page, and back presses are traced through the back
 * interceptor, then the top page's own history, then popping the stack, and finally finishing the
 * activity. A second test checks that the framework's fragment factory can rebuild a web page. The
 * ProcessReset rule resets process state for each test.
 */
package com.drarobex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentFactory;

import com.abjlvcha.main.R;
import com.drarobex.main.activity.DrarobexAboutActivity;
import com.drarobex.main.fragment.BaseFragment;
import com.drarobex.main.fragment.WebFragment;
import com.drarobex.shadow.host.PluginProcess;
import com.drarobex.shadow.host.ProcessReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.FragmentPresenter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginProcess.class)
public class BaseActivityTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    /** A page that keeps back to itself, as a web page does. */
    public static class Page extends BaseFragment {
        /**
         * Acts like a web view that has pages to go back to; consumeBackPressed reports this, and
         * allowBack always returns false.
         */
        boolean hasHistory;

        @Override public boolean allowBack() {
            return false;
        }

        @Override public boolean consumeBackPressed() {
            return hasHistory;
        }
    }

    @Test
    public void backGoesToTheInterceptorThenThePageThenDownTheStack() {
        BaseActivity screen = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
        FrameLayout container = new FrameLayout(screen);
        screen.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FragmentPresenter stack = screen.getFragmentStack();
        Page root = new Page();
        Page link = new Page();
        stack.loadRootFragment(root, container);
        stack.addFragment(link);
        // Fragment transactions are applied on the main looper, so it is drained before the stack
        // state is checked.
        idle();
        // loadRootFragment gives the supplied container the stack container id.
        assertEquals(R.id.fragment_stack_container, container.getId());
        assertTrue(root.isHidden());
        assertFalse(root.visibleToUser);
        assertSame(link, stack.getTopFragment());

        boolean[] suggestionsOpen = {true};
        screen.setBackInterceptor(() -> {
            boolean consumed = suggestionsOpen[0];
            suggestionsOpen[0] = false;
            return consumed;
        });
        link.hasHistory = true;
        // On the first press the interceptor consumes it and closes the suggestions. On the second
        // press it declines, so the page's history consumes it and the stack is unchanged.
        screen.onBackPressed();
        screen.onBackPressed();
        idle();
        assertSame(link, stack.getTopFragment());
        assertFalse(suggestionsOpen[0]);

        link.hasHistory = false;
        // With no history left, back pops the link page, and the root becomes shown and visible
        // again without the screen finishing.
        screen.onBackPressed();
        idle();
        assertSame(root, stack.getTopFragment());
        assertFalse(link.isAdded());
        assertFalse(root.isHidden());
        assertTrue(root.visibleToUser);
        assertFalse(screen.isFinishing());

        // On the root page with nothing left to consume, back finishes the activity.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theFragmentManagerCanRecreateAWebPage() {
        // FragmentFactory instantiates by class name through the public no-argument constructor,
        // so this test fails if WebFragment loses that constructor.
        BaseActivity screen = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
        // what the framework does when it restores the page after a process death
        assertTrue(new FragmentFactory().instantiate(screen.getClassLoader(), WebFragment.class.getName()) instanceof WebFragment);
    }

    /**
     * Runs everything queued on the paused main looper, including posted fragment commits.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
