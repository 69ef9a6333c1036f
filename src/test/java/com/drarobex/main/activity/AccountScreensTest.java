/*
 * Drives the account screens under Robolectric with the plugin-process shadow and checks what each
 * shows and where it leads. It covers the login screen's register and login modes and its
 * forgotten-password round trip, the about screen's version line and its terms and privacy pages,
 * the two password screens, the route preference selector, and the question list. Each test builds
 * a real activity, clicks its views and reads the next started intent from the activity's shadow.
 * The two helpers at the end read a title bar's text and build the terms screen from the intent
 * just started.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.View.LoopTitleBar;
import com.drarobex.shadow.host.PluginProcess;
import com.drarobex.shadow.host.ProcessReset;
import com.drarobex.shadow.host.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginProcess.class)
public class AccountScreensTest {
    /**
     * JUnit applies this rule around every test method in the class, so each test starts after its
     * reset.
     */
    @Rule public final ProcessReset reset = new ProcessReset();

    @Test
    public void loginSwitchesToRegisterAndAResetPasswordLogsIn() {
        // The login screen opens in register mode: the title shows the register text and the code
        // field is visible. One tap on the switch text moves it to login mode, where the submit
        // button reads the login title and the code field is GONE.
        Intent register = new Intent().putExtra(DrarobexLoginActivity.EXTRA_MODE, DrarobexLoginActivity.MODE_REGISTER);
        DrarobexLoginActivity login = Robolectric.buildActivity(DrarobexLoginActivity.class, register).setup().get();
        assertEquals(login.getString(R.string.login_activity_title_register), title(login, R.id.login_title));
        assertEquals(View.VISIBLE, login.codeEdit.getVisibility());

        login.switchText.performClick();
        assertEquals(login.getString(R.string.login_activity_title_login), login.submitButton.getText().toString());
        assertEquals(View.GONE, login.codeEdit.getVisibility());

        // The forgotten-password link starts DrarobexForgetPasswordActivity for a result. Feeding
        // RESULT_OK back makes the login screen finish itself with result code 1.
        login.findViewById(R.id.login_forget_password).performClick();
        ShadowActivity.IntentForResult forget = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(DrarobexForgetPasswordActivity.class.getName(), forget.intent.getComponent().getClassName());
        shadowOf(login).receiveResult(forget.intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(1, shadowOf(login).getResultCode());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTermsOrPrivacy() {
        // The expected text is the about_activity_version resource formatted with "3.1.3", so this
        // must change whenever the shown version changes.
        DrarobexAboutActivity about = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.about_activity_version, "3.1.3"),
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        // Terms and privacy both open DrarobexServiceTermsActivity and differ only in the title,
        // which is why opened() always builds that one class.
        about.findViewById(R.id.about_terms).performClick();
        assertEquals(about.getString(R.string.my_fragment_terms_of_service), title(opened(about), R.id.service_terms_title));
        about.findViewById(R.id.about_privacy).performClick();
        assertEquals(about.getString(R.string.my_fragment_privacy_policy), title(opened(about), R.id.service_terms_title));
    }

    @Test
    public void passwordScreensOpenForAVisitor() {
        // With no login state set up by the test, both password screens still open, and the forget
        // screen's account field stays editable.
        Activity change = Robolectric.buildActivity(DrarobexChangePasswordActivity.class).setup().get();
        assertEquals(change.getString(R.string.change_password_activity_title), title(change, R.id.change_password_title));
        DrarobexForgetPasswordActivity forget = Robolectric.buildActivity(DrarobexForgetPasswordActivity.class).setup().get();
        assertEquals(forget.getString(R.string.forget_password_activity_title), title(forget, R.id.forget_password_title));
        assertTrue(forget.accountEdit.isEnabled());
    }

    @Test
    public void theRoutePreferenceFollowsTheTappedLine() throws Exception {
        // The first line marker is visible on open. Tapping last_region shows marker 3, hides
        // marker 1 and sets the hint to last_connect_region_hit. Tapping last_line then shows
        // marker 2 and hides marker 3. Tapping fastest_node sets the hint to best_line_hit.
        Screens.loadPlugin();
        NodePreferenceSettingActivity screen = Robolectric.buildActivity(NodePreferenceSettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.line_selected_1).getVisibility());

        screen.findViewById(R.id.last_region).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.line_selected_3).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.line_selected_1).getVisibility());
        assertEquals(screen.getString(R.string.last_connect_region_hit), screen.lineHitText.getText().toString());

        screen.findViewById(R.id.last_line).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.line_selected_2).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.line_selected_3).getVisibility());

        screen.findViewById(R.id.fastest_node).performClick();
        assertEquals(screen.getString(R.string.best_line_hit), screen.lineHitText.getText().toString());
    }

    @Test
    public void theQuestionListOpensTheChosenAnswer() {
        // The adapter holds one row per entry of the common_problem_titles array. The row at
        // position 1 shows titles[1], and clicking it starts DrarobexProblemActivity with an
        // EXTRA_URL containing "2".
        Activity faq = Robolectric.buildActivity(DrarobexCommonProblemActivity.class).setup().get();
        RecyclerView list = faq.findViewById(R.id.common_problem_list);
        String[] titles = faq.getResources().getStringArray(R.array.common_problem_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so this
        // relies on setup() having laid out at least two rows.
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(titles[1], ((TextView) second.findViewById(R.id.problem_title)).getText().toString());

        second.performClick();
        Intent answer = shadowOf(faq).getNextStartedActivity();
        assertEquals(DrarobexProblemActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(answer.getStringExtra(DrarobexProblemActivity.EXTRA_URL).contains("2"));
    }

    /**
     * Builds DrarobexServiceTermsActivity from the intent the screen started last.
     * getNextStartedActivity takes that intent off the shadow's queue, so call this once, right
     * after each click that opens the terms screen.
     */
    private static Activity opened(Activity from) {
        return Robolectric.buildActivity(DrarobexServiceTermsActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /**
     * The id must name a LoopTitleBar, or the cast fails.
     */
    private static String title(Activity screen, int id) {
        return ((LoopTitleBar) screen.findViewById(id)).title.getText().toString();
    }
}
