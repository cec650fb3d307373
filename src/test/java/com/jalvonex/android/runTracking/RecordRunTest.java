/*
 * Records runs on the New Run page by sending GPS fixes to the device's LocationManager through
 * its shadow, with animation frames paused so that only the clock moves countdowns and
 * transitions. fix advances the shared latitude, time and speed fields and sends one fix per
 * simulated second. idleFor steps the main looper in 16 ms frames. launchReady sends the eleven
 * good fixes that make the page ready. Tests then start, send fixes and stop, and check the
 * database rows, the backend record and the detail pages that launchReady's fragment callbacks
 * collect in detailPages. The last tests call Run.updateLocations directly and drive the tracking
 * service through unbind and rebind.
 */
package com.jalvonex.android.runTracking;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalvonex.android.AppTestSupport;
import com.jalvonex.android.PlaceGeocoder;
import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.fragments.HistoryDetailFragment;
import com.jalvonex.android.fragments.LoginFragment;
import com.jalvonex.android.fragments.SportSelectDialogFragment;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.model.TrackPoint;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording a run in New Run, from GPS fixes fed to the device's LocationManager. */
@Config(shadows = PlaceGeocoder.class)
public class RecordRunTest extends AppTestSupport {

    /**
     * State shared by the fixes. Each fix call raises latitude by 0.0002° and time by 1000 ms, and
     * tests lower speed to simulate slowing down. JUnit makes a new instance per test, so every
     * test starts from these values.
     */
    private double latitude = 45.9;
    private long time = 1_700_000_000_000L;
    private float speed = 8f;
    /** The run id and shown sport of each history detail page created. */
    private final List<String> detailPages = new ArrayList<>();

    @Before
    public void driveFramesByTheClock() {
        // Otherwise each animation frame moves the clock on, and one idle() runs the whole countdown.
        ShadowChoreographer.setPaused(true);
    }

