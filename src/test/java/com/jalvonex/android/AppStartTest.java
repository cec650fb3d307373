/*
 * Checks the launch sequence across two launches. On the first launch the login page opens in the
 * FIRST_APP_EXECUTION section, and the first_app_execution flag reads false once the activity is
 * stopped. A second launch then opens the run page, with a five-row drawer whose titles and left
 * icons are checked in order.
 */
package com.jalvonex.android;

import android.widget.ListView;
import android.widget.TextView;

import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.fragments.LoginFragment;
import com.jalvonex.android.fragments.RunFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestSupport {
    @Test
    public void firstLaunchShowsLoginThenLaterLaunchesOpenNewRun() {
        MainMenuActivity activity = launch(true);
        assertTrue(current() instanceof LoginFragment);
        assertEquals(MainMenuActivity.Section.FIRST_APP_EXECUTION, activity.getCurrentSection());
        // The flag is read only after pause and stop. The controller is destroyed and set to null
        // here, so the teardown does not act on it a second time.
        controller.pause().stop();
        assertEquals(false, prefs().getBoolean("first_app_execution", true));
        controller.destroy();
        controller = null;

        launch(new android.content.Intent(app, MainMenuActivity.class));
        assertTrue(current() instanceof RunFragment);
        ListView drawer = controller.get().findViewById(R.id.left_drawer);
        assertEquals(5, drawer.getAdapter().getCount());
        String[] titles = {"New run", "History", "Community", "Rankings", "Settings"};
        int[] icons = {R.drawable.icon_run, R.drawable.icon_history, R.drawable.icon_community, R.drawable.icon_rankings,
                R.drawable.icon_settings};
        for (int i = 0; i < 5; i++) {
            TextView row = (TextView) drawer.getAdapter().getView(i, null, drawer);
            assertEquals(titles[i], row.getText().toString());
            // Index 0 of getCompoundDrawables is the left drawable, and Robolectric records the
            // resource id it was created from.
            assertEquals(icons[i], org.robolectric.Shadows.shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
        }
    }
}
