/*
 * Edits one stored run. The run is loaded by row id from the local database, and its name,
 * comment, picture, sport, snow condition and weather are shown in editable views, with changes
 * written back on save. A second Run, originalRun, holds the last saved state and is the baseline
 * for spotting edits, for choosing which picture file to delete and for deciding whether a new
 * picture must be uploaded. Saving always writes locally first, then may send a backend PUT and a
 * picture upload. pendingSaves counts the unfinished saves, and the last one to finish moves to
 * the next screen. Back presses and section changes pass through a save prompt first.
 */
package com.jalvonex.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.activities.PermissionsRequestActivity;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.backend.PictureUploader;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.ui.DialogHelper;
import com.jalvonex.android.ui.ImageUtils;
import com.jalvonex.android.ui.LoadingSpinner;

import java.io.File;

import org.json.JSONObject;

/**
 * Acts as the click listener for every choice icon and as the activity's back-press and
 * section-change hook, so navigation can be held while a prompt or a save is still open.
 */
public class HistoryDetailFragment extends Fragment implements View.OnClickListener, MainMenuActivity.BackPressHandler,
        MainMenuActivity.SectionChangeListener {
    private View saveButton;
    /**
     * Snapshot taken at load and replaced after each local save; isModified, deleteOldPicture and
     * saveRun compare run against it.
     */
    private Run originalRun;
    private EditText nameField;
    /**
     * Working copy changed directly by icon clicks and picture picks; name and comment are copied
     * into it from the fields only when saving.
     */
    private Run run;
    private EditText commentField;
    private ImageView runPicture;
    private ImageView otherSport;
    private ImageView skiAlpinSport;
    private ImageView snowboardSport;
    private TextView sportType;
    private ImageView skiRandoSport;
    private ImageView skiFondSport;
    private ImageView bikeSport;
    private TextView weatherType;
    private TextView unknownSnowCondition;
    private TextView powderSnowCondition;
    private TextView packedSnowCondition;
    private TextView icySnowCondition;
    /**
     * Arms the save prompt: set true by loadRun and cleared when the prompt is shown, so the
     * prompt appears at most once per load.
     */
    private boolean promptArmed;
    private ImageView unknownWeather;
    private ImageView beautifulWeather;
    private ImageView averageWeather;
    private ImageView badWeather;
    /**
     * Section asked for while the prompt was open; used after a discard or once all saves finish,
     * and null means the default destination.
     */
    private MainMenuActivity.Section pendingTarget;
    /**
     * Saves started by saveRun and not yet finished; finishSave decrements it on the main thread.
     */
    private int pendingSaves;
    /**
     * Stays true only while every finished save has reported success.
     */
    private boolean allSaved;

    /**
     * Returns true, consuming the back press, when the prompt was shown or saves are still
     * running; after a save that started a PUT, for example, pendingSaves is at least 1 until its
     * callback is handled.
     */
    @Override
    public boolean handleBackPressed() {
        return promptToSaveChanges() || pendingSaves > 0;
    }

    @Override
    public boolean onSectionChange(MainMenuActivity.Section target) {
        // A true result holds the navigation; the stored target is then used by the prompt's
        // discard branch or by finishSave.
        if (promptToSaveChanges()) {
            pendingTarget = target;
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the prompt was actually shown. Yes saves the run, and finishSave then
     * navigates; No discards the edits and navigates at once.
     */
    private boolean promptToSaveChanges() {
        if (promptArmed) {
            if (isModified()) {
                promptArmed = false;
                DialogHelper.showPrompt(R.string.prompt_to_save_modifications, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveRun();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On discard, a newly picked picture file is removed, because the stored
                        // run never refers to it.
                        deleteOldPicture();
                        if (getActivity() != null) {
                            MainMenuActivity mainActivity = (MainMenuActivity)getActivity();
                            if (pendingTarget != null) {
                                mainActivity.showSection(pendingTarget, null, null);
                            } else {
                                mainActivity.handleBackNavigation(true);
                            }
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    private void deleteOldPicture() {
        // Delete the run's current picture if it differs from the saved one.
        String oldPictureFile = run.getPhotoPath();
        // The file referenced by the saved run is kept. For example, with a saved path of a.jpg
        // and a current path of b.jpg, only b.jpg is deleted; if both are a.jpg, nothing is.
        if (!TextUtils.isEmpty(oldPictureFile) && !oldPictureFile.equals(originalRun.getPhotoPath())) {
            ImageUtils.deleteLocalFile(oldPictureFile);
        }
    }

    /**
     * Compares the trimmed field text and the run's current choices with originalRun; the fields
     * are read directly because run only gets them at save time.
     */
    private boolean isModified() {
        boolean modified = false;
        if (run != null) {
            String name = nameField.getText().toString().trim();
            String comment = commentField.getText().toString().trim();
            String newPhoto = run.getPhotoPath();
            String oldPhoto = originalRun.getPhotoPath();

            // The picture counts as changed when it was removed (new null, old set) or replaced;
            // when both paths are null, no change is seen.
            if (!name.equals(originalRun.getName()) || !comment.equals(originalRun.getComment()) ||
                    run.getSportTypeValue() != originalRun.getSportTypeValue()
                    || run.getSnowCondition() != originalRun.getSnowCondition()
                    || run.getWeatherConditionValue() != originalRun.getWeatherConditionValue()
                    || newPhoto == null && oldPhoto != null
                    || (newPhoto != null && !newPhoto.equals(oldPhoto))) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view must be bound before loadRun, because refreshViews and setClickListeners
        // write into these fields.
        View view = inflater.inflate(R.layout.run_edit, container, false);

        saveButton = view.findViewById(R.id.save_modifications);
        nameField = (EditText) view.findViewById(R.id.name);
        commentField = (EditText) view.findViewById(R.id.comment);
        runPicture = (ImageView)view.findViewById(R.id.run_picture);
        otherSport = (ImageView)view.findViewById(R.id.other_sport);
        skiAlpinSport = (ImageView)view.findViewById(R.id.ski_alpin_sport);
        snowboardSport = (ImageView)view.findViewById(R.id.snowboard_sport);
        skiRandoSport = (ImageView)view.findViewById(R.id.ski_rando_sport);
        skiFondSport = (ImageView)view.findViewById(R.id.ski_fond_sport);
        bikeSport = (ImageView)view.findViewById(R.id.bike_sport);
        sportType = (TextView)view.findViewById(R.id.sport_type);
        unknownSnowCondition = (TextView)view.findViewById(R.id.unknown_snow_condition);
        powderSnowCondition = (TextView)view.findViewById(R.id.powder_snow_condition);
        packedSnowCondition = (TextView)view.findViewById(R.id.packed_snow_condition);
        icySnowCondition = (TextView)view.findViewById(R.id.icy_snow_condition);
        unknownWeather = (ImageView)view.findViewById(R.id.unknown_weather);
        beautifulWeather = (ImageView)view.findViewById(R.id.beautiful_weather);
        averageWeather = (ImageView)view.findViewById(R.id.average_weather);
        badWeather = (ImageView)view.findViewById(R.id.bad_weather);
        weatherType = (TextView)view.findViewById(R.id.weather_type);

        loadRun(savedInstanceState);

        return view;
    }

    /**
     * Does nothing once detached; otherwise shows a toast and returns to the history list.
     */
    private void onInvalidRun() {
        if (getActivity() != null) {
            Toast.makeText(getContext(), R.string.invalid_run, Toast.LENGTH_LONG).show();
            ((MainMenuActivity)getActivity()).showHistory();
        }
    }

    /**
     * Takes the row id from the fragment arguments first and from saved state second. If neither
     * holds it, the method returns before touching the database, so the -1 default is never looked
     * up.
     */
    public void loadRun(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        int runId = -1;
        if (args != null && args.containsKey("runId")){
            runId = args.getInt("runId");
        } else if (savedInstanceState != null && savedInstanceState.containsKey("runId")) {
            runId = savedInstanceState.getInt("runId");
        } else {
            onInvalidRun();
            return;
        }

        // The database is opened only for this single read and closed right away.
        PursuitDatabase database = new PursuitDatabase();
        run = database.getRun(runId);
        database.close();

        if (run == null) {
            onInvalidRun();
        } else {
            // The baseline is a separate Run built from the loaded one, so edits to run do not
            // reach it.
            originalRun = new Run(run);
            promptArmed = true;
            pendingSaves = 0;
            refreshViews();
            setClickListeners();
        }
    }

    /**
     * Only the save button has its own listener; every other view goes to onClick, which tells
     * them apart by identity.
     */
    private void setClickListeners() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRun();
            }
        });
        runPicture.setOnClickListener(this);
        otherSport.setOnClickListener(this);
        skiAlpinSport.setOnClickListener(this);
        snowboardSport.setOnClickListener(this);
        skiRandoSport.setOnClickListener(this);
        skiFondSport.setOnClickListener(this);
        bikeSport.setOnClickListener(this);
        unknownSnowCondition.setOnClickListener(this);
        powderSnowCondition.setOnClickListener(this);
        packedSnowCondition.setOnClickListener(this);
        icySnowCondition.setOnClickListener(this);
        unknownWeather.setOnClickListener(this);
        beautifulWeather.setOnClickListener(this);
        averageWeather.setOnClickListener(this);
        badWeather.setOnClickListener(this);
    }

    private void refreshViews() {
        String value = run.getName();
        // Empty values leave the field as inflated instead of writing an empty string.
        if (!TextUtils.isEmpty(value)) {
            nameField.setText(value);
        }
        value = run.getComment();
        if (!TextUtils.isEmpty(value)) {
            commentField.setText(value);
        }
        sportType.setText(run.getSportTypeLabel());
        // Weather label and snow description are joined by one space into the single weather_type
        // text.
        weatherType.setText(run.getWeatherLabel() + " " +  run.describeSnowCondition());

        updateSportIcons(run);
        updateSnowConditionColors(run);
        updateWeatherIcons(run);

        // The bitmap is scaled using the screen density, so it is loaded only when a picture path
        // exists.
        if (!TextUtils.isEmpty(run.getPhotoPath()) && run.getPhotoPath() != null) {
            float density = getResources().getDisplayMetrics().density;
            Bitmap scaledBitmap = run.loadScaledBitmap(density);
            runPicture.setImageBitmap(scaledBitmap);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The row id is saved so that loadRun can fall back to it when no arguments are present.
        if (run != null) {
            outState.putInt("runId", run.getRowId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        // A picture click only starts the picker; the chosen image arrives later in
        // onActivityResult.
        if (view == runPicture) {
            pickPicture();
        } else if (view == otherSport) {
            run.setSportType(Run.SportType.OTHER);
        } else if (view == skiAlpinSport) {
            run.setSportType(Run.SportType.SKI);
        }  else if (view == snowboardSport) {
            run.setSportType(Run.SportType.SNOWBOARD);
        }  else if (view == skiRandoSport) {
            run.setSportType(Run.SportType.SKI_TOURING);
        }  else if (view == skiFondSport) {
            run.setSportType(Run.SportType.CROSS_COUNTRY_SKIING);
        }  else if (view == bikeSport) {
            run.setSportType(Run.SportType.BICYCLE);
        }  else if (view == unknownSnowCondition) {
            run.setSnowCondition(Run.SnowCondition.UNKNOWN);
        }  else if (view == powderSnowCondition) {
            run.setSnowCondition(Run.SnowCondition.POWDER);
        }  else if (view == packedSnowCondition) {
            run.setSnowCondition(Run.SnowCondition.PACKED);
        } else if (view == icySnowCondition) {
            run.setSnowCondition(Run.SnowCondition.ICY);
        }  else if (view == unknownWeather) {
            run.setWeatherConditionValue(Run.WeatherCondition.UNKNOWN);
        }  else if (view == beautifulWeather) {
            run.setWeatherConditionValue(Run.WeatherCondition.BEAUTIFUL);
        }  else if (view == averageWeather) {
            run.setWeatherConditionValue(Run.WeatherCondition.AVERAGE);
        }  else if (view == badWeather) {
            run.setWeatherConditionValue(Run.WeatherCondition.BAD);
        }

        // All three icon groups and both labels are redrawn after any click, so the highlighted
        // choice always matches run.
        updateSportIcons(run);
        updateSnowConditionColors(run);
        updateWeatherIcons(run);
        sportType.setText(run.getSportTypeLabel());
        weatherType.setText(run.getWeatherLabel() + " " +  run.describeSnowCondition());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult call in pickPicture; cancelled or
        // empty results are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Resolves the picked content URI to a file path through the MediaStore DATA column,
            // reading the first row. A provider without that column, or without an answer, gives
            // no path.
            Cursor cursor = getActivity().getContentResolver().query(imageUri, filePathColumn, null, null, null);
            String picturePath = null;
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex != -1) {
                    picturePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }
            if (!TextUtils.isEmpty(picturePath)) {
                // The picture is copied into a local file first; the previous picture is replaced
                // only if that copy returns a file.
                File localFile = ImageUtils.createLocalFileFromExternal(picturePath);
                if (localFile != null) {
                    // Removes the earlier unsaved pick, but never the saved run's picture, before
                    // pointing run at the new copy.
                    deleteOldPicture();

                    run.setPhotoPath(localFile.getPath());
                    // The picture id is cleared because the new file has none until an upload
                    // succeeds and sets it.
                    run.setPictureId(null);

                    float density = getResources().getDisplayMetrics().density;
                    Bitmap scaledBitmap = run.loadScaledBitmap(density);
                    runPicture.setImageBitmap(scaledBitmap);
                }
            }
        }
    }

    /**
     * Called by the local save and by the backend callbacks; each call accounts for exactly one
     * save.
     */
    private synchronized void onSaveSucceeded() {
        finishSave(true);
    }

    private synchronized void finishSave(final  boolean success) {
        // Posting to the main looper keeps all changes to pendingSaves and allSaved on one thread
        // and lets the UI work below run there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                allSaved = allSaved && success;
                // Only the call that brings the count to zero acts. For a local save, a PUT and an
                // upload the count is 3, and the third finished save shows the toast and
                // navigates.
                if (--pendingSaves <= 0) {
                    // If all saves have succeeded, notify the user, unless a drawer pick has
                    // already left the page.
                    if (allSaved && isAdded()) {
                        Toast.makeText(getContext(), R.string.modifications_saved, Toast.LENGTH_LONG).show();
                    }
                    // Change section now that all saves have finished.
                    if (getActivity() != null) {
                        MainMenuActivity main = (MainMenuActivity)getActivity();
                        if (pendingTarget != null) {
                            main.showSection(pendingTarget, null, null);
                        } else {
                            // With no pending target, the edited run is opened in RunMapFragment,
                            // using its row id as the argument.
                            Bundle args = new Bundle(1);
                            args.putInt("runId", run.getRowId());
                            main.showFragment(RunMapFragment.class, args);
                        }
                    }
                }
            }
        });
    }

    private void pickPicture() {
        // Below Jelly Bean, and whenever storage read permission is already granted, the gallery
        // picker opens directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Let the user pick an image from the gallery.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 1);
        } else {
            // The denial notification text is built by putting the permission description into the
            // generic template.
            String notificationText = String.format(getString(R.string.permission_denied_notification),
                    getString(R.string.read_external_storage_permission_for_notification));
            PermissionsRequestActivity.launch(new PermissionsRequestActivity.PermissionCallback() {
                @Override
                public void onResult(boolean success) {
                    // The picker is retried after a grant; after a refusal nothing more happens.
                    if (success) {
                        pickPicture();
                    }
                }
            }, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE}, notificationText);
        }
    }

    private void saveRun() {
        pendingSaves = 1;  // Saving in local storage.
        allSaved = true;  // Will be set to false if any save fails.

        // Trimmed like the values in isModified, so a saved run compares equal to unchanged
        // fields.
        run.setName(nameField.getText().toString().trim());
        run.setComment(commentField.getText().toString().trim());
        run.setLastModification(System.currentTimeMillis());

        // Both paths are read before originalRun is replaced below, which the delete and upload
        // checks depend on.
        String originalPicurePath = originalRun.getPhotoPath();
        String newPicturePath = run.getPhotoPath();
        // Update run in local storage.
        PursuitDatabase database = new PursuitDatabase();
        database.updateRun(run);
        database.close();

        // If the picture path has changed, we must delete the old picture.
        if (!TextUtils.isEmpty(originalPicurePath) && !originalPicurePath.equals(run.getPhotoPath())) {
            ImageUtils.deleteLocalFile(originalPicurePath);
        }
        // Update the cached version of the edited run.
        originalRun = new Run(run);

        // If the run is known to the backend, save it there and upload any new picture.
        if (run.getRunId() != null && SyncFragment.isLoggedIn()) {
            // Shown only on the backend path; the local save alone shows no spinner.
            LoadingSpinner.showLoadingSpinner(getView());
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            // The JSON body comes from the run's backend model, not from the Run itself.
            String runJson = gson.toJson(run.toBackendModel());
            pendingSaves ++; // RUN UPDATE.
            // The request targets the run's backend id, not its local row id.
            BackendApi.sendRawRequest(Request.Method.PUT,
                    BackendApi.buildUrl("/api/runs/%1$s", run.getRunId()), runJson, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) {
                    onSaveSucceeded();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // An error is passed on as a failure only when a response exists with status
                    // 401; any other status, or no response, counts as success.
                    finishSave(error.networkResponse == null || error.networkResponse.statusCode != 401);
                }
            });

            // Uploads only a non-empty picture path that differs from the one saved before this
            // call.
            if (!TextUtils.isEmpty(newPicturePath) && !newPicturePath.equals(originalPicurePath)) {
                pendingSaves++;  // PICTURE UPLOAD.
                BackendApi.uploadPicture(run.getRunId(), newPicturePath, new PictureUploader.UploadCallback() {
                    @Override
                    public void onUploadSuccess(com.squareup.okhttp.Response response, String pictureUrl) {
                        // Backend has returned a new picture Id, update the run now.
                        run.setPictureId(pictureUrl);
                        // The database is opened again inside the callback to store the returned
                        // picture id locally.
                        PursuitDatabase database = new PursuitDatabase();
                        database.updateRun(run);
                        database.close();

                        onSaveSucceeded();
                    }

                    @Override
                    public void onUploadFailure(Exception ex, com.squareup.okhttp.Response response) {
                        // Same rule as the PUT: failure only when a response is present and its
                        // code() value is 401.
                        finishSave(response == null || response.code() != 401);
                    }
                });
            }
        }

        // Finishes the local save. Because it is posted like the rest, navigation still waits for
        // any backend calls counted above.
        onSaveSucceeded();
    }

    /**
     * The selected sport gets its _rouge drawable and the other sports their _gris one, so at most
     * one icon is highlighted.
     */
    private void updateSportIcons(Run run) {
        // Update icons to reflect sport choice.
        Run.SportType sportType = run.getSportTypeValue();
        otherSport.setImageResource(sportType == Run.SportType.OTHER ? R.drawable.icon_sport_autres_rouge : R.drawable.icon_sport_autres_gris);
        skiAlpinSport.setImageResource(sportType == Run.SportType.SKI ? R.drawable.icon_sport_ski_alpin_rouge : R.drawable.icon_sport_ski_alpin_gris);
        snowboardSport.setImageResource(sportType == Run.SportType.SNOWBOARD ? R.drawable.icon_sport_snowboard_rouge : R.drawable.icon_sport_snowboard_gris);
        skiRandoSport.setImageResource(sportType == Run.SportType.SKI_TOURING ? R.drawable.icon_sport_ski_rando_rouge : R.drawable.icon_sport_ski_rando_gris);
        skiFondSport.setImageResource(sportType == Run.SportType.CROSS_COUNTRY_SKIING ? R.drawable.icon_sport_ski_fond_rouge : R.drawable.icon_sport_ski_fond_gris);
        bikeSport.setImageResource(sportType == Run.SportType.BICYCLE ? R.drawable.icon_sport_bike_rouge : R.drawable.icon_sport_bike_gris);
    }

    private void updateSnowConditionColors(Run run) {
        Run.SnowCondition snowCondition = run.getSnowCondition();
        // The selected snow condition is drawn in the brand red and the others in black.
        int red = ContextCompat.getColor(getContext(), R.color.jalvonex_red);
        unknownSnowCondition.setTextColor(snowCondition == Run.SnowCondition.UNKNOWN ? red : Color.BLACK);
        powderSnowCondition.setTextColor(snowCondition == Run.SnowCondition.POWDER ? red : Color.BLACK);
        packedSnowCondition.setTextColor(snowCondition == Run.SnowCondition.PACKED ? red : Color.BLACK);
        icySnowCondition.setTextColor(snowCondition == Run.SnowCondition.ICY ? red : Color.BLACK);
    }

    private void updateWeatherIcons(Run run) {
        // The selected weather uses its _rouge drawable; the others use the plain icon.
        Run.WeatherCondition weatherCondition = run.getWeatherConditionValue();
        unknownWeather.setImageResource(weatherCondition == Run.WeatherCondition.UNKNOWN ? R.drawable.icon_meteo_unknown_rouge : R.drawable.icon_meteo_unknown);
        beautifulWeather.setImageResource(weatherCondition == Run.WeatherCondition.BEAUTIFUL ? R.drawable.icon_meteo_sunnyday_rouge : R.drawable.icon_meteo_sunnyday);
        averageWeather.setImageResource(weatherCondition == Run.WeatherCondition.AVERAGE ? R.drawable.icon_meteo_cloudyday_rouge : R.drawable.icon_meteo_cloudyday);
        badWeather.setImageResource(weatherCondition == Run.WeatherCondition.BAD ? R.drawable.icon_meteo_snowyday_rouge : R.drawable.icon_meteo_snowyday);
    }
}
