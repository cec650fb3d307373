/*
 * Drives the pages shown for one stored run against a local database and a test backend: first the
 * map, then the statistics, then the edit page. Each test stores a run in one of two ways.
 * storeRun writes six one-minute track points through PursuitDatabase. storeUploadedRun first
 * registers a user, posts a run to the backend and keeps the bearer token in the token field,
 * which http then sends. openMap shows the map page for a row id, and openEdit walks on from there
 * to stats and edit. Fake content providers and a Play services shadow stand in for a gallery, a
 * documents app and a device without Play services.
 */
package com.jalvonex.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalvonex.android.AppTestSupport;
import com.jalvonex.android.PlaceGeocoder;
import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.activities.PermissionsRequestActivity;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.model.TrackPoint;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PlaceGeocoder shadow applies to every test in this class, not only the ones that check place
 * names.
 */
@Config(shadows = PlaceGeocoder.class)
public class RunDetailTest extends AppTestSupport {

    // altitude, latitude, longitude, speed: down, down (top speed), up, up (lift), down
    private static final double[][] POINTS = {
            {2000, 45.10, 6.10, 5}, {1900, 45.11, 6.12, 10}, {1800, 45.12, 6.15, 20},
            {1900, 45.13, 6.11, 3}, {2000, 45.14, 6.09, 3}, {1950, 45.15, 6.13, 8}};

    /**
     * Set only by storeUploadedRun and sent by http on every request, so tests call
     * storeUploadedRun before any http call.
     */
    private String token;

    /** Stores a run not yet computed (statisticsComputed 0) through the app's database. */
    private int storeRun(String backendId, boolean withPoints) {
        // Returns the database row id, which the pages take as their runId argument. The backend
        // id is stored on the run separately and stays null for a run never uploaded.
        Run run = new Run();
        run.setName("Morning");
        run.setRunId(backendId);
        PursuitDatabase db = new PursuitDatabase();
        int rowId = db.insertRun(run);
        // The withPoints check sits in the loop condition, so false stores a run with no locations
        // at all, as the invalid-run test needs.
        for (int i = 0; withPoints && i < POINTS.length; i++) {
            TrackPoint point = new TrackPoint();
            point.setAltitude(POINTS[i][0]);
            point.setLatitude(POINTS[i][1]);
            point.setLongitude(POINTS[i][2]);
            point.setSpeed((float) POINTS[i][3]);
            // Points are one minute apart, so the six points span five minutes, the duration the
            // stats page is expected to show.
            point.setTime(1_700_000_000_000L + i * 60_000L);
            db.insertLocation(rowId, point);
        }
        db.close();
        return rowId;
    }

    /**
     * Reads the run back over a fresh database connection; the invalid-run test expects null here
     * once the row has been deleted.
     */
    private Run stored(int rowId) {
        PursuitDatabase db = new PursuitDatabase();
        Run run = db.getRun(rowId);
        db.close();
        return run;
    }

    /**
     * Sends an authenticated request to the test backend and parses the reply as one JSON object.
     * getInputStream throws on an error status, so a failed request fails the test instead of
     * returning an object.
     */
    private JSONObject http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        // Only a request with a body switches on output, so GET calls send nothing after the
        // headers.
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A logged-in user whose run is on the backend: the stored run carries its backend id. */
    private int storeUploadedRun() throws Exception {
        // The token must be stored before the POST because http reads it from the field; the
        // backend's id for the new run comes back under _id and becomes the local run's backend
        // id.
        token = registerAndLogin("ann@example.com");
        String backendId = http("POST", "/api/runs", "{\"name\":\"Morning\"}").getString("_id");
        return storeRun(backendId, true);
    }

    private MainMenuActivity openMap(int rowId) {
        // The history section is switched to directly, with the local row id under the runId key,
        // skipping the runs list.
        MainMenuActivity activity = launch(false);
        Bundle args = new Bundle();
        args.putInt("runId", rowId);
        activity.showSection(MainMenuActivity.Section.HISTORY, RunMapFragment.class, args);
        idle();
        return activity;
    }

    /**
     * Reaches the edit page the way a user does, through the map's stats button and then the stats
     * page's edit button, so back presses later return along the same path.
     */
    private void openEdit(int rowId) {
        openMap(rowId);
        current().getView().findViewById(R.id.stats).performClick();
        idle();
        current().getView().findViewById(R.id.edit).performClick();
        idle();
    }

    private void clickDialog(int button) {
        // Asserting that the latest dialog is showing makes a missing prompt fail here, not as a
        // click on a dialog that is not shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        idle();
    }

    /**
     * Resolves a colour resource to the int value that polyline colours are compared against.
     */
    private int color(int res) {
        return ContextCompat.getColor(app, res);
    }

