/*
 * Checks how MainMenuActivity moves between drawer sections. It covers the fragment each pick or
 * back shows, the action bar title, the highlighted drawer row and per-section stacks. It also
 * covers a section given in the launch intent, a fragment that holds back or a section change
 * while its work runs, and a dialog requested while no activity is resumed. The helpers idle the
 * main looper after each step, so queued fragment transactions have run before the next check.
 */
package com.jalvonex.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonex.android.AppTestSupport;
import com.jalvonex.android.R;
import com.jalvonex.android.application.JalvonexAndroid;
import com.jalvonex.android.fragments.FilterRunsFragment;
import com.jalvonex.android.fragments.LoginByEmailFragment;
import com.jalvonex.android.fragments.LoginFragment;
import com.jalvonex.android.fragments.PasswordRecoveryFragment;
import com.jalvonex.android.fragments.RunFragment;
import com.jalvonex.android.fragments.RunsListFragment;
import com.jalvonex.android.fragments.SettingFragment;
import com.jalvonex.android.fragments.SyncFragment;
import com.jalvonex.android.ui.DialogHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class NavigationTest extends AppTestSupport {
    /**
     * Drawer positions; 0 is New run and 3 is Rankings, which have no constant here.
     */
    private static final int HISTORY = 1, COMMUNITY = 2, SETTINGS = 4;

    private void back() {
        controller.get().onBackPressed();
        idle();
    }

    private void click(int id) {
        current().getView().findViewById(id).performClick();
        idle();
    }

    /**
     * The title is read from the custom action bar view.
     */
    private String title() {
        return ((TextView) controller.get().getActionBar().getCustomView().findViewById(R.id.action_bar_title)).getText().toString();
    }

    /**
     * The picked row must be red and each other of the five rows dark grey, and the list's checked
     * position must match.
     */
    private void assertHighlighted(int position) {
        ListView list = controller.get().findViewById(R.id.left_drawer);
        for (int i = 0; i < 5; i++) {
            int color = ((TextView) list.getAdapter().getView(i, null, list)).getCurrentTextColor();
            assertEquals("row " + i, app.getColor(i == position ? R.color.jalvonex_red : R.color.jalvonex_darkgrey), color);
        }
        assertEquals(position, list.getCheckedItemPosition());
    }

    @Test
    public void drawerPicksChangeSectionAndBackReturnsToNewRunThenLeaves() {
        MainMenuActivity activity = launch(false);
        assertTrue(current() instanceof RunFragment);
        assertHighlighted(0);

        pickSection(HISTORY);
        assertTrue(current() instanceof RunsListFragment);
        assertEquals(MainMenuActivity.Section.HISTORY, activity.getCurrentSection());
        assertEquals("History", title());
        assertHighlighted(HISTORY);

        pickSection(SETTINGS);
        assertTrue(current() instanceof SettingFragment);
        assertEquals("Settings", title());

        // Back from another section goes to New Run, not to History, which was the section visited
        // before.
        back();
        assertTrue(current() instanceof RunFragment);
        assertHighlighted(0);
        // Back on New Run leaves the app.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sectionsKeepTheirStacksPopOnBackAndDropLoginPagesWhenLeft() {
        MainMenuActivity activity = launch(false);
        pickSection(SETTINGS);
        // Without a login, Settings shows login pages, and pages opened from them stack inside the
        // Settings section.
        click(R.id.login_by_email_button);
        click(R.id.forgot_password);
        assertTrue(current() instanceof PasswordRecoveryFragment);
        back();
        assertTrue(current() instanceof LoginByEmailFragment);

        // History keeps its own stack, separate from the pages opened in Settings.
        pickSection(HISTORY);
        click(R.id.filter);
        assertTrue(current() instanceof FilterRunsFragment);
        pickSection(SETTINGS);
        assertTrue("login pages dropped", current() instanceof SettingFragment);
        pickSection(HISTORY);
        assertTrue("other pages kept", current() instanceof FilterRunsFragment);
        back();
        assertTrue(current() instanceof RunsListFragment);
        back();
        assertTrue(current() instanceof RunFragment);

        // Community sends a person who is not logged in to its login page; back leaves it for New Run.
        pickSection(COMMUNITY);
        // The login page appears only after a backend answer, hence the wait.
        waitFor(() -> current() instanceof LoginFragment);
        back();
        assertTrue(current() instanceof RunFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void extraSectionWinsOverFirstRun() {
        // Both first_app_execution and extra_section are set, and the extra must decide the
        // opening page.
        prefs().edit().putBoolean("first_app_execution", true).commit();
        Intent intent = new Intent(app, MainMenuActivity.class).putExtra("extra_section", MainMenuActivity.Section.HISTORY);
        MainMenuActivity activity = launch(intent);
        assertTrue(current() instanceof RunsListFragment);
        assertEquals(MainMenuActivity.Section.HISTORY, activity.getCurrentSection());
        assertHighlighted(HISTORY);
    }

    @Test
    public void fragmentHandlesBackAndHoldsSectionChangeFirst() throws Exception {
        // Tasks given to the executor never run, so the sync never finishes and the fragment keeps
        // holding.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the sync stays in progress
        registerAndLogin("nav@example.com");
        launch(false);
        pickSection(HISTORY);
        // Once logged in, History opens on the sync page.
        assertTrue(current() instanceof SyncFragment);

        // The fragment takes back itself and asks before leaving; cancel keeps the sync page.
        back();
        assertTrue(current() instanceof SyncFragment);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.user_wants_to_leave_sync_prompt),
                ((TextView) prompt.findViewById(R.id.message)).getText().toString());
        prompt.findViewById(R.id.cancel_button).performClick();
        idle();
        assertFalse(prompt.isShowing());

        // A drawer pick is held as well, until OK on the prompt confirms leaving.
        pickSection(SETTINGS);
        assertTrue("change held", current() instanceof SyncFragment);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        idle();
        assertTrue(current() instanceof SettingFragment);
    }

    @Test
    public void dialogAskedWhileNoActivityIsResumedShowsOnResume() {
        Activity activity = launch(false);
        // The application tracks the resumed activity and clears it on pause.
        assertSame(activity, JalvonexAndroid.getCurrentActivity());
        controller.pause();
        assertNull(JalvonexAndroid.getCurrentActivity());

        // With no resumed activity, the helper returns null and keeps the text, showing it once an
        // activity resumes.
        assertNull(DialogHelper.showNotificationText("Saved"));
        controller.resume();
        assertSame(activity, JalvonexAndroid.getCurrentActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Saved", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    }
}
