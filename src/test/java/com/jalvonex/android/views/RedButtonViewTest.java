/*
 * Checks RedButtonView under Robolectric: the text its action label shows in each state and
 * counter value, when the recording info row is visible, and which states report a tap on its
 * background to the listener. Each test gets a fresh button built by the layout inflater with an
 * empty attribute set and placed as the activity's content view.
 */
package com.jalvonex.android.views;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.jalvonex.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RedButtonViewTest {
    private Activity activity;
    private RedButtonView button;

    @Before
    public void inflate() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As a layout that declares the button inflates it
        button = (RedButtonView) activity.getLayoutInflater().createView(RedButtonView.class.getName(), null,
                Robolectric.buildAttributeSet().build());
        activity.setContentView(button);
    }

    private String action() {
        return ((TextView) button.findViewById(R.id.action)).getText().toString();
    }

    private int recordingInfo() {
        return button.findViewById(R.id.recording_info_layout).getVisibility();
    }

    @Test
    public void statesShowTheirTextsAndRecordingInfoOnlyInCapture() {
        // A new button starts in the start state, with recording info hidden.
        assertEquals(activity.getString(R.string.new_run_action_start), action());
        assertEquals(View.GONE, recordingInfo());
        button.setState(RedButtonView.State.GPS);
        assertEquals(activity.getString(R.string.gps_signal),
                ((TextView) button.findViewById(R.id.gps_status)).getText().toString());
        button.setState(RedButtonView.State.GO);
        assertEquals(activity.getString(R.string.new_run_action_go), action());
        button.setCounter(3);
        // In GO, a non-zero counter replaces the label with the number.
        assertEquals("3", action());
        assertEquals(View.GONE, recordingInfo());
        button.setCounter(0);
        // Counter 0 ends the countdown: the label turns to stop and the recording info appears,
        // which is the capture state the test names.
        assertEquals(activity.getString(R.string.new_run_action_stop), action());
        assertEquals(View.VISIBLE, recordingInfo());
        button.setState(RedButtonView.State.SAVING);
        assertEquals(activity.getString(R.string.saving), action());
        assertEquals(View.GONE, recordingInfo());
    }

    @Test
    public void tapsAreReportedInStartGoAndCaptureOnly() {
        // Six taps in six situations: default, GPS, GO, counting 2, after counter 0, and SAVING.
        // Only three are reported: start, go and capture. GPS, counting and SAVING report nothing.
        final List<String> taps = new ArrayList<>();
        button.setOnRedButtonPressedListener(new RedButtonView.OnRedButtonPressedListener() {
            @Override public void onGo() { taps.add("go"); }
            @Override public void onStart() { taps.add("start"); }
            @Override public void onCapture() { taps.add("capture"); }
        });
        View background = button.findViewById(R.id.background);
        background.performClick();
        button.setState(RedButtonView.State.GPS);
        background.performClick();
        button.setState(RedButtonView.State.GO);
        background.performClick();
        button.setCounter(2);
        background.performClick();
        button.setCounter(0);
        background.performClick();
        button.setState(RedButtonView.State.SAVING);
        background.performClick();
        assertEquals(Arrays.asList("start", "go", "capture"), taps);
    }
}
