/*
 * Robolectric tests for the run history list, its filter page, the global stats page and run
 * deletion. Helpers build runs with fixed values, store them with two GPS points in
 * PursuitDatabase, and read them back by row id. Other helpers post runs to the test backend over
 * plain HTTP with the stored connection token, so a local run can carry a real backend id. UI
 * helpers open History, wait for the list adapter, delete through the long-press panel and pick
 * dates in the dialog. Tests compare row names in list order, row and stats texts, and stored
 * deleted flags.
 */
package com.jalvonex.android.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonex.android.AppTestSupport;
import com.jalvonex.android.R;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.model.Run;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryListTest extends AppTestSupport {

    /**
     * Every run starts with a 90-minute duration (90*60*1000 = 5,400,000 ms), so a 09:30 start
     * shows an 11h00 stop, as the first test expects. The date is parsed with a US-locale pattern
     * in the default time zone.
     */
    private Run run(String name, Run.SportType sport, String date) throws Exception {
        Run run = new Run();
        run.setName(name);
        run.setSportType(sport);
        run.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date));
        run.setDuration(90 * 60 * 1000);
        run.setLocationName("Place " + name);
        run.setStatisticsComputed(1);
        return run;
    }

    /** Stores the run with two points, as a recorded run has (the map page drops a run without points). */
    private Run save(Run run) {
        PursuitDatabase database = new PursuitDatabase(app);
        database.insertRun(run);
        // Two points one second apart, at latitudes 45.900 and 45.901 and altitudes 1500 and 1490.
        for (int i = 0; i < 2; i++) {
            Location point = new Location("gps");
            point.setLatitude(45.9 + i * 0.001);
            point.setLongitude(6.8);
            point.setAltitude(1500 - i * 10);
            point.setTime(1704875400000L + i * 1000);
            database.insertLocation(run.getRowId(), point);
        }
        database.close();
        return run;
    }

    /**
     * Gives null once the run row is gone, which the delete tests poll for.
     */
    private Run stored(Run run) {
        PursuitDatabase database = new PursuitDatabase(app);
        Run found = database.getRun(run.getRowId());
        database.close();
        return found;
    }

    /** Opens History from the app; logged in and online, it goes through the sync page first. */
    private ListView openHistory() {
        launch(false).showHistory();
        return waitForList();
    }

    private ListView waitForList() {
        idle();
        // The list loads asynchronously, and when logged in the sync page comes first, so waiting
        // for the fragment type alone is not enough; the adapter must also be set.
        waitFor(() -> current() instanceof RunsListFragment && ((RunsListFragment) current()).getListAdapter() != null);
        return ((RunsListFragment) current()).getListView();
    }

    private View row(ListView list, int position) {
        // Passing no convertView builds a fresh row from the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((Run) list.getAdapter().getItem(i)).getName()).append(' ');
        }
        // Trim drops the trailing space; an empty list gives "".
        return names.toString().trim();
    }

    /** Long press on the row, then the delete panel's confirm button. */
    private void delete(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Run) list.getAdapter().getItem(i)).getName().equals(name)) {
                View row = row(list, i);
                // Calls the long-click listener directly, with the position also used as the id,
                // rather than simulating a touch.
                list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
                assertEquals(View.VISIBLE, row.findViewById(R.id.delete).getVisibility());
                row.findViewById(R.id.delete_doit).performClick();
                idle();
                return;
            }
        }
        // Fails the test when no row carries the name, rather than silently deleting nothing.
        throw new AssertionError("no run " + name);
    }

    private void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 0 is January.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Only the status code is returned; the request bypasses the app and uses the token the app
     * stored at login.
     */
    private int backend(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + prefs().getString("connection_token", null));
        return connection.getResponseCode();
    }

    /** A run uploaded earlier: on the backend, and stored locally with its backend id. */
    private Run uploaded(String name) throws Exception {
        Run run = run(name, Run.SportType.SKI, "2024-01-10 09:30");
        run.setRunId(posted(new JSONObject().put("name", name)));
        return save(run);
    }

    /** Posts a run to the backend, as another device of the user does, and gives its backend id. */
    private String posted(JSONObject run) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getUrl() + "/api/runs/").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + prefs().getString("connection_token", null));
        connection.setDoOutput(true);
        connection.getOutputStream().write(run.toString().getBytes(StandardCharsets.UTF_8));
        // The backend id is read from the "_id" field of the response body.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("_id");
    }

    @Test
    public void listFilteredBySportThenOneRunDeleted() throws Exception {
        Run morning = run("Morning", Run.SportType.SKI, "2024-01-10 09:30");
        morning.setDistance(1500);
        morning.setMaxSpeed(10);
        File photo = new File(app.getFilesDir(), "morning.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 64x48 PNG on disk, so the test can check both the row thumbnail and that deletion
            // removes the file.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        morning.setPhotoPath(photo.getPath());
        save(morning);
        save(run("Noon", Run.SportType.SNOWBOARD, "2024-01-10 12:00"));
        Run bike = save(run("Bike", Run.SportType.BICYCLE, "2024-01-11 10:00"));
        ListView list = openHistory();
        // Newest first: Bike on 11 January, then Noon at 12:00 and Morning at 09:30 on 10 January.
        assertEquals("Bike Noon Morning", names(list));

        current().getView().findViewById(R.id.filter).performClick();
        idle();
        current().getView().findViewById(R.id.snowboard_sport).performClick();
        // The snowboard click turns that sport off, so back to the list drops Noon.
        controller.get().onBackPressed();
        list = waitForList();
        assertEquals("Bike Morning", names(list));
        View row = row(list, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.date_layout).getVisibility());
        // 1500 m shows as 1.5, a max speed of 10 m/s times 3.6 gives 36 km/h, and 09:30 plus 90
        // minutes gives 11h00.
        assertEquals("10.01.2024 09h30 11h00 Place Morning 1.5 36 km/h", text(row, R.id.date) + " " + text(row, R.id.start)
                + " " + text(row, R.id.stop) + " " + text(row, R.id.place) + " " + text(row, R.id.distance) + " "
                + text(row, R.id.max_speed) + " " + text(row, R.id.max_speed_unit));
        assertNotNull(((ImageView) row.findViewById(R.id.run_thumbnail)).getDrawable());
        // Bike has no photo path, so its thumbnail is hidden.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.run_thumbnail).getVisibility());

        delete(list, "Morning");
        assertEquals("Bike", names(list));
        assertNull(stored(morning));
        assertFalse(photo.exists());

        // Opening a row shows the map, with the run's local row id as the runId argument.
        list.performItemClick(row(list, 0), 0, 0);
        idle();
        assertTrue(current() instanceof RunMapFragment);
        assertEquals(bike.getRowId(), current().getArguments().getInt("runId"));
    }

    @Test
    public void loggedInHistoryGoesThroughSyncAndShowsEmptyLabel() throws Exception {
        registerAndLogin("ann@example.com");
        launch(false).showHistory();
        idle();
        assertTrue(current() instanceof SyncFragment);
        ListView list = waitForList();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, current().getView().findViewById(R.id.emptyTextView).getVisibility());
        // The sync menu item is expected on the list when logged in.
        assertNotNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.menu_sync));
    }

    @Test
    public void deleteOutcomesOnTheBackend() throws Exception {
        registerAndLogin("ann@example.com");
        Run remote = uploaded("Remote");
        Run gone = uploaded("Gone");
        ListView list = openHistory();

        delete(list, "Remote");
        // The backend delete is asynchronous, so the test waits for the local row to go, then
        // checks the backend no longer has the run.
        waitFor(() -> stored(remote) == null);
        assertEquals(404, backend("GET", "/api/runs/" + remote.getRunId()));

        // The run is removed on the backend first, so the app's delete meets a missing run and
        // must still drop it locally.
        assertEquals(200, backend("DELETE", "/api/runs/" + gone.getRunId()));
        delete(list, "Gone");
        waitFor(() -> stored(gone) == null);
        assertEquals("", names(list));
    }

    @Test
    public void deleteWithEndedSessionClearsTheList() throws Exception {
        registerAndLogin("ann@example.com");
        uploaded("First");
        uploaded("Second");
        ListView list = openHistory();
        // With an invalid token, deleting one run is expected to empty the whole list and show the
        // empty label.
        BackendApi.setConnectionToken("expired");

        delete(list, "First");
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, current().getView().findViewById(R.id.emptyTextView).getVisibility());
    }

    @Test
    public void deleteWhileLoggedOutKeepsRunFlaggedAndTheListShown() throws Exception {
        registerAndLogin("ann@example.com");
        Run first = uploaded("First");
        uploaded("Second");
        BackendApi.logout();
        ListView list = openHistory();

        delete(list, "First");
        long answered = System.currentTimeMillis() + 2000;
        // Waits up to two seconds for a list clear that must not come; only the deleted run leaves
        // the list.
        waitFor(() -> System.currentTimeMillis() > answered || list.getAdapter().getCount() == 0);
        assertEquals("Second", names(list));
        // The run stays stored with its deleted flag set, so it can be removed on the backend
        // later.
        assertEquals(1, stored(first).getDeletedFlag());
    }

    @Test
    public void failedOrOfflineDeleteKeepsRunFlaggedAndHidden() throws Exception {
        registerAndLogin("ann@example.com");
        Run failed = uploaded("Failed");
        Run offline = uploaded("Offline");
        uploaded("Kept");
        ListView list = openHistory();
        // Port 1 on localhost is expected to refuse, so this delete fails and must leave the run
        // flagged.
        prefs().edit().putString("backend_url", "http://127.0.0.1:1").commit();

        delete(list, "Failed");
        waitFor(() -> stored(failed).getDeletedFlag() == 1);

        // Offline: flagged at once, and no request is sent.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            prefs().edit().putString("backend_url", "http://127.0.0.1:" + silent.getLocalPort()).commit();
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network makes the app treat the device as offline.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            delete(list, "Offline");
            assertEquals(1, stored(offline).getDeletedFlag());

            controller.get().showHistory();
            // Reopening History shows only Kept, so both flagged runs stay hidden from the list.
            assertEquals("Kept", names(waitForList()));
        }
    }

    @Test
    public void dateFilterKeepsRunsOnStartAndEndDays() throws Exception {
        // Runs at 23:30 on the day before and 00:30 on the day after sit just outside the range
        // and must be excluded.
        save(run("Before", Run.SportType.SKI, "2024-01-09 23:30"));
        save(run("Start", Run.SportType.SKI, "2024-01-10 00:30"));
        save(run("End", Run.SportType.SKI, "2024-01-12 22:00"));
        save(run("After", Run.SportType.SKI, "2024-01-13 00:30"));
        openHistory();
        current().getView().findViewById(R.id.filter).performClick();
        idle();

        View page = current().getView();
        pickDate(page.findViewById(R.id.start_date), 2024, 0, 10);
        // Filtering stays disabled until an end date is also picked.
        assertFalse(page.findViewById(R.id.activate_filter).isEnabled());
        pickDate(page.findViewById(R.id.end_date), 2024, 0, 12);
        page.findViewById(R.id.activate_filter).performClick();
        controller.get().onBackPressed();

        assertEquals("End Start", names(waitForList()));
        View list = current().getView();
        assertEquals(View.VISIBLE, list.findViewById(R.id.period_panel).getVisibility());
        // The period panel shows the chosen days in MM/dd/yyyy form.
        assertEquals("01/10/2024 01/12/2024", text(list, R.id.startDate) + " " + text(list, R.id.endDate));
        list.findViewById(R.id.global_stats).performClick();
        idle();
        // The stats count only the two runs inside the date range.
        assertEquals("2", text(current().getView(), R.id.nb_run));
    }

    @Test
    public void globalStatsWithAndWithoutAscent() throws Exception {
        Run fast = run("Fast", Run.SportType.SKI, "2024-01-10 09:30");
        fast.setMaxSpeed(25);
        fast.setMaxSpeedWithoutAscent(10);
        fast.setAvgSpeed(10);
        fast.setAvgSpeedWithoutAscent(12);
        fast.setDistance(3000);
        fast.setDistanceWithoutAscent(2000);
        fast.setDuration(3600000);
        fast.setDurationWithoutAscent(1800000);
        fast.setAscent(300);
        fast.setDescent(400);
        fast.setDescentWithoutAscent(400);
        save(fast);
        Run steady = run("Steady", Run.SportType.SNOWBOARD, "2024-01-11 09:30");
        steady.setMaxSpeed(20);
        steady.setMaxSpeedWithoutAscent(15);
        steady.setAvgSpeed(20);
        steady.setAvgSpeedWithoutAscent(8);
        steady.setDistance(2000);
        steady.setDistanceWithoutAscent(1500);
        steady.setDuration(1800000);
        steady.setDurationWithoutAscent(900000);
        steady.setAscent(200);
        steady.setDescent(250);
        steady.setDescentWithoutAscent(250);
        save(steady);
        Run bike = run("Bike", Run.SportType.BICYCLE, "2024-01-12 09:30");
        bike.setMaxSpeed(40);
        save(bike);
        // Turning the bicycle sport off keeps Bike and its 40 m/s out of the stats.
        prefs().edit().putBoolean("sport_bicycle", false).commit();
        // A run from another device, which reaches this one through the sync.
        registerAndLogin("ann@example.com");
        posted(new JSONObject().put("name", "Synced").put("sportType", 1).put("date", 1705000000000L)
                .put("avgSpeed", 15).put("avgSpeedWithoutAscent", 10).put("descent", 100));
        openHistory();
        current().getView().findViewById(R.id.global_stats).performClick();
        idle();

        View page = current().getView();
        // Three runs: Fast, Steady and Synced. Max 25 m/s gives 90 km/h. Mean of 10, 20 and 15 m/s
        // is 15, giving 54. Durations 1 h + 30 min. Distances 3000 + 2000 m give 5 km. Ascent 300
        // + 200. Descent 400 + 250 + 100.
        assertEquals("3 90 54 1 H 30 MIN 0 SEC  5 500 750", stats(page));
        page.findViewById(R.id.ascent_enabled_toggle).performClick();
        // Without ascent: max 15 m/s gives 54. Mean of 12, 8 and 10 is 10, giving 36. Durations 30
        // + 15 min. Distances 2000 + 1500 m give 3.5 km. Ascent 0. Descent is still 750.
        assertEquals("3 54 36 45 MIN 0 SEC  3.5 0 750", stats(page));
        assertEquals(app.getString(R.string.ascent_enabled), text(page, R.id.ascent_enabled_textview));

        shadowOf(controller.get()).clickMenuItem(R.id.menu_share);
        idle();
        ShareDialogFragment share = (ShareDialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(ShareDialogFragment.class.getSimpleName());
        ListView options = share.getView().findViewById(R.id.shareWatchListView);
        // Picks the second share option, which is expected to start a chooser wrapping a text
        // intent.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text uses the without-ascent figures, since the toggle was left on.
        assertTrue(shared, shared.contains("3 runs\nMax speed: 54 km/h\nDistance: 3.5 km\nTime: 45 MIN 0 SEC"));

        page.findViewById(R.id.max_speed_layout).performClick();
        idle();
        assertTrue(current() instanceof RunMapFragment);
        // With ascent left out, Steady holds the max speed (15 m/s against Fast's 10), so its map
        // opens.
        assertEquals(steady.getRowId(), current().getArguments().getInt("runId"));
    }

    @Test
    public void globalStatsSeasonTotalThenFilterAndClose() throws Exception {
        for (Run.SportType sport : new Run.SportType[] {Run.SportType.SKI, Run.SportType.SNOWBOARD}) {
            Run run = run(sport.name(), sport, "2024-01-10 09:30");
            // 13 h 1 min each, so two runs total 26 H 2 MIN.
            run.setDuration(13 * 3600000 + 60000);
            save(run);
        }
        openHistory();
        current().getView().findViewById(R.id.global_stats).performClick();
        idle();
        assertEquals("26 H 2 MIN", text(current().getView(), R.id.duration));

        current().getView().findViewById(R.id.filter).performClick();
        idle();
        assertTrue(current() instanceof FilterRunsFragment);
        current().getView().findViewById(R.id.snowboard_sport).performClick();
        controller.get().onBackPressed();
        idle();
        // Turning snowboard off leaves one run of 13 H 1 MIN, and back returns to the stats page
        // rather than the list.
        assertEquals("1 13 H 1 MIN", text(current().getView(), R.id.nb_run) + " " + text(current().getView(), R.id.duration));

        current().getView().findViewById(R.id.close_global_stats).performClick();
        // Closing the stats returns to the list with the sport filter still applied; the run is
        // named after its sport.
        assertEquals("SKI", names(waitForList()));
    }

    private static String stats(View page) {
        return text(page, R.id.nb_run) + " " + text(page, R.id.max_speed) + " " + text(page, R.id.avg_speed) + " "
                + text(page, R.id.duration) + " " + text(page, R.id.duration_seconds) + " " + text(page, R.id.distance)
                + " " + text(page, R.id.ascent) + " " + text(page, R.id.descent);
    }
}
