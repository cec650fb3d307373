/*
 * Drives the export and import of finished runs from end to end. Runs are written straight to the
 * database and exported from Settings into a file in the external cache. The file is then read
 * back through ImportDataActivity, opened with a VIEW intent. Runs are compared as text before and
 * after, so every stored field and track point must survive the round trip. Other cases cover
 * merging with runs still present, unparsable files, a missing uri, an export ending after
 * Settings was left, units carried to the history list, and the Settings links.
 */
package com.jalvonex.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalvonex.android.AppTestSupport;
import com.jalvonex.android.R;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.fragments.RunsListFragment;
import com.jalvonex.android.fragments.SettingFragment;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.model.TrackPoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ExportImportTest extends AppTestSupport {

    /** Stores a finished run with its points, as a recording leaves it (no comment). */
    private static void storeRun(String name, long start, int points) {
        PursuitDatabase db = new PursuitDatabase();
        Run run = new Run();
        run.setName(name);
        run.setDate(new Date(start));
        run.setDistance(1200.5f);
        // Duration is one second per point, matching point times that step by 1000 ms.
        run.setDuration(points * 1000L);
        run.setMaxSpeed(12.25f);
        run.setLocationName("Alpe");
        run.setStatisticsComputed(1);
        // The returned row id is what ties each point below to this run.
        int rowId = db.insertRun(run);
        for (int i = 0; i < points; i++) {
            TrackPoint point = new TrackPoint();
            // Every field varies with i: for i = 2, latitude is 45.102, altitude 1980 and time is
            // start + 2000. A swapped or dropped field therefore changes the compared text.
            point.setLatitude(45.1 + i * 0.001);
            point.setLongitude(6.2 + i * 0.001);
            point.setAltitude(2000 - i * 10);
            point.setTime(start + i * 1000);
            point.setSpeed(5.5f + i);
            point.setHeading(90 + i);
            point.setAccuracy(4 + i);
            // Only the second point is paused, so both paused values go through the export.
            point.setPaused(i == 1);
            db.insertLocation(rowId, point);
        }
        db.close();
    }

    /** Each finished run with its points, as text, so two databases can be compared. */
    private static List<String> storedRuns() {
        PursuitDatabase db = new PursuitDatabase();
        // One line per run, with fields joined by | and points by ;. The list keeps the order of
        // getFinishedRuns, so equal lists also mean equal order.
        List<String> runs = new ArrayList<>();
        for (Run run : db.getFinishedRuns()) {
            StringBuilder text = new StringBuilder(run.getName() + "|" + run.getComment() + "|" + run.getDateString()
                    + "|" + run.getDistance() + "|" + run.getDuration() + "|" + run.getMaxSpeed() + "|" + run.getLocationName());
            for (TrackPoint p : db.getRunLocations(run.getRowId())) {
                text.append("; ").append(p.getLatitude()).append(',').append(p.getLongitude()).append(',')
                        .append(p.getAltitude()).append(',').append(p.getTime()).append(',').append(p.getSpeed()).append(',')
                        .append(p.getHeading()).append(',').append(p.getAccuracy()).append(',').append(p.isPaused());
            }
            runs.add(text.toString());
        }
        db.close();
        return runs;
    }

    private SettingFragment openSettings() {
        launch(false);
        // Row 4 of the drawer is Settings.
        pickSection(4);
        assertTrue(current() instanceof SettingFragment);
        // not connected: the profile fetch answers 401 and the account buttons show
        waitFor(() -> current().getView().findViewById(R.id.logout_button).getVisibility() == View.GONE
                && ShadowDialog.getLatestDialog() == null);
        return (SettingFragment) current();
    }

    /**
     * Acts on the newest dialog Robolectric recorded, so the caller must have just caused the
     * dialog it means.
     */
    private static void clickDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
    }

    /**
     * Throws if no dialog has been shown yet, because getLatestDialog then gives null.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    /** Exports from Settings ("no thanks" to the account offer) and returns the file offered. */
    private File exportFromSettings() {
        SettingFragment settings = openSettings();
        settings.getView().findViewById(R.id.runs_export_button).performClick();
        // Export first offers to create an account; cancel goes on with the export.
        assertEquals(app.getString(R.string.import_export_prompt_user_to_create_an_account), dialogMessage());
        clickDialog(R.id.cancel_button);
        // The export ends asynchronously, so the test idles until the share chooser has been
        // started.
        waitFor(() -> Shadows.shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent chooser = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent, whose type and stream extra describe the exported
        // file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/skipursuit", send.getType());
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The file must sit directly in the external cache directory.
        assertEquals(app.getExternalCacheDir(), file.getParentFile());
        return file;
    }

    /**
     * A null uri opens the importer with no data and clicks nothing, for the case where the
     * importer should send the user straight back.
     */
    private Activity importFile(Uri uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        Activity activity = Robolectric.buildActivity(ImportDataActivity.class, view).setup().get();
        if (uri != null) {
            activity.findViewById(R.id.runs_import_button).performClick();
            // Import results arrive as a dialog, so the helper returns only once one is showing.
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        }
        return activity;
    }

    @Test
    public void exportedRunsComeBackAfterDeleteAndImport() {
        // Runs of 3 and 2 points give 5 points in all, which is the max and final progress checked
        // on both bars below.
        storeRun("Morning", 1700000000000L, 3);
        storeRun("Evening", 1700050000000L, 2);
        List<String> before = storedRuns();
        assertEquals(2, before.size());

        File file = exportFromSettings();
        ProgressBar exportBar = current().getView().findViewById(R.id.exportProgressBar);
        assertEquals(5, exportBar.getMax());
        assertEquals(5, exportBar.getProgress());
        // the manifest hands a VIEW on the file to the importer
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        assertEquals(ImportDataActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        PursuitDatabase db = new PursuitDatabase();
        // With the table emptied, only the import can bring the runs back.
        db.deleteAllRuns();
        db.close();
        assertTrue(storedRuns().isEmpty());

        Activity importer = importFile(Uri.fromFile(file));
        assertEquals(app.getString(R.string.runs_import_succeeded), dialogMessage());
        // Equal text means names, dates, figures and every point came back, in the same order.
        assertEquals(before, storedRuns());
        ProgressBar importBar = importer.findViewById(R.id.importProgressBar);
        assertEquals(5, importBar.getMax());
        assertEquals(5, importBar.getProgress());

        // OK on the result dialog starts the main menu and finishes the importer.
        clickDialog(R.id.ok_button);
        Intent back = Shadows.shadowOf(importer).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(importer.isFinishing());
    }

    @Test
    public void importAddsOnlyTheRunsNotAlreadyPresent() {
        storeRun("Kept", 1700000000000L, 3);
        storeRun("Removed", 1700050000000L, 2);
        List<String> before = storedRuns();
        File file = exportFromSettings();
        PursuitDatabase db = new PursuitDatabase();
        db.deleteRun(db.getFinishedRuns().get(0)); // the newest, "Removed"
        db.close();
        assertEquals(1, storedRuns().size());

        // The file holds both runs. Only the missing one may be added, or "Kept" would appear
        // twice and the lists would differ.
        importFile(Uri.fromFile(file));
        assertEquals(app.getString(R.string.runs_import_succeeded), dialogMessage());
        assertEquals(before, storedRuns());
    }

    @Test
    public void badFileFailsAndNoFileReturnsToMainMenu() throws Exception {
        File bad = new File(app.getExternalCacheDir(), "bad.skipursuit");
        // Plain text is not a run list, so the import must fail and store nothing.
        Files.write(bad.toPath(), "not runs".getBytes(StandardCharsets.UTF_8));
        Activity importer = importFile(Uri.fromFile(bad));
        assertEquals(app.getString(R.string.runs_import_failed), dialogMessage());
        assertTrue(storedRuns().isEmpty());
        clickDialog(R.id.ok_button);
        assertEquals(MainMenuActivity.class.getName(), Shadows.shadowOf(importer).getNextStartedActivity().getComponent().getClassName());

        File nullField = new File(app.getExternalCacheDir(), "null.skipursuit");
        String point = "{\"latitude\":45.1,\"longitude\":6.2,\"timestamp\":1700000000000}";
        // Valid JSON with a null ascent must also fail as a whole, leaving not even its single
        // point stored.
        Files.write(nullField.toPath(), ("[{\"ascent\":null,\"locations\":[" + point + "]}]").getBytes(StandardCharsets.UTF_8));
        importFile(Uri.fromFile(nullField));
        assertEquals(app.getString(R.string.runs_import_failed), dialogMessage());
        assertTrue(storedRuns().isEmpty());

        // With no uri, the importer goes to the main menu with CLEAR_TOP and finishes itself.
        Activity empty = importFile(null);
        Intent back = Shadows.shadowOf(empty).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(empty.isFinishing());
    }

    @Test
    public void exportEndingAfterSettingsWasLeftOffersNothing() {
        storeRun("Morning", 1700000000000L, 3);
        SettingFragment settings = openSettings();
        List<Runnable> export = new ArrayList<>();
        // Tasks handed to the executor are only kept in the list, so the export can be run by hand
        // later.
        ShadowPausedAsyncTask.overrideExecutor(export::add); // the export is still running when the user leaves
        settings.getView().findViewById(R.id.runs_export_button).performClick();
        clickDialog(R.id.cancel_button);
        // Back leaves Settings for New Run while the export is still held.
        controller.get().onBackPressed();
        idle();
        assertFalse(settings.isAdded());

        // The held export now ends with its fragment already removed, and it must start no
        // chooser.
        export.get(0).run();
        idle();
        assertNull(Shadows.shadowOf(controller.get()).peekNextStartedActivity());
    }

    @Test
    public void unitsPickedInSettingsAreShownByTheRunList() {
        storeRun("Morning", 1700000000000L, 2);
        View settings = openSettings().getView();
        assertEquals("Jalvonex version 1.0 (1)", ((TextView) settings.findViewById(R.id.application_version_textview)).getText().toString());
        RadioButton metric = settings.findViewById(R.id.setting_units_button_metric);
        // With no stored choice, metric units and the 5 countdown option are checked.
        assertTrue(metric.isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.setting_countdown_button5)).isChecked());

        // The choice must be stored at once: the History list and the reopened Settings both read
        // it.
        settings.findViewById(R.id.setting_units_button_imperial).performClick();
        assertFalse(metric.isChecked());
        pickSection(1);
        assertTrue(current() instanceof RunsListFragment);
        ListView list = current().getView().findViewById(android.R.id.list);
        // The list fills asynchronously, so the test waits for its one row before reading it.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.unit_miles), ((TextView) row.findViewById(R.id.distance_unit)).getText().toString());

        pickSection(4);
        assertTrue(((RadioButton) current().getView().findViewById(R.id.setting_units_button_imperial)).isChecked());
    }

    @Test
    public void settingsLinksOpenTheirPagesAndImportTellsHow() {
        View settings = openSettings().getView();
        ShadowActivity shadow = Shadows.shadowOf(controller.get());
        // The help button opens the help page string as the intent's data.
        settings.findViewById(R.id.options_help_button).performClick();
        assertEquals(app.getString(R.string.settings_help_page_url), shadow.getNextStartedActivity().getDataString());
        View about = settings.findViewById(R.id.about_hortis_button);
        // The about button acts on touch up, not down: nothing starts after ACTION_DOWN, and the
        // website opens after ACTION_UP.
        about.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNull(shadow.peekNextStartedActivity());
        about.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent page = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(app.getString(R.string.hortis_website_url), page.getDataString());

        // Import also offers an account first; declining shows a message about importing.
        settings.findViewById(R.id.runs_import_button).performClick();
        assertEquals(app.getString(R.string.import_export_prompt_user_to_create_an_account), dialogMessage());
        clickDialog(R.id.cancel_button);
        assertEquals(app.getString(R.string.setting_import_content), dialogMessage());
    }
}
