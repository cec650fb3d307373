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
        controller.pause().stop();
        assertEquals(false, prefs().getBoolean("first_app_execution", true));
        controller.destroy();
        controller = null;

        launch(new android.content.Intent(app, MainMenuActivity.class));
        assertTrue(current() instanceof RunFragment);
        ListView drawer = controller.get().findViewById(R.id.left_drawer);
        assertEquals(5, drawer.getAdapter().getCount());
    }
}
