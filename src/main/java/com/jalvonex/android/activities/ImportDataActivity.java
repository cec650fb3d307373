/*
 * Imports runs from a JSON file whose URI arrives as the launching intent's data, and returns to
 * the main menu if there is none. Pressing import starts a background task that reads the whole
 * file, counts every location to size the progress bar, and then writes each run and its locations
 * to the database. Progress updates and the result dialog run on the UI thread, while the parsing
 * and database writes run in the background. A run whose first location already matches a stored
 * run is reactivated instead of being inserted again. Both the result dialog and the cancel button
 * lead back to the main menu.
 */
package com.jalvonex.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.jalvonex.android.R;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.model.TrackPoint;
import com.jalvonex.android.ui.DialogHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportDataActivity extends BaseActivity {

    private View importButton;
    private View cancelButton;
    private View contentView;
    private ProgressBar progressBar;
    private View progressLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.import_data_activity);

        contentView = findViewById(R.id.content);
        importButton = findViewById(R.id.runs_import_button);
        cancelButton = findViewById(R.id.setting_cancel_button);
        progressLayout = findViewById(R.id.progressLayout);
        progressBar = (ProgressBar) findViewById(R.id.importProgressBar);

        getActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();
        // The file to import comes only from the intent data; without it the screen does not show
        // its content and goes straight back to the main menu.
        final Uri data = intent.getData();

        if (data != null) {
            importButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task keeps the URI from its constructor, and importRuns reads that
                    // field, so the empty argument array carries nothing.
                    new ImportRunsTask(data).execute(new Uri[0]);
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contentView.setVisibility(View.GONE);
                    returnToMainMenu();
                }
            });

            contentView.setVisibility(View.VISIBLE);
        } else {
            Log.e("JALVONEX", "No file to import");
            returnToMainMenu();
        }

    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing main menu and drops the activities above it;
     * finish() then removes this screen as well.
     */
    private void returnToMainMenu() {
        Intent intent = new Intent(this, MainMenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Background task : Import all Runs within the specified JSON file.
     */
    private class ImportRunsTask extends AsyncTask<Object, Object, Object> {

        private String errorMessage;
        /**
         * Both values live on the task and change only in updateProgress, so they persist between
         * progress calls.
         */
        private int maxProgress = 0;
        private int progress = 0;
        private Uri fileUri;

        public ImportRunsTask(Uri fileUri) {
            this.fileUri = fileUri;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return importRuns((Uri[]) args);
        }

        @Override
        protected void onPreExecute() {

            // Both buttons stay disabled until showResult, so a second import or a cancel cannot
            // start while this one runs.
            progressLayout.setVisibility(View.VISIBLE);
            importButton.setEnabled(false);
            cancelButton.setEnabled(false);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            updateProgress((Integer[]) progress);
        }

        /**
         * A call may send one to three values: [delta] adds to the count, [delta, absolute] first
         * sets the count, and [delta, absolute, max] also resets the bar's maximum.
         */
        protected void updateProgress(Integer... values) {
            super.onProgressUpdate(values);
            if (values.length > 2) {
                maxProgress = values[2];
                progressBar.setMax(maxProgress);
            }
            if (values.length > 1) {
                progress = values[1];
            }

            // Example: {0, 0, 120} sets the max to 120 and the count to 0; each later {1} adds
            // one, and {50} adds 50.
            progress += values[0];
            progressBar.setProgress(progress);
        }

        @Override
        protected void onPostExecute(Object result) {

            showResult((Integer) result);
        }

        protected void showResult(Integer resultCode) {
            importButton.setEnabled(true);
            cancelButton.setEnabled(true);
            progressLayout.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);

            int messageId = 0;
            // The result is 0 only after a complete import; every failure path in importRuns
            // returns 1.
            if (resultCode == 0) {
                messageId = R.string.runs_import_succeeded;
            } else {
                messageId = R.string.runs_import_failed;
                Log.e("onPostExecute", errorMessage);
            }

            DialogHelper.showNotificationWithClick(messageId, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnToMainMenu();
                }
            });

        }

        /**
         * The first pass counts all locations to size the bar; the second pass imports. Returns 0
         * on success and 1 on I/O, JSON or number failure.
         */
        protected Integer importRuns(Uri... params) {
            InputStream inputStream = null;
            JSONArray jsonRuns = null;
            PursuitDatabase db = null;

            try {
                // The URI is opened through the content resolver rather than as a file path.
                inputStream = ImportDataActivity.this.getContentResolver().openInputStream(fileUri);
                if (inputStream != null) {
                    StringBuilder response = new StringBuilder();

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(inputStream));

                    String line = null;
                    while ((line = in.readLine()) != null) {
                        // The whole file is read into memory, because the JSON array has to be
                        // parsed at once.
                        response.append(line).append('\n');
                    }
                    inputStream.close();

                    jsonRuns = new JSONArray(response.toString());
                    Run runToImport;
                    int progressMax = 0;
                    // This first pass reads nothing but the location arrays. A run without a
                    // "locations" key throws here, before the database is opened.
                    for (int i = 0; i < jsonRuns.length(); i++) {
                        JSONObject jsonRun = jsonRuns.getJSONObject(i);
                        JSONArray locations = jsonRun.getJSONArray("locations");
                        progressMax += locations.length();
                    }
                    // Sets the count to 0 and the maximum to the total number of locations across
                    // all runs in the file.
                    publishProgress(new Integer[]{0, 0, progressMax});

                    db = new PursuitDatabase(ImportDataActivity.this);
                    for (int i = 0; i < jsonRuns.length(); i++) {
                        JSONObject jsonRun = jsonRuns.getJSONObject(i);
                        JSONArray locations = jsonRun.getJSONArray("locations");

                        // Runs with no locations add nothing to the maximum, and findExistingRun
                        // reads index 0, so they are skipped.
                        if (locations.length() == 0) {
                            continue;
                        }

                        runToImport = findExistingRun(db, locations);
                        if (runToImport != null) {
                            // reactivate it
                            runToImport.setDeletedFlag(0);
                            db.updateRun(runToImport);
                            // A matched run inserts no locations, so its whole location count is
                            // added at once and the bar still reaches its maximum.
                            publishProgress(new Integer[]{locations.length()});
                        } else {

                            runToImport = new Run();

                            // backend_id is optional. Every other run field below except comment
                            // is required, and a missing key throws JSONException.
                            if (jsonRun.has("backend_id")) {
                                runToImport.setRunId(jsonRun.getString("backend_id"));
                            }
                            // Decimal fields are read as strings and parsed, so malformed text
                            // raises NumberFormatException, which is caught below.
                            runToImport.setAscent(Float.parseFloat(jsonRun.getString("ascent")));
                            runToImport.setAvgSpeed(Float.parseFloat(jsonRun.getString("avg_speed")));
                            runToImport.setAvgSpeedWithoutAscent(Float.parseFloat(jsonRun.getString("avg_speed_without_ascent")));
                            runToImport.setComment(jsonRun.optString("comment", null));
                            runToImport.setDate(new Date(jsonRun.getLong("date")));
                            runToImport.setDescent(Float.parseFloat(jsonRun.getString("descent")));
                            runToImport.setDistance(Float.parseFloat(jsonRun.getString("distance")));
                            runToImport.setDistanceWithoutAscent(Float.parseFloat(jsonRun.getString("distance_without_ascent")));
                            runToImport.setDuration(jsonRun.getLong("duration"));
                            runToImport.setDurationWithoutAscent(jsonRun.getLong("duration_without_ascent"));
                            runToImport.setLocationName(jsonRun.getString("location_name"));
                            runToImport.setMaxSpeed(Float.parseFloat(jsonRun.getString("max_speed")));
                            runToImport.setMaxSpeedWithoutAscent(Float.parseFloat(jsonRun.getString("max_speed_without_ascent")));
                            runToImport.setName(jsonRun.getString("name"));
                            runToImport.setSnowConditionNumber(jsonRun.getInt("snow_condition_number"));
                            runToImport.setSportTypeNumber(jsonRun.getInt("sport_type_number"));
                            runToImport.setWeatherConditionNumber(jsonRun.getInt("weather_condition_number"));
                            runToImport.setStatisticsComputed(jsonRun.getInt("statistics_are_computed"));
                            // When descent_without_ascent is null, the plain descent value is used
                            // in its place.
                            runToImport.setDescentWithoutAscent(Float.parseFloat(jsonRun.isNull("descent_without_ascent") ? jsonRun.getString("descent")
                                    : jsonRun.getString("descent_without_ascent")));
                            // When ascent_without_ascent is null, it defaults to 0.
                            runToImport.setAscentWithoutAscent(Float.parseFloat(jsonRun.isNull("ascent_without_ascent") ? "0" : jsonRun.getString("ascent_without_ascent")));

                            // The row id returned by insertRun links each location below to this
                            // run.
                            int runId = db.insertRun(runToImport);

                            for (int j = 0; j < locations.length(); j++) {
                                JSONObject jsonLocation = locations.getJSONObject(j);
                                TrackPoint locationToInsert = new TrackPoint();
                                locationToInsert.setAltitude(jsonLocation.getDouble("altitude"));
                                locationToInsert.setLatitude(jsonLocation.getDouble("latitude"));
                                locationToInsert.setLongitude(jsonLocation.getDouble("longitude"));
                                locationToInsert.setHeading(jsonLocation.getDouble("horizontal_accuracy"));
                                // Only the value 1 marks the point as paused; any other integer
                                // leaves it unpaused.
                                locationToInsert.setPaused(jsonLocation.getInt("is_ascent_location") == 1);
                                locationToInsert.setSpeed(Float.parseFloat(jsonLocation.getString("speed")));
                                locationToInsert.setTime(jsonLocation.getLong("timestamp"));
                                locationToInsert.setAccuracy(jsonLocation.getDouble("vertical_accuracy"));

                                db.insertLocation(runId, locationToInsert);
                                // Advances the bar by one for each inserted location, matching the
                                // count taken in the first pass.
                                publishProgress(new Integer[]{1});
                            }
                        }
                    }
                    db.close();
                } else {
                    errorMessage = "ERROR : inputStream is null";
                    return 1;
                }

            } catch (FileNotFoundException ex) {
                errorMessage = "ImportJSONRunsByMailTask ERROR : " + ex.getMessage();
                return 1;
            } catch (IOException ex) {
                errorMessage = "ImportJSONRunsByMailTask ERROR : " + ex.getMessage();
                try {
                    inputStream.close();
                } catch (IOException closeEx) {
                }
                return 1;
            } catch (JSONException | NumberFormatException ex) {
                errorMessage = "ImportJSONRunsByMailTask ERROR : " + ex.getMessage();
                return 1;
            } finally {
                // This also closes the database when parsing throws partway through the second
                // pass.
                if (db != null) db.close();
            }

            return 0;
        }

        /**
         * Loads the locations of every finished run and returns the first run whose first point
         * has exactly the same latitude, longitude and timestamp as the file's first location. It
         * returns null when nothing matches or when the JSON point cannot be read.
         */
        private Run findExistingRun(PursuitDatabase db, JSONArray jsonLocations) {
            try {
                JSONObject firstLocation = jsonLocations.getJSONObject(0);

                for (Run run : db.getFinishedRuns()) {
                    ArrayList<TrackPoint> locations = db.getRunLocations(run.getRowId());
                    // A stored run with no locations can never match.
                    if (locations.size() > 0) {
                        if (locations.get(0).getLatitude() == firstLocation.getDouble("latitude")
                                && locations.get(0).getLongitude() == firstLocation.getDouble("longitude")
                                && locations.get(0).getTime() == firstLocation.getLong("timestamp")) {

                            return run;
                        }
                    }
                }
            } catch (JSONException ex) {
                errorMessage = "ImportJSONRunsByMailTask ERROR : " + ex.getMessage();
            }

            return null;
        }
    }

}