    @Test
    public void opensMapStatsAndEditOfStoredRunAndSavesItLocallyAndOnBackend() throws Exception {
        int rowId = storeUploadedRun();

        openMap(rowId);
        RunMapFragment mapPage = (RunMapFragment) current();
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) mapPage.getView().findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        idle();
        List<PolylineOptions> lines = map[0].getPolylines();
        // The track goes down, climbs from 1800 to 2000 m, then goes down again, and the expected
        // red, grey, red lines follow that shape.
        assertEquals(3, lines.size());
        assertEquals(color(R.color.jalvonex_red), lines.get(0).getColor());
        assertEquals(3, lines.get(0).getPoints().size());
        assertEquals(color(R.color.jalvonex_grey), lines.get(1).getColor());
        assertEquals(2, lines.get(1).getPoints().size());
        assertEquals(color(R.color.jalvonex_red), lines.get(2).getColor());
        List<Marker> markers = map[0].getMarkers();
        // Marker 0 starts on the first point and marker 1 sits on the top-speed point: 20 m/s ×
        // 3.6 = 72 km/h. Stripping all but digits and dots keeps the unit text out of the
        // comparison.
        assertEquals(45.10, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(45.12, markers.get(1).getPosition().latitude, 1e-9);
        assertEquals("72", markers.get(1).getSnippet().replaceAll("[^0-9.]", ""));
        // The camera bounds are the extremes over all six points: latitudes 45.10 to 45.15,
        // longitudes 6.09 (fifth point) to 6.15 (third point).
        assertEquals(45.10, map[0].getCameraUpdate().getBounds().southwest.latitude, 1e-9);
        assertEquals(6.09, map[0].getCameraUpdate().getBounds().southwest.longitude, 1e-9);
        assertEquals(45.15, map[0].getCameraUpdate().getBounds().northeast.latitude, 1e-9);
        assertEquals(6.15, map[0].getCameraUpdate().getBounds().northeast.longitude, 1e-9);
        ((SeekBar) mapPage.getView().findViewById(R.id.explore_seek_bar)).setProgress(100);
        // Moving the seek bar to 100 puts marker 0 on the last point, whose 8 m/s reads as 28.8
        // km/h.
        assertEquals(45.15, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals("28.8", markers.get(0).getSnippet().replaceAll("[^0-9.]", ""));

        mapPage.getView().findViewById(R.id.stats).performClick();
        idle();
        RunStatsFragment statsPage = (RunStatsFragment) current();
        TextView maxSpeed = statsPage.getView().findViewById(R.id.max_speed);
        assertEquals("72", maxSpeed.getText().toString());
        assertEquals("France, Chamonix", ((TextView) statsPage.getView().findViewById(R.id.location)).getText().toString());
        TextView duration = statsPage.getView().findViewById(R.id.duration);
        assertEquals("5 min", duration.getText().toString());
        // Five one-minute steps give 5 min. With ascent excluded, the two climbing steps
        // 1800→1900→2000 m are left out, leaving 3 min.
        statsPage.getView().findViewById(R.id.ascent_enabled_toggle).performClick();
        assertEquals("3 min", duration.getText().toString());

        statsPage.getView().findViewById(R.id.edit).performClick();
        idle();
        HistoryDetailFragment editPage = (HistoryDetailFragment) current();
        ((EditText) editPage.getView().findViewById(R.id.name)).setText("Powder day");
        editPage.getView().findViewById(R.id.snowboard_sport).performClick();
        editPage.getView().findViewById(R.id.powder_snow_condition).performClick();
        // The save goes to the database and to the backend before the page returns to the map, so
        // the test waits for the map page instead of idling once.
        editPage.getView().findViewById(R.id.save_modifications).performClick();
        waitFor(() -> current() instanceof RunMapFragment);

        // Both copies are checked: the local row for name, place and sport, and the backend record
        // for name and snow condition, which it holds as the enum's ordinal.
        assertEquals(app.getString(R.string.modifications_saved), ShadowToast.getTextOfLatestToast());
        Run run = stored(rowId);
        assertEquals("Powder day", run.getName());
        assertEquals("France, Chamonix", run.getLocationName());
        assertEquals(Run.SportType.SNOWBOARD, run.getSportTypeValue());
        JSONObject onBackend = http("GET", "/api/runs/" + run.getRunId(), null);
        assertEquals("Powder day", onBackend.getString("name"));
        assertEquals(Run.SnowCondition.POWDER.ordinal(), onBackend.getInt("snowConditionNumber"));
    }

    /** A gallery answering every picture query with one image file on the device. */
    public static class Gallery extends ContentProvider {
        /**
         * Path of the image file that every query returns. pickPicture sets it before registering
         * the provider; it is static because Robolectric creates the provider instance itself.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only the DATA file-path column is offered, the column the Documents subclass leaves
            // out. The uri, projection and selection are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Clicks the picture and answers the gallery pick the app starts with a picture; returns its local copy. */
    private File pickPicture() throws Exception {
        // A real 64×48 JPEG is written so the app has a readable file to copy.
        File external = new File(app.getCacheDir(), "DCIM_0001.jpg");
        try (FileOutputStream out = new FileOutputStream(external)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Gallery.path = external.getPath();
        // Registered under the media authority, the authority of MediaStore's external image URI
        // used in the result below, so the app's query on that URI reaches Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
        current().getView().findViewById(R.id.run_picture).performClick();
        idle();
        // The app must have started a pick intent; receiveResult then delivers the chosen
        // picture's URI back as if the gallery had answered.
        Intent pick = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        idle();
        // The app's copy is expected in the files directory under a run_ prefix, exactly once.
        // That file is returned so tests can check whether it is kept or deleted.
        File[] copies = app.getFilesDir().listFiles((dir, name) -> name.startsWith("run_"));
        assertEquals(1, copies.length);
        return copies[0];
    }

    @Test
    public void sectionPickedWhileTheBackendSavesKeepsTheSave() throws Exception {
        int rowId = storeUploadedRun();
        openEdit(rowId);
        ((EditText) current().getView().findViewById(R.id.name)).setText("Powder day");
        current().getView().findViewById(R.id.save_modifications).performClick();
        // New Run picked from the drawer before the backend answers; the drawer shuts at once.
        pickSectionAtOnce(0);
        // Two seconds of wall-clock time give the backend's save room to finish; waitFor polls
        // until they have passed, then both the picked page and the saved name are checked.
        long answered = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > answered);
        assertTrue(current() instanceof RunFragment);
        assertEquals("Powder day", http("GET", "/api/runs/" + stored(rowId).getRunId(), null).getString("name"));
    }

    /** A documents app: its pictures have no file path column, and one it lost answers no cursor. */
    public static class Documents extends Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A null cursor for the lost picture, and a cursor with only a display name for the
            // others, cover both cases where no file path can be read.
            if (uri.getLastPathSegment().equals("lost")) return null;
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DISPLAY_NAME});
            cursor.addRow(new Object[]{"IMG_0001.jpg"});
            return cursor;
        }
    }

    @Test
    public void pictureWithoutFilePathFromDocumentsAppLeavesRunPicture() {
        openEdit(storeRun(null, true));
        Robolectric.setupContentProvider(Documents.class, "documents");
        // Both pictures are tried in turn on the same edit page. Afterwards the page must still be
        // open and no run_ copy made.
        for (String picture : new String[]{"image1", "lost"}) {
            current().getView().findViewById(R.id.run_picture).performClick();
            idle();
            Intent pick = shadowOf(controller.get()).getNextStartedActivity();
            shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://documents/" + picture)));
            idle();
        }
        assertTrue(current() instanceof HistoryDetailFragment);
        assertEquals(0, app.getFilesDir().listFiles((dir, name) -> name.startsWith("run_")).length);
    }

    /** Google Play services missing from the device. */
    @Implements(GoogleApiAvailability.class)
    public static class MissingPlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Reporting SERVICE_MISSING for every check makes the map page hide its map view and
            // show a prompt.
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    @Test
    @Config(shadows = MissingPlayServices.class)
    public void missingPlayServicesPromptAcceptedWithoutStoreAppKeepsRunPage() {
        openMap(storeRun(null, true));
        assertEquals(View.GONE, current().getView().findViewById(R.id.map_view).getVisibility());
        // With activity checking on, Robolectric fails any start of an activity that no installed
        // app resolves, as on a device without the store app. The run page must survive that.
        shadowOf(app).checkActivities(true);
        clickDialog(R.id.ok_button);
        assertTrue(current() instanceof RunMapFragment);
    }

    @Test
    public void leavingEditPageAsksOnlyWithChangesNoDiscardsYesSaves() throws Exception {
        int rowId = storeRun(null, true);
        openEdit(rowId);
        // With nothing changed, back leaves without a prompt, one page per press.
        controller.get().onBackPressed();
        idle();
        assertTrue("no change, no prompt", current() instanceof RunStatsFragment);
        controller.get().onBackPressed();
        idle();
        assertTrue(current() instanceof RunMapFragment);
        current().getView().findViewById(R.id.stats).performClick();
        idle();
        current().getView().findViewById(R.id.edit).performClick();
        idle();
        ((EditText) current().getView().findViewById(R.id.name)).setText("Discarded");
        // A name change and a copied picture both count as changes, so back now prompts.
        File picked = pickPicture();
        controller.get().onBackPressed();
        idle();
        assertTrue(current() instanceof HistoryDetailFragment);
        // Cancel discards everything: the copied picture file is deleted, and the stored name and
        // photo path stay as they were.
        clickDialog(R.id.cancel_button);
        assertTrue(current() instanceof RunStatsFragment);
        assertFalse(picked.exists());
        assertEquals("Morning", stored(rowId).getName());
        assertNull(stored(rowId).getPhotoPath());

        current().getView().findViewById(R.id.edit).performClick();
        idle();
        ((EditText) current().getView().findViewById(R.id.comment)).setText("Deep snow");
        controller.get().onBackPressed();
        idle();
        // Accepting the prompt saves the comment and goes past the stats page to the map, as the
        // save button does.
        clickDialog(R.id.ok_button);
        assertTrue(current() instanceof RunMapFragment);
        assertEquals("Deep snow", stored(rowId).getComment());
    }

    @Test
    public void pictureAskedForAfterStoragePermissionIsUploadedAndItsIdStored() throws Exception {
        int rowId = storeUploadedRun();
        openEdit(rowId);
        // With the storage permission denied, tapping the picture starts
        // PermissionsRequestActivity instead of the gallery pick.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        current().getView().findViewById(R.id.run_picture).performClick();
        idle();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionsRequestActivity.class.getName(), ask.getComponent().getClassName());
        // The request activity is built from the started intent and handed a granted result
        // directly, since no system permission dialog appears under Robolectric. It must finish
        // itself afterwards.
        PermissionsRequestActivity asking = Robolectric.buildActivity(PermissionsRequestActivity.class, ask).setup().get();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        asking.onRequestPermissionsResult(0, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(asking.isFinishing());

        File picked = pickPicture();
        current().getView().findViewById(R.id.save_modifications).performClick();
        waitFor(() -> current() instanceof RunMapFragment);

        // Uploading the picture gives the backend a picture id; the stored run must hold that same
        // id along with the local copy's path.
        Run run = stored(rowId);
        assertEquals(picked.getPath(), run.getPhotoPath());
        assertEquals(http("GET", "/api/runs/" + run.getRunId(), null).getString("pictureId"), run.getPictureId());
    }

    /** Opens the share item of the page shown and picks an option. */
    private String share(int position, int count) {
        // The share item is clicked through the activity's menu, and the dialog is found by its
        // class-name tag.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_share);
        idle();
        ShareDialogFragment dialog = (ShareDialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(ShareDialogFragment.class.getSimpleName());
        ListView list = dialog.getView().findViewById(R.id.shareWatchListView);
        assertEquals(count, list.getAdapter().getCount());
        // The row view is built from the adapter so the item click carries a real view, and its
        // label can be read back and returned.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        idle();
        return ((TextView) row.findViewById(R.id.socialNetworkNameTextView)).getText().toString();
    }

    @Test
    public void shareOffersFacebookOnlyWithTheRunsWebAddress() {
        int local = storeRun(null, true);
        int uploaded = storeRun("abc123", true);
        // The expected web address ends in the backend id abc123, so only the uploaded run can
        // carry it.
        String address = "https://www.example.com/runs/abc123";
        MainMenuActivity activity = openMap(local);
        // A run with no backend id gets two share options and the uploaded one gets three;
        // position 0 is the Twitter option in both lists.
        share(0, 2);
        Intent twitter = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.twitter.android", twitter.getPackage());
        assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).startsWith("New Run!"));
        assertFalse(twitter.getStringExtra(Intent.EXTRA_TEXT).contains(address));

        Bundle args = new Bundle();
        args.putInt("runId", uploaded);
        activity.showSection(MainMenuActivity.Section.HISTORY, RunMapFragment.class, args);
        idle();
        // Activity checking on makes the Twitter start fail as if the app were missing, which must
        // show a toast. It is switched off again so the later shares start normally.
        shadowOf(app).checkActivities(true);
        share(0, 3);
        assertEquals(app.getString(R.string.share_twitter_not_installed_error), ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);
        assertEquals(app.getString(R.string.share_facebook_app_title), share(1, 3));
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertEquals(address, facebook.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(app.getString(R.string.share_new_run_title), facebook.getStringExtra(Intent.EXTRA_SUBJECT));
        share(2, 3);
        // The email option starts a chooser, so the SENDTO intent is read from the chooser's
        // EXTRA_INTENT extra.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(app.getString(R.string.share_new_run_title), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith(address));
    }

    @Test
    public void runWithoutPointsTappedInHistoryIsDeletedAsInvalid() {
        int rowId = storeRun(null, false);
        MainMenuActivity activity = launch(false);
        activity.showHistory();
        idle();
        ListView list = current().getView().findViewById(android.R.id.list);
        // The list fills asynchronously, so the test waits for the adapter to hold the single
        // stored run before tapping it.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        assertEquals(app.getString(R.string.invalid_run), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof RunsListFragment);
        // Opening a run with no points removes its row, so reading it back gives null.
        assertNull(stored(rowId));
    }
}