    /** One fix a second, about 22 m further north. */
    private void fix(double altitude, float accuracy) {
        // The second of waiting comes first, so each fix lands one simulated second after the
        // previous one, matching its time field. 0.0002° × about 111,200 m per degree ≈ 22 m.
        idleFor(1000);
        latitude += 0.0002;
        time += 1000;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(6.87);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(time);
        // The fix carries the simulated clock's current elapsed time, consistent with the second
        // just idled.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** With frames paused, messages posted behind a pending layout pass run at the next frame. */
    @Override
    protected void idle() {
        // 50 ms runs as frames of 16, 16, 16 and 2 ms.
        idleFor(50);
    }

    /** Frame by frame, as animations only move on at frames. */
    private void idleFor(long millis) {
        // Each step is at most 16 ms, about one frame at 60 fps, and the last step is the
        // remainder: 1000 ms runs as 62 steps of 16 ms and one of 8.
        for (long passed = 0; passed < millis; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - passed)));
        }
    }

    private View view(int id) {
        return current().getView().findViewById(id);
    }

    private static void tap(View view) {
        // A down and an up event at the origin, for views that react to touch events rather than
        // performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private String title() {
        // The page title is read from the action bar's custom view, where the app puts it, not
        // from the standard title.
        return ((TextView) controller.get().getActionBar().getCustomView().findViewById(R.id.action_bar_title)).getText().toString();
    }

    /** A later launch opens New Run; eleven good fixes make it ready. */
    private MainMenuActivity launchReady() {
        MainMenuActivity activity = launch(false);
        // Registered before any fix is sent, so every HistoryDetailFragment whose view is created
        // later is seen. Each is recorded as its runId argument plus the sport text shown, letting
        // tests check which run's page opened and how many times.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f instanceof HistoryDetailFragment) {
                    detailPages.add(f.getArguments().getInt("runId") + " " + ((TextView) v.findViewById(R.id.sport_type)).getText());
                }
            }
        }, false);
        // Eleven good fixes in a row is the count the GPS search test shows is needed for the
        // action button to appear.
        for (int i = 0; i < 11; i++) fix(2000, 5);
        return activity;
    }

    private void pressActionButton() {
        // The click goes to the action button's inner background view.
        view(R.id.action_button).findViewById(R.id.background).performClick();
    }

    /** Start, the opening transition, then the countdown of the default five seconds. */
    private void startAndCountDown() {
        pressActionButton();
        // 800 ms covers the opening transition, and 5600 ms covers the five-second countdown with
        // 600 ms to spare.
        idleFor(800 + 5600);
    }

    /** Stop, the end transition, and the three seconds before the detail page. */
    private void stop() {
        pressActionButton();
        idleFor(800 + 3000);
    }

    /**
     * Runs a counting query and reads the first column of its single row; each call opens and
     * closes its own database.
     */
    private static int count(String sql) {
        PursuitDatabase database = new PursuitDatabase();
        android.database.Cursor cursor = database.getReadableDatabase().rawQuery(sql, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        database.close();
        return result;
    }

    /**
     * Fails unless exactly one finished run exists, so callers can read that run without
     * searching.
     */
    private static Run onlyRun() {
        PursuitDatabase database = new PursuitDatabase();
        List<Run> runs = database.getFinishedRuns();
        database.close();
        assertEquals(1, runs.size());
        return runs.get(0);
    }

    @Test
    public void recordsARunFromFixesAndOpensItsDetailPage() {
        MainMenuActivity activity = launchReady();
        assertEquals(View.VISIBLE, view(R.id.action_button).getVisibility());
        assertEquals("Ready", title());

        // The sport choice opens a picker dialog that responds to touch events. Choosing snowboard
        // dismisses it and swaps the shown icon for the snowboard drawable.
        tap(view(R.id.sport_choice_layout));
        idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SportSelectDialogFragment.class.getSimpleName());
        tap(picker.getDialog().findViewById(R.id.snowboard_layout));
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SportSelectDialogFragment.class.getSimpleName()));
        assertEquals(R.drawable.icon_sport_40x40_snowboard_rouge_3x,
                shadowOf(((ImageView) view(R.id.selected_sport_img_)).getDrawable()).getCreatedFromResId());

        ToggleButton autostop = (ToggleButton) view(R.id.autostop_button);
        autostop.performClick();
        assertTrue(prefs().getBoolean("autostop", false));

        pressActionButton();
        // A row marked as recording exists as soon as start is pressed, before the countdown ends.
        assertEquals(1, count("SELECT count(*) FROM Run WHERE is_recording = 1"));
        idleFor(800);
        TextView counter = (TextView) view(R.id.count_down);
        assertEquals(View.VISIBLE, view(R.id.myprogressBar).getVisibility());
        // After the 800 ms transition the countdown shows 5 and drops by one each second; 4600 ms
        // more brings the total to 6400 ms and ends it.
        assertEquals("5", counter.getText().toString());
        idleFor(1000);
        assertEquals("4", counter.getText().toString());
        idleFor(4600);
        assertEquals(View.VISIBLE, view(R.id.realtime_details).getVisibility());
        assertEquals("Recording", title());

        // Three of these four fixes are kept: 1990, 1970 and 1960 m.
        fix(1990, 5);
        fix(1980, 30);  // too coarse to be kept
        fix(1970, 5);
        fix(1960, 5);
        assertEquals("Chamonix", ((TextView) view(R.id.place_value)).getText().toString());
        // 8 m/s is 28.8 km/h. The distance is two 22.2 m steps from 1990 to 1970 m, since the
        // dropped fix still moved latitude, plus one step to 1960 m: 3 × 22.2 ≈ 66.7 m.
        assertEquals("28.8 km/h", ((TextView) view(R.id.speed_value)).getText().toString());
        assertTrue(((TextView) view(R.id.distance_value)).getText().toString().matches("66\\.\\d\\d  M"));
        assertTrue(((TextView) view(R.id.time_value)).getText().toString().matches("\\d\\d:\\d\\d"));

        stop();
        assertEquals(0, count("SELECT count(*) FROM Run WHERE is_recording = 1"));
        Run run = onlyRun();
        PursuitDatabase database = new PursuitDatabase();
        List<TrackPoint> points = database.getRunLocations(run.getRowId());
        database.close();
        // The stored statistics follow the kept fixes. The last one comes 3000 ms after the first
        // at 1990 m, the fall from 1990 to 1960 m gives a 30 m descent, and the top speed is 8
        // m/s.
        assertEquals(3, points.size());
        assertEquals(1990, points.get(0).getAltitude(), 0);
        assertEquals(Run.SportType.SNOWBOARD, run.getSportTypeValue());
        assertEquals(3000, run.getDuration());
        assertEquals(66.7, run.getDistance(), 0.5);
        assertEquals(30, run.getDescent(), 0.01);
        assertEquals(8, run.getMaxSpeed(), 0);
        assertEquals("France, Chamonix", run.getLocationName());

        // The detail page of that run opened, and the login prompt above it (online, not logged in).
        assertEquals(Collections.singletonList(run.getRowId() + " Snowboard"), detailPages);
        assertEquals(MainMenuActivity.Section.HISTORY, activity.getCurrentSection());
        assertTrue(current() instanceof LoginFragment);
    }

    @Test
    public void autostopEndsTheRunOnceEveryFixStaysUnderTheLimitForTheDelay() {
        launchReady();
        pickSection(4);  // Settings: autostop on, 15 s under 5 km/h
        for (int id : new int[]{R.id.setting_autostop_button, R.id.setting_autostop_delay_button15, R.id.setting_autostop_speed_limit_button5}) {
            view(id).performClick();
        }
        pickSection(0);
        // After the visit to Settings, eleven good fixes are sent again before starting.
        for (int i = 0; i < 11; i++) fix(2000, 5);
        startAndCountDown();
        fix(1990, 5);
        speed = 1f;  // 3.6 km/h
        for (int i = 0; i < 15; i++) fix(1990, 5);
        speed = 2f;  // 7.2 km/h: the wait starts again
        fix(1990, 5);
        speed = 1f;
        for (int i = 0; i < 15; i++) fix(1990, 5);
        // Counted from the first slow fix after the reset, fixes one second apart reach 15 s only
        // at the sixteenth, so after fifteen the recording is still active.
        assertTrue(service.recordingActive);
        fix(1990, 5);  // 15 s under the limit
        assertFalse(service.recordingActive);
        idleFor(800 + 3000);
        // With no sport picked, the detail page shows the default, Alpine skiing.
        assertEquals(Collections.singletonList(onlyRun().getRowId() + " Alpine skiing"), detailPages);
    }

    @Test
    public void gpsSearchNeedsMoreThanTenGoodFixesInARow() {
        launch(false);
        assertEquals(View.VISIBLE, view(R.id.spinner_view).getVisibility());
        assertEquals("Searching for GPS signal", title());
        for (int i = 0; i < 10; i++) fix(2000, 5);
        // A fix of 20 m accuracy breaks the streak, so the ten good fixes after it are not enough;
        // the next one makes eleven in a row.
        fix(2000, 20);
        for (int i = 0; i < 10; i++) fix(2000, 5);
        assertEquals(View.GONE, view(R.id.action_button).getVisibility());
        fix(2000, 5);
        assertEquals(View.VISIBLE, view(R.id.action_button).getVisibility());
        assertEquals(View.GONE, view(R.id.spinner_view).getVisibility());

        // A single coarse fix of 40 m accuracy sends a ready page back to searching.
        fix(2000, 40);
        assertEquals(View.GONE, view(R.id.action_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.spinner_view).getVisibility());
        assertEquals("Searching for GPS signal", title());
    }

    @Test
    public void gpsSearchGoesOnAfterAPauseWithoutStop() {
        launch(false);
        controller.pause().resume();  // as when a dialog covers part of the screen and goes
        for (int i = 0; i < 11; i++) fix(2000, 5);
        assertEquals("Ready", title());
        startAndCountDown();
        assertTrue(service.recordingActive);
    }

    @Test
    public void aRunOfFewerThanTwoPointsIsDroppedWithANotice() {
        launchReady();
        startAndCountDown();
        fix(1990, 5);
        // Only the 1990 m fix is kept and the 25 m accuracy fix is dropped, so the run has one
        // point and no Run row remains.
        fix(1980, 25);
        stop();

        assertEquals(0, count("SELECT count(*) FROM Run"));
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("Your run is too short to be saved.", ((TextView) notice.findViewById(R.id.message)).getText().toString());
        notice.findViewById(R.id.ok_button).performClick();
        idle();
        assertTrue(detailPages.isEmpty());
        assertEquals(View.VISIBLE, view(R.id.spinner_view).getVisibility());
        assertEquals("Searching for GPS signal", title());

        // The next run (which takes the freed row id) holds only its own points.
        for (int i = 0; i < 11; i++) fix(2000, 5);
        startAndCountDown();
        fix(1970, 5);
        fix(1960, 5);
        stop();
        // Counting locations by the new run's id checks that no point of the dropped run was left
        // under it.
        assertEquals(2, count("SELECT count(*) FROM Location WHERE id_run = " + onlyRun().getRowId()));
    }

    @Test
    public void aRunRecordedWhenLoggedInIsPostedAndItsDetailPageOpens() throws Exception {
        String token = registerAndLogin("ann@example.com");
        launchReady();
        startAndCountDown();
        fix(1990, 5);
        fix(1980, 5);
        fix(1970, 5);
        pressActionButton();
        // The stop is split up so the test can wait for the upload to give the run a backend id
        // before the three seconds that lead to the detail page.
        idleFor(800);
        waitFor(() -> onlyRun().getRunId() != null);
        idleFor(3000);

        Run run = onlyRun();
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getUrl() + "/api/runs/" + run.getRunId()).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        JSONObject posted = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(3, posted.getJSONObject("coords").getJSONArray("coordinates").length());
        assertEquals(1, posted.getInt("sportType"));  // ski

        assertTrue(current() instanceof HistoryDetailFragment);
        assertEquals(run.getRowId(), current().getArguments().getInt("runId"));
        assertEquals(Collections.singletonList(run.getRowId() + " Alpine skiing"), detailPages);
        // The detail page must open for the uploaded run without the cannot-be-shown toast.
        assertFalse(ShadowToast.showedToast("This run cannot be shown."));
    }

    @Test
    public void aRunWhoseUploadFailsStaysUnsentAndItsDetailPageOpens() throws Exception {
        registerAndLogin("ann@example.com");
        launchReady();
        startAndCountDown();
        fix(1990, 5);
        fix(1980, 5);
        backend.stop();  // the server cannot be reached
        pressActionButton();
        // The detail page still opens, and the run keeps a null backend id.
        waitFor(() -> !detailPages.isEmpty());
        Run run = onlyRun();
        assertNull(run.getRunId());
        assertEquals(Collections.singletonList(run.getRowId() + " Alpine skiing"), detailPages);
    }

    /** A geocoder with no match or no backend service, which answers null. */
    @Implements(Geocoder.class)
    public static class NoPlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Answers null, not an empty list, for every lookup; the run is then saved with an
            // empty place name.
            return null;
        }
    }

    @Test
    @Config(shadows = NoPlaceGeocoder.class)
    public void aRunWhosePlaceIsNotFoundIsSavedWithoutIt() {
        launchReady();
        startAndCountDown();
        fix(1990, 5);
        fix(1980, 5);
        stop();
        assertEquals("", onlyRun().getLocationName());
        assertEquals(Collections.singletonList(onlyRun().getRowId() + " Alpine skiing"), detailPages);
    }

    @Test
    public void statisticsWithAndWithoutAscentOnATrackWithAClimb() {
        PursuitDatabase database = new PursuitDatabase();
        Run run = new Run();
        database.insertRun(run);
        // Down 10 m, up 20 m on a slow lift at 15 m/s top speed, down 10 m: steps of about 111 m.
        double[][] track = {{0, 2000, 5}, {10, 1990, 10}, {40, 2010, 15}, {50, 2000, 12}};
        for (int i = 0; i < track.length; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            // Points are 0.001° of latitude apart, about 111.2 m each.
            location.setLatitude(45.9 + 0.001 * i);
            location.setLongitude(6.87);
            location.setTime(time + (long) track[i][0] * 1000);
            location.setAltitude(track[i][1]);
            location.setSpeed((float) track[i][2]);
            location.setAccuracy(5);
            database.insertLocation(run.getRowId(), location);
        }

        // Recomputes the statistics from the points read back and sets statisticsComputed to 1.
        run.updateLocations(app, database.getRunLocations(run.getRowId()));

        // Leaving ascent out drops the climbing step from 10 s to 40 s. That leaves 2 × 111.2 m
        // over 20 s, an average of 11.12 m/s, against 3 × 111.2 / 50 = 6.67 m/s overall. It also
        // drops the climb point's 15 m/s top speed to 12 m/s.
        float step = 111.2f;
        assertEquals(3 * step, run.getDistance(), 0.5);
        assertEquals(2 * step, run.getDistanceWithoutAscent(), 0.5);
        assertEquals(50000, run.getDuration());
        assertEquals(20000, run.getDurationWithoutAscent());
        assertEquals(3 * step / 50, run.getAvgSpeed(), 0.01);
        assertEquals(2 * step / 20, run.getAvgSpeedWithoutAscent(), 0.01);
        assertEquals(15, run.getMaxSpeed(), 0);
        assertEquals(12, run.getMaxSpeedWithoutAscent(), 0);
        assertEquals(20, run.getAscent(), 0.01);
        assertEquals(20, run.getDescent(), 0.01);
        assertEquals(0, run.getAscentWithoutAscent(), 0);
        assertEquals(20, run.getDescentWithoutAscent(), 0.01);
        assertEquals(2010, run.getMaxAltitude(), 0);
        assertEquals(1990, run.getMinAltitude(), 0);
        assertEquals(1, run.getStatisticsComputed());
        // Only the third point, the top of the climb, ends up marked paused.
        List<Boolean> paused = new ArrayList<>();
        for (TrackPoint point : database.getRunLocations(run.getRowId())) paused.add(point.isPaused());
        assertEquals(java.util.Arrays.asList(false, false, true, false), paused);
        database.close();
    }

    @Test
    public void unbindingDuringARecordingPutsTheServiceInTheForeground() {
        Intent bind = new Intent(app, RunTrackingService.class);
        launch(false);
        controller.pause().stop();
        service.onUnbind(bind);  // as the system does when the last client leaves
        // Unbinding while not recording leaves the service out of the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());
        controller.start().resume();
        service.onRebind(bind);
        for (int i = 0; i < 11; i++) fix(2000, 5);

        startAndCountDown();
        fix(1990, 5);
        controller.pause().stop();
        service.onUnbind(bind);
        // Unbinding mid-recording moves the service into the foreground, with a notification
        // showing the running duration.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Recording your run", shadowOf(notification).getContentTitle().toString());
        assertTrue(shadowOf(notification).getContentText().toString().matches("duration : \\d\\d:\\d\\d"));
        assertEquals("channel_01", notification.getChannelId());
        fix(1980, 5);  // still recorded in the background
        // Two locations: the 1990 m fix before unbinding and this one. None of the eleven fixes
        // sent while searching were stored.
        assertEquals(2, count("SELECT count(*) FROM Location"));

        controller.start().resume();
        service.onRebind(bind);
        idle();
        // Rebinding takes the service out of the foreground again, and the page still shows the
        // live recording.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(View.VISIBLE, view(R.id.realtime_details).getVisibility());
        assertEquals("Recording", title());
    }
}
