/*
 * Runs the app's sync screen under Robolectric against the backend that AppTestSupport provides,
 * and checks how runs end up on the device and on the server. Each test first registers a user,
 * then seeds server runs by raw HTTP calls through sendBytes and local runs through
 * PursuitDatabase. Picking drawer row 1 starts the sync, and the test waits until the runs list
 * replaces the SyncFragment. Other tests break the sync with a dead URL, a stale token or a wrong
 * path, or interrupt it with a pause, a back press or a drawer pick, and then check the dialog
 * text, the fragment shown and the stored runs. Every test sets token first, because each helper
 * HTTP call sends it as a bearer token.
 */
package com.jalvonex.android.task;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvonex.android.AppTestSupport;
import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.fragments.RunsListFragment;
import com.jalvonex.android.fragments.SettingFragment;
import com.jalvonex.android.fragments.SyncFragment;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.model.TrackPoint;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTestSupport {
    /**
     * Bearer token for the helper HTTP calls, set from registerAndLogin at the start of every test
     * before any server call.
     */
    private String token;

    @Test
    public void syncMakesDeviceAndServerEqual() throws Exception {
        token = registerAndLogin("ann@example.com");
        // One seeded run per sync case: R1 exists only on the server, with two points and a
        // picture. In S1 the device is newer (20 against 10), and in S2 the server is newer (30
        // against 10). S3 is flagged deleted on the device, and S4 is deleted on the server.
        String serverOnly = serverRun("R1", 10, new JSONArray().put(point(1000)).put(point(2000)));
        send("POST", "/api/runs/" + serverOnly + "/picture", bytes("server-picture"));
        String changedHere = serverRun("S1", 10, null);
        String changedThere = serverRun("S2 new", 30, null);
        String deletedHere = serverRun("S3", 10, null);
        String deletedThere = serverRun("S4", 10, null);
        // S4 is deleted only after it exists, so the device holds a backend id that the server no
        // longer knows.
        send("DELETE", "/api/runs/" + deletedThere, null);

        File photo = new File(app.getFilesDir(), "local.jpg");
        Files.write(photo.toPath(), bytes("local-picture"));
        PursuitDatabase database = new PursuitDatabase();
        // A null backend id marks L1 as never sent, so its photo file and its two points must be
        // uploaded.
        Run unsent = localRun(database, "L1", null, 10, 0);
        unsent.setPhotoPath(photo.getPath());
        database.updateRun(unsent);
        database.insertLocation(unsent.getRowId(), trackPoint(1000));
        database.insertLocation(unsent.getRowId(), trackPoint(2000));
        localRun(database, "S1 new", changedHere, 20, 0);
        localRun(database, "S2 old", changedThere, 10, 0);
        // Its point goes with it, and is not handed to a run that takes its row id.
        database.insertLocation(localRun(database, "S3", deletedHere, 10, 1).getRowId(), trackPoint(1000));
        localRun(database, "S4", deletedThere, 10, 0);

        launch(false);
        // Drawer row 1 opens the sync, as the next assertion checks.
        pickSectionAtOnce(1);
        assertTrue(current() instanceof SyncFragment);
        View waitMessage = current().getView().findViewById(R.id.be_patient_message);
        waitFor(() -> current() instanceof RunsListFragment);
        // With only one run to upload, the wait message stays hidden; the back-press test, which
        // uploads two, sees it shown.
        assertEquals(View.GONE, waitMessage.getVisibility());

        Map<String, String> server = new TreeMap<>();
        JSONArray ids = new JSONObject(send("POST", "/api/runs/utils/synchro", bytes("[]"))).getJSONArray("toDownload");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject run = new JSONObject(send("GET", "/api/runs/" + ids.getString(i), null));
            // optString defaults to null, so a run without a picture reads "null", the same text
            // that a null getPictureId gives on the device side.
            server.put(ids.getString(i), run.getString("name") + "/" + run.getLong("lastModification") + "/" + run.optString("pictureId", null));
        }
        Map<String, String> device = new TreeMap<>();
        for (Run run : database.getSavedRuns()) {
            device.put(run.getRunId(), run.getName() + "/" + run.getLastModification() + "/" + run.getPictureId());
        }
        // Four runs are expected on each side: L1 uploaded, R1 downloaded, S1 with the device's
        // version and S2 with the server's. S3 and S4 are gone from both sides.
        assertEquals(server, device);
        assertEquals(4, device.size());
        // The server's newer S2 won, so the device took its name and time 30, and it has no
        // picture.
        assertTrue(device.values().contains("S2 new/30/null"));

        // The same row id now carries the backend id and picture id that the upload gave it.
        Run uploaded = database.getRun(unsent.getRowId());
        assertEquals(2, new JSONObject(send("GET", "/api/runs/" + uploaded.getRunId(), null))
                .getJSONObject("coords").getJSONArray("coordinates").length());
        assertArrayEquals(bytes("local-picture"), sendBytes("GET", "/api/pictures/" + uploaded.getPictureId(), null));
        Run downloaded = database.getRunByBackendId(serverOnly);
        assertEquals(2, database.getRunLocations(downloaded.getRowId()).size());
        assertArrayEquals(bytes("server-picture"), Files.readAllBytes(new File(downloaded.getPhotoPath()).toPath()));
        database.close();

        ListView list = current().getView().findViewById(android.R.id.list);
        // The list adapter fills in after the fragment change, so its four rows are waited for
        // instead of read at once.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
    }

    @Test
    public void updateKeepsReplacesOrDropsThePicture() throws Exception {
        // Local copies are all time 10 and server runs are time 30, so the server wins each
        // update. "kept" has a matching picture id, "replaced" has a stale one ("old"), and
        // "dropped" has a picture that the server lacks.
        token = registerAndLogin("ann@example.com");
        String kept = serverRun("kept", 30, null);
        String keptPicture = new JSONObject(send("POST", "/api/runs/" + kept + "/picture", bytes("picture A"))).getString("pictureId");
        String replaced = serverRun("replaced", 30, null);
        send("POST", "/api/runs/" + replaced + "/picture", bytes("picture B"));
        String dropped = serverRun("dropped", 30, null);
        PursuitDatabase database = new PursuitDatabase();
        File keptFile = localPhoto(database, kept, keptPicture, "picture A");
        File oldFile = localPhoto(database, replaced, "old", "old picture");
        File droppedFile = localPhoto(database, dropped, "gone", "gone picture");

        launch(false);
        pickSectionAtOnce(1);
        waitFor(() -> current() instanceof RunsListFragment);

        // Matching picture ids keep the existing file and path untouched.
        assertEquals(keptFile.getPath(), database.getRunByBackendId(kept).getPhotoPath());
        assertTrue(keptFile.exists());
        Run replacedRun = database.getRunByBackendId(replaced);
        assertArrayEquals(bytes("picture B"), Files.readAllBytes(new File(replacedRun.getPhotoPath()).toPath()));
        // When the picture changes, the new one is downloaded and the old local file is deleted.
        assertFalse(oldFile.exists());
        Run droppedRun = database.getRunByBackendId(dropped);
        // A server run with no picture clears both fields locally and removes the file, while the
        // name still comes from the server ("old" becomes "dropped").
        assertNull(droppedRun.getPhotoPath());
        assertNull(droppedRun.getPictureId());
        assertFalse(droppedFile.exists());
        assertEquals("dropped", droppedRun.getName());
        database.close();
    }

    @Test
    public void errorsStopTheSyncWithTheirMessageAndAClickReturnsToTheList() throws Exception {
        token = registerAndLogin("ann@example.com");
        serverRun("R1", 10, null);
        launch(false);
        // Nothing listens on port 1 of the loopback address, so the first network call fails and
        // is reported as no connection.
        prefs().edit().putString("backend_url", "http://127.0.0.1:1").commit();
        pickSectionAtOnce(1);
        ProgressBar bar = current().getView().findViewById(R.id.steps_progress);
        failsWith(R.string.no_internet_connection);
        // Stopped at the second step (the synchro exchange) of six.
        assertTrue(bar.getMax() > 0);
        // The progress bar holds one sixth of its maximum; with a maximum of 600, for example, the
        // progress must be 100.
        assertEquals(bar.getMax(), bar.getProgress() * 6);

        prefs().edit().putString("backend_url", backend.getUrl()).commit();
        // A token that the server rejects shows the not-logged-in message.
        BackendApi.setConnectionToken("stale");
        shadowOf(controller.get()).clickMenuItem(R.id.menu_sync);
        failsWith(R.string.error_not_logged_in);

        BackendApi.setConnectionToken(token);
        // A URL path that the server does not serve gives the generic error.
        prefs().edit().putString("backend_url", backend.getUrl() + "/elsewhere").commit();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_sync);
        failsWith(R.string.error_unknown);

        PursuitDatabase database = new PursuitDatabase();
        // None of the three failed syncs stored R1.
        assertEquals(0, database.getSavedRuns().size());
        database.close();
    }

    @Test
    public void pausingCancelsTheSyncQuietly() throws Exception {
        token = registerAndLogin("ann@example.com");
        serverRun("R1", 10, null);
        launch(false);
        pickSectionAtOnce(1);
        // Pausing cancels the sync; settle then lets in-flight answers land, to show they neither
        // open an error dialog nor store anything.
        controller.pause();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(current() instanceof SyncFragment);
        PursuitDatabase database = new PursuitDatabase();
        assertEquals(0, database.getSavedRuns().size());
        database.close();
    }

    @Test
    public void aSyncResumedAfterAPauseStoresEachRunOnce() throws Exception {
        token = registerAndLogin("ann@example.com");
        PursuitDatabase database = new PursuitDatabase();
        // Four groups of three runs. L runs exist only locally and must be posted. U runs are
        // newer on the server (30 against 10) and update the device. R runs exist only on the
        // server and are downloaded. P runs are newer locally and are sent to the server.
        for (String name : new String[] {"L1", "L2", "L3"}) localRun(database, name, null, 10, 0);
        for (String name : new String[] {"U1", "U2", "U3"}) localRun(database, name, serverRun(name + " new", 30, null), 10, 0);
        for (String name : new String[] {"R1", "R2", "R3"}) serverRun(name, 10, null);
        for (String name : new String[] {"P1", "P2", "P3"}) localRun(database, name + " new", serverRun(name, 10, null), 30, 0);
        launch(false);
        pickSectionAtOnce(1);
        // Paused in each step in turn: the upload, the update, the download, the post.
        pauseOnceStartedAndResume(() -> count(serverNames(), "L."));
        pauseOnceStartedAndResume(() -> count(deviceNames(), "U. new"));
        pauseOnceStartedAndResume(() -> count(deviceNames(), "R."));
        pauseOnceStartedAndResume(() -> count(serverNames(), "P. new"));
        waitFor(() -> current() instanceof RunsListFragment);
        settle();

        // Each name appears exactly once on both sides, so resuming a step after its cancel does
        // not upload, update or download a run twice.
        List<String> expected = Arrays.asList("L1", "L2", "L3", "P1 new", "P2 new", "P3 new", "R1", "R2", "R3", "U1 new", "U2 new", "U3 new");
        assertEquals(expected, deviceNames());
        assertEquals(expected, serverNames());
        database.close();
    }

    @Test
    public void aSyncResumedBeforeItsCancelledStepReturnsStillEnds() throws Exception {
        token = registerAndLogin("ann@example.com");
        serverRun("R1", 10, null);
        launch(false);
        pickSectionAtOnce(1);
        // The cancelled task is still running when the fragment resumes.
        controller.pause();
        controller.resume();
        waitFor(() -> current() instanceof RunsListFragment);
        settle();
        // The old task and the new one together still store R1 only once.
        assertEquals(Arrays.asList("R1"), deviceNames());
    }

    @Test
    public void backDuringASyncAsksCancelStaysConfirmLeaves() throws Exception {
        token = registerAndLogin("ann@example.com");
        serverRun("R1", 10, null);
        PursuitDatabase database = new PursuitDatabase();
        localRun(database, "L1", null, 10, 0);
        localRun(database, "L2", null, 10, 0);
        launch(false);
        pickSectionAtOnce(1);
        View waitMessage = current().getView().findViewById(R.id.be_patient_message);

        controller.get().onBackPressed();
        // A back press while the sync runs asks for confirmation instead of leaving.
        assertEquals(app.getString(R.string.user_wants_to_leave_sync_prompt), dialogText());
        click(R.id.cancel_button);
        assertTrue(current() instanceof SyncFragment);
        // The sync goes on: two runs uploaded (so the wait message shows) and one downloaded.
        waitFor(() -> current() instanceof RunsListFragment);
        assertEquals(View.VISIBLE, waitMessage.getVisibility());
        // Three runs: L1 and L2 uploaded, plus R1 downloaded.
        assertEquals(3, database.getSavedRuns().size());

        serverRun("R2", 10, null);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_sync);
        // The menu click's fragment change is done at once, so the back press reaches the running
        // SyncFragment.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        controller.get().onBackPressed();
        click(R.id.ok_button);
        assertTrue(current() instanceof RunsListFragment);
        settle();
        // Confirming leaves the sync, so R2 is never downloaded and the count stays at 3.
        assertEquals(3, database.getSavedRuns().size());
        database.close();
    }

    @Test
    public void drawerPickDuringASyncAsksCancelStaysConfirmGoesThere() throws Exception {
        token = registerAndLogin("ann@example.com");
        serverRun("R1", 10, null);
        MainMenuActivity activity = launch(false);
        pickSectionAtOnce(1);

        // Row 4 is the settings section, as the later assertions show; picking it mid-sync asks
        // first.
        pickSectionAtOnce(4);
        assertEquals(app.getString(R.string.user_wants_to_leave_sync_prompt), dialogText());
        click(R.id.cancel_button);
        assertTrue(current() instanceof SyncFragment);

        pickSectionAtOnce(4);
        click(R.id.ok_button);
        assertTrue(current() instanceof SettingFragment);
        assertEquals(MainMenuActivity.Section.SETTINGS, activity.getCurrentSection());
        settle();
        PursuitDatabase database = new PursuitDatabase();
        // Leaving through the drawer cancelled the sync before R1 was stored.
        assertEquals(0, database.getSavedRuns().size());
        database.close();
    }

    // --- helpers ---

    /**
     * Pauses once the step has done the first of its three runs, checks that the cancelled step did no more than the
     * next one, already on its way, and resumes.
     */
    private void pauseOnceStartedAndResume(IntSupplier done) throws InterruptedException {
        // A count above zero means the step has started. Each group holds three runs, so a count
        // of 3 after the pause would mean the cancelled step ran to its end.
        waitFor(() -> done.getAsInt() > 0);
        controller.pause();
        settle();
        assertTrue(done.getAsInt() < 3);
        controller.resume();
    }

    private static int count(List<String> names, String pattern) {
        int count = 0;
        // String.matches needs the whole name to match, so "L." counts "L1" but not "L1 new", and
        // "U. new" counts "U1 new".
        for (String name : names) if (name.matches(pattern)) count++;
        return count;
    }

    private static List<String> deviceNames() {
        // Opens and closes its own database on every call, so it can run inside a waitFor lambda.
        // The sort makes the comparison independent of storage order.
        PursuitDatabase database = new PursuitDatabase();
        List<String> names = new ArrayList<>();
        for (Run run : database.getSavedRuns()) names.add(run.getName());
        database.close();
        Collections.sort(names);
        return names;
    }

    private List<String> serverNames() {
        // Checked exceptions are wrapped so that the method can serve inside an IntSupplier
        // lambda.
        try {
            List<String> names = new ArrayList<>();
            JSONArray ids = new JSONObject(send("POST", "/api/runs/utils/synchro", bytes("[]"))).getJSONArray("toDownload");
            for (int i = 0; i < ids.length(); i++) names.add(new JSONObject(send("GET", "/api/runs/" + ids.getString(i), null)).getString("name"));
            Collections.sort(names);
            return names;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void failsWith(int message) {
        // The error dialog comes from the background sync, so the test waits for it. The
        // SyncFragment stays until OK is pressed; idle then runs the main looper so the list
        // replaces it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(message), dialogText());
        assertTrue(current() instanceof SyncFragment);
        click(R.id.ok_button);
        idle();
        assertTrue(current() instanceof RunsListFragment);
    }

    private static String dialogText() {
        // Reads the dialog's R.id.message text, the same view for prompts and errors.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    /** Clicks a dialog button; the fragment change it makes is done at once, the main looper left alone. */
    private void click(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        controller.get().getSupportFragmentManager().executePendingTransactions();
    }

    /** Lets the backend answers that are on their way arrive. */
    private void settle() throws InterruptedException {
        // Runs about 500 ms of wall time in 25 steps of 20 ms, draining the main looper after each
        // step so that callbacks from backend threads run.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** Picks a drawer row as a person does; the section change is done at once, the main looper left alone. */
    private File localPhoto(PursuitDatabase database, String backendId, String pictureId, String content) throws Exception {
        // Stores a local run named "old" at time 10 with the given backend id and picture id, and
        // writes its photo to <backendId>.jpg with the given content. The file is returned so the
        // test can check what the sync did with it.
        File photo = new File(app.getFilesDir(), backendId + ".jpg");
        Files.write(photo.toPath(), bytes(content));
        Run run = localRun(database, "old", backendId, 10, 0);
        run.setPhotoPath(photo.getPath());
        run.setPictureId(pictureId);
        database.updateRun(run);
        return photo;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static Run localRun(PursuitDatabase database, String name, String backendId, long lastModification, int deleted) {
        // A deleted value of 1 marks the run as deleted on the device, and 0 keeps it live.
        // Callers read getRowId on the returned run to attach points to it.
        Run run = new Run();
        run.setName(name);
        run.setRunId(backendId);
        run.setLastModification(lastModification);
        run.setDeletedFlag(deleted);
        database.insertRun(run);
        return run;
    }

    private static TrackPoint trackPoint(long time) {
        // Every point has the same place (latitude 45, longitude 6, altitude 1500); only the time
        // differs.
        TrackPoint point = new TrackPoint();
        point.setLatitude(45);
        point.setLongitude(6);
        point.setAltitude(1500);
        point.setTime(time);
        return point;
    }

    private static JSONArray point(long time) throws Exception {
        // Begins with longitude 6, latitude 45, altitude 1500 and the time, matching trackPoint,
        // with longitude first as GeoJSON LineString coordinates require.
        return new JSONArray().put(6).put(45).put(1500).put(time).put(3).put(0).put(5).put(0);
    }

    private String serverRun(String name, long lastModification, JSONArray coordinates) throws Exception {
        // The date is fixed at 1000. Coordinates are attached as a GeoJSON LineString only when
        // given, and the server's "_id" is returned as the run's backend id.
        JSONObject run = new JSONObject().put("name", name).put("lastModification", lastModification).put("date", 1000);
        if (coordinates != null) run.put("coords", new JSONObject().put("type", "LineString").put("coordinates", coordinates));
        return new JSONObject(send("POST", "/api/runs", run.toString().getBytes(StandardCharsets.UTF_8))).getString("_id");
    }

    private String send(String method, String path, byte[] body) throws Exception {
        // Decodes the answer body as UTF-8 text, for the JSON answers.
        return new String(sendBytes(method, path, body), StandardCharsets.UTF_8);
    }

    private byte[] sendBytes(String method, String path, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        // The stand-in answers about 50 ms late on a kept-alive connection, so each call takes a fresh one.
        connection.setRequestProperty("Connection", "close");
        // Only POST calls carry a body; GET and DELETE pass null and skip the output stream.
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
        }
        // HttpURLConnection throws on an error status here, so a failing seed or check call fails
        // the test.
        return connection.getInputStream().readAllBytes();
    }
}
