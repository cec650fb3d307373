/*
 * Shows the numeric statistics of one stored run, with a toggle between two sets of figures, plus
 * weather, snow, location, sport icon and photo. onCreateView binds every view and then calls
 * loadRun. loadRun reads the run, recomputes its statistics when the flag is 0, resolves and
 * stores a missing location name, and fills the screen through updateStats. Share text and link
 * come only from the fragment arguments. The back press and a tap on the map area both pop back
 * with a slide-down animation, and the edit button opens HistoryDetailFragment.
 */
package com.jalvonex.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.model.TrackPoint;
import com.jalvonex.android.ui.ActionBarHelper;
import com.jalvonex.android.ui.LocationUtils;
import com.jalvonex.android.ui.Units;

import java.util.ArrayList;

public class RunStatsFragment extends Fragment implements MainMenuActivity.BackPressHandler {

  private Run run;

  private View mapView;
  private ImageView editButton;

  private TextView nameText;

  private TextView commentText;

  private TextView maxSpeedText;
  private TextView speedIndicator;
  private TextView avgSpeedText;
  private TextView avgSpeedIndicator;
  private TextView durationText;
  private TextView durationSecondsText;
  private TextView distanceText;
  private TextView distanceIndicator;
  private TextView descentText;
  private TextView descentIndicator;
  private TextView ascentText;
  private TextView ascentIndicator;

  private TextView locationText;
  private TextView weatherText;
  private TextView snowText;

  private ImageView weatherImage;

  private ImageView runTypeIcon;
  private ImageView runPicture;

  private ToggleButton ascentEnabledToggle;
  private TextView ascentEnabledText;

  /**
   * Share data taken from the arguments; when the caller passed none they stay null and the share
   * item does nothing.
   */
  private String sharedInformation;
  private String sharedUrl;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.run_stats, container, false);

    mapView = rootView.findViewById(R.id.map);
    editButton = (ImageView) rootView.findViewById(R.id.edit);

    nameText = (TextView) rootView.findViewById(R.id.name);

    commentText = (TextView) rootView.findViewById(R.id.comment);

    maxSpeedText = (TextView) rootView.findViewById(R.id.max_speed);
    speedIndicator = (TextView) rootView.findViewById(R.id.speed_indicator);
    avgSpeedText = (TextView) rootView.findViewById(R.id.avg_speed);
    avgSpeedIndicator = (TextView) rootView.findViewById(R.id.avgspeed_indicator);
    durationText = (TextView) rootView.findViewById(R.id.duration);
    durationSecondsText = (TextView) rootView.findViewById(R.id.duration_seconds);
    distanceText = (TextView) rootView.findViewById(R.id.distance);
    distanceIndicator = (TextView) rootView.findViewById(R.id.distance_indicator);
    descentText = (TextView) rootView.findViewById(R.id.descent);
    descentIndicator = (TextView) rootView.findViewById(R.id.descent_indicator);
    ascentText = (TextView) rootView.findViewById(R.id.ascent);
    ascentIndicator = (TextView) rootView.findViewById(R.id.ascent_indicator);

    locationText = (TextView) rootView.findViewById(R.id.location);
    weatherText = (TextView) rootView.findViewById(R.id.weather);
    snowText = (TextView) rootView.findViewById(R.id.snow);

    weatherImage = (ImageView) rootView.findViewById(R.id.weather_image);

    runTypeIcon = (ImageView) rootView.findViewById(R.id.run_type_icon);
    runPicture = (ImageView) rootView.findViewById(R.id.run_picture);

    ascentEnabledToggle = (ToggleButton) rootView.findViewById(R.id.ascent_enabled_toggle);
    ascentEnabledText = (TextView) rootView.findViewById(R.id.ascent_enabled_textview);


    // loadRun writes into the views bound above, so it has to run after them.
    loadRun(savedInstanceState);

    setHasOptionsMenu(true);

    return rootView;
  }


  /**
   * Shows a toast and returns to history; it is skipped when the fragment is detached.
   */
  private void showInvalidRun() {
    if (getActivity() != null) {
      Toast.makeText(getContext(), R.string.invalid_run, Toast.LENGTH_LONG)
          .show();
      ((MainMenuActivity) getActivity()).showHistory();
    }
  }

  private void loadRun(Bundle savedInstanceState) {

    int runId = 0;
    Bundle args = getArguments();
    // Arguments win over saved state for the run id, while the share fields are read from
    // arguments only and are never restored from saved state.
    if (args != null && args.containsKey("runId")) {
      runId = args.getInt("runId");
    } else if (savedInstanceState != null && savedInstanceState.containsKey("runId")) {
      runId = savedInstanceState.getInt("runId");
    } else {
      showInvalidRun();
      return;
    }
    if (args != null && args.containsKey("sharedInformation")) {
      sharedInformation = args.getString("sharedInformation");
    }
    if (args != null && args.containsKey("sharedUrl")) {
      sharedUrl = args.getString("sharedUrl");
    }

    PursuitDatabase localDb = new PursuitDatabase();
    run = localDb.getRun(runId);
    if (run == null) {
      localDb.close();
      showInvalidRun();
      return;
    }

    // A run with statisticsComputed 0 and no points is deleted; other states skip this check entirely.
    if (run.getStatisticsComputed() == 0) {
      ArrayList<TrackPoint> points = localDb.getRunLocations(run.getRowId());
      if (points == null || points.size() == 0) {
        localDb.deleteRun(run);
        localDb.close();
        showInvalidRun();
        return;
      }
      // Recomputes the run's statistics from its points and writes the run back.
      run.updateLocations(getContext(), points);
      localDb.updateRun(run);
    }

    // check if it has a location name
    // if not, request to resolve it and save it for later
    updateLocation(getActivity(), localDb, run);

    // Closed only after updateLocation, which needs the open database to read points and save a
    // resolved name.
    localDb.close();

    // The checked state is passed straight to updateStats as disableAscent, and the label is
    // switched to match.
    ascentEnabledToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          ascentEnabledText.setText(R.string.ascent_enabled);
        } else {
          ascentEnabledText.setText(R.string.ascent_disabled);
        }
        updateStats(isChecked);
      }
    });

    // setChecked only notifies the listener when the state changes, and the toggle may already be
    // unchecked, so updateStats(false) is called explicitly to fill the screen the first time.
    ascentEnabledToggle.setChecked(false);
    updateStats(false);

    ActionBarHelper.setActionBarTitle(getActivity(), getResources()
        .getString(R.string.history_tab_text));

    ActionBarHelper.setActionBarPadding(getActivity());
  }

  @Override
  public boolean handleBackPressed() {
    ((MainMenuActivity) getActivity()).popBackStackWithAnimation(R.anim.fade_in, R.anim.slide_out_down);
    return true;
  }

  private void updateStats(boolean disableAscent) {
    // Units are read from the preference on every call, so each toggle redraw uses the current
    // setting.
    String units = Units.getUnitsPreference();

    String runComment = run.getComment();
    // Name and comment are only set when non-empty; otherwise the views keep their existing text.
    if (!android.text.TextUtils.isEmpty(runComment)) {
      commentText.setText(runComment);
    }

    String runName = run.getName();
    if (!android.text.TextUtils.isEmpty(runName)) {
      nameText.setText(runName);
    }

    // Both branches fill the same views: checked uses the WithoutAscent getters, unchecked uses
    // the plain ones.
    if (disableAscent) {
      maxSpeedText.setText(Units.formatSpeed(run.getMaxSpeedWithoutAscent(), units));
      avgSpeedText.setText(Units.formatSpeed(run.getAvgSpeedWithoutAscent(), units));

      // Duration is in milliseconds and is shown as total minutes plus seconds with no hour part:
      // 3,725,000 ms gives 3725 s, shown as 62 min and 5 sec.
      int seconds = (int) (run.getDurationWithoutAscent() / 1000.0);

      durationText.setText(Integer.toString(seconds / 60) + " min");

      durationSecondsText.setText(Integer.toString(seconds % 60) + " sec");

      distanceText.setText(Units.formatDistance(run.getDistanceWithoutAscent(), units));

      descentText.setText(Units.formatAltitude(run.getDescentWithoutAscent(), units));
      ascentText.setText(Units.formatAltitude(run.getAscentWithoutAscent(), units));
    } else {
      maxSpeedText.setText(Units.formatSpeed(run.getMaxSpeed(), units));
      avgSpeedText.setText(Units.formatSpeed(run.getAvgSpeed(), units));

      int seconds = (int) (run.getDuration() / 1000.0);

      durationText.setText(Integer.toString(seconds / 60) + " min");

      durationSecondsText.setText(Integer.toString(seconds % 60) + " sec");

      distanceText.setText(Units.formatDistance(run.getDistance(), units));

      descentText.setText(Units.formatAltitude(run.getDescent(), units));
      ascentText.setText(Units.formatAltitude(run.getAscent(), units));
    }

    weatherText.setText(run.getWeatherLabel());
    snowText.setText(run.describeSnowCondition());

    weatherImage.setImageDrawable(run.getWeatherIcon(getActivity()));

    runTypeIcon.setImageDrawable(run.getSportIconActive(getActivity()));

    // Unit labels follow the same preference that Units used to format the numbers above.
    if (Units.isMetric(units)) {
      speedIndicator.setText("km/h");
      avgSpeedIndicator.setText("km/h");
      distanceIndicator.setText("km");
      descentIndicator.setText("m");
      ascentIndicator.setText("m");
    } else {
      speedIndicator.setText("mph");
      avgSpeedIndicator.setText("mph");
      distanceIndicator.setText("mi");
      descentIndicator.setText("ft");
      ascentIndicator.setText("ft");
    }

    // Tapping the map area runs the same code as the back button.
    mapView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        handleBackPressed();
      }
    });

    // Opens HistoryDetailFragment in the history section, passing the run's local row id.
    editButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        MainMenuActivity activity = (MainMenuActivity) getActivity();

        Bundle bundle = new Bundle(1);
        bundle.putInt("runId", run.getRowId());
        activity
            .showSection(MainMenuActivity.Section.HISTORY,
                HistoryDetailFragment.class, bundle);
      }
    });


    // The screen density is passed as the scale for loading the photo; without a photo path the
    // picture view is left as laid out.
    if (!TextUtils.isEmpty(run.getPhotoPath()) && run.getPhotoPath() != null) {
      float scale = getResources().getDisplayMetrics().density;

      runPicture.setImageBitmap(run.loadScaledBitmap(scale));
    }
  }

  private void updateLocation(final FragmentActivity activity,
                              final PursuitDatabase localDb, Run run) {
    // Reads the points again because loadRun only loads them when statistics need recomputing.
    ArrayList<TrackPoint> points = localDb.getRunLocations(run
        .getRowId());

    String savedLocationName = run.getLocationName();
    // A stored name is shown as is. Otherwise the first point's coordinates are turned into a name
    // by LocationUtils.getAddress, saved with a new modification time, and shown. With no name and
    // no points, the location text is left unchanged.
    if (!TextUtils.isEmpty(savedLocationName)) {
      locationText.setText(savedLocationName);
    } else if (points.size() > 0) {
      double latitude = points.get(0).getLatitude();
      double longitude = points.get(0).getLongitude();

      run.setLocationName(LocationUtils.getAddress(activity,
          latitude, longitude));

      run.setLastModification(System.currentTimeMillis());
      localDb.updateRun(run);
      locationText.setText(run.getLocationName());
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {

      case R.id.menu_share:
        // Without share data from the arguments, the share item is consumed but shows nothing.
        if (sharedInformation != null && !sharedInformation.isEmpty()) {
          ShareDialogFragment shareFragment = new ShareDialogFragment();
          shareFragment.setShareContent(getResources().getString(R.string.share_new_run_title), sharedInformation, sharedUrl);
          shareFragment.show(getFragmentManager(), ShareDialogFragment.class.getSimpleName());
        }

        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.global_stats_menu, menu);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (run != null) {
      // Only the run id is saved; loadRun reads it back when arguments lack it.
      outState.putInt("runId", run.getRowId());
    }

    super.onSaveInstanceState(outState);
  }
}
