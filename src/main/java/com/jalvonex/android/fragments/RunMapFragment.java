/*
 * Displays one recorded run on a Google map: its route is split into active and paused segments,
 * with a marker at the start and one at the top speed, and a seek bar moves the start marker along
 * the recorded points. onCreateView binds the views and calls loadRun, which reads the run and its
 * points from the local database and builds the share text. It then waits for both the layout pass
 * and the asynchronous map. drawRunRoute runs only when both are ready, and it is also where the
 * seek bar gets enabled. The fragment forwards its lifecycle calls to the MapView, and tapping the
 * stats view opens RunStatsFragment for the same run.
 */
package com.jalvonex.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.model.TrackPoint;
import com.jalvonex.android.ui.ActionBarHelper;
import com.jalvonex.android.ui.LocationUtils;
import com.jalvonex.android.ui.Units;
import com.jalvonex.android.ui.ViewUtils;

import java.util.ArrayList;

public class RunMapFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    MainMenuActivity.BackPressHandler {

  private MapView mapView;
  private GoogleMap googleMap;
  private Marker speedMarker;
  private SeekBar exploreSeekBar;
  private View statsView;

  /**
   * Loaded in loadRun; it stays null when no valid run is found, which onSaveInstanceState checks.
   */
  private Run run;

  /**
   * Set by the global layout listener; drawRunRoute proceeds only when this is true and googleMap
   * is non-null.
   */
  private boolean mapReady;

  private String units;

  /**
   * Share text and link built by updateSharingContent; sharingUrl stays null when run.getRunId is
   * null.
   */
  private String sharingInformation;
  private String sharingUrl;

  /**
   * Points of the run in recorded order; loadRun only continues with a non-empty list, so
   * drawRunRoute and the seek bar can index into it.
   */
  private ArrayList<TrackPoint> points;

  /**
   * Shows a toast and returns to the history screen; it does nothing if the fragment is no longer
   * attached to an activity.
   */
  private void showInvalidRun() {
    if (getActivity() != null) {
      Toast.makeText(getContext(), R.string.invalid_run, Toast.LENGTH_LONG)
          .show();
      ((MainMenuActivity) getActivity()).showHistory();
    }
  }

  private void loadRun(final View view, Bundle savedInstanceState) {

    int runId = 0;
    Bundle args = getArguments();
    // Arguments take priority over saved state; the saved value is the one written by
    // onSaveInstanceState, so the run is found again on recreation when arguments lack it.
    if (args != null && args.containsKey("runId")) {
      runId = args.getInt("runId");
    } else if (savedInstanceState != null && savedInstanceState.containsKey("runId")) {
      runId = savedInstanceState.getInt("runId");
    } else {
      showInvalidRun();
      return;
    }

    PursuitDatabase localDb = new PursuitDatabase();
    run = localDb.getRun(runId);
    if (run == null) {
      localDb.close();
      showInvalidRun();
      return;
    }

    points = localDb.getRunLocations(run.getRowId());
    // A run without any stored points cannot be drawn, so it is deleted from the database before
    // the user is sent back.
    if (points == null || points.size() == 0) {
      localDb.deleteRun(run);
      localDb.close();
      showInvalidRun();
      return;
    }

    // Runs with statisticsComputed 0 get their stats recomputed from the points and saved before they
    // are displayed.
    if (run.getStatisticsComputed() == 0) {
      run.updateLocations(getContext(), points);
      localDb.updateRun(run);
    }

    // Every exit after the database is opened closes it first; this is the normal path.
    localDb.close();

    units = Units.getUnitsPreference();

    updateSharingContent();

    statsView.setOnClickListener(this);

    // Without Play Services the map is hidden, and the method returns before the map callbacks are
    // added and before the action bar title and padding are set.
    if (!LocationUtils.isPlayServicesAvailable()) {
      mapView.setVisibility(View.GONE);
      LocationUtils.createPlayServicesError(false).show();

      return;
    }

    // Make sure the MapView has been laid out before displaying the map
    mapReady = false;
    // A camera update built from bounds needs a laid-out map view, so drawing waits for the first
    // layout; the listener removes itself so it fires once.
    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

      @Override
      public void onGlobalLayout() {
        ViewUtils.removeLayoutListener(view, this);

        mapReady = true;

        drawRunRoute();
      }
    });

    // The map arrives asynchronously; whichever of this callback and the layout callback comes
    // second is the one whose drawRunRoute call gets past the guard.
    mapView.getMapAsync(new OnMapReadyCallback() {

      @Override
      public void onMapReady(GoogleMap map) {
        googleMap = map;
        drawRunRoute();
      }
    });

    ActionBarHelper.setActionBarTitle(getActivity(), getResources()
        .getString(R.string.history_tab_text));

    ActionBarHelper.setActionBarPadding(getActivity());
  }

  @Override
  public boolean handleBackPressed() {
    Bundle bundle = new Bundle(1);
    ((MainMenuActivity) getActivity()).showFragment(RunsListFragment.class, bundle);

    return true;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.global_stats_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.run_map, container, false);

    mapView = (MapView) rootView.findViewById(R.id.map_view);
    // The MapView must receive the fragment's lifecycle calls, starting with onCreate here; the
    // overrides below forward the rest.
    mapView.onCreate(savedInstanceState);
    exploreSeekBar = (SeekBar) rootView.findViewById(R.id.explore_seek_bar);
    statsView = rootView.findViewById(R.id.stats);

    // Needed for onCreateOptionsMenu to be called and add the share item.
    setHasOptionsMenu(true);

    loadRun(rootView, savedInstanceState);

    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mapView.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    mapView.onLowMemory();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {

      case R.id.menu_share:
        // sharingInformation is only filled once loadRun reaches updateSharingContent.
        if (!sharingInformation.isEmpty()) {
          ShareDialogFragment shareFragment = new ShareDialogFragment();
          shareFragment.setShareContent(getResources()
              .getString(R.string.share_new_run_title), sharingInformation, sharingUrl);
          shareFragment.show(getFragmentManager(), ShareDialogFragment.class.getSimpleName());
        }
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    mapView.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    mapView.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
    mapView.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    mapView.onStop();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (run != null) {
      // Stores the local row id, which loadRun reads back when the fragment is recreated without
      // arguments.
      outState.putInt("runId", run.getRowId());
    }

    if (mapView != null) {
      mapView.onSaveInstanceState(outState);
    }
    super.onSaveInstanceState(outState);
  }

  private void updateSharingContent() {
    // Duration is in milliseconds and is split into clock parts: 3,725,000 ms gives 3725 s, which
    // is 5 seconds, 62 minutes mod 60 = 2, and 1 hour, so the text reads 1 H 2 MIN 5 SEC. Hours
    // wrap at 24.
    int seconds = (int) (run.getDuration() / 1000) % 60;
    int minutes = (int) ((run.getDuration() / 1000) / 60) % 60;
    int hours = (int) (((run.getDuration() / 1000) / 60) / 60) % 24;

    String hoursString = "";
    // The hours part is left out entirely for runs under an hour.
    if (hours > 0) {
      hoursString = hours + " H ";
    }

    String time = hoursString + minutes + " MIN";
    String timeSeconds = seconds + " SEC";

    Log.d("updateSharingContent", "RunID: " + run.getRunId());

    // Both branches build the same text and differ only in unit labels; the numbers themselves are
    // formatted by Units with the chosen preference.
    if (Units.isMetric(units)) {
      sharingInformation =
          "New Run!\nLocation: " + run.getLocationName() + "\nMax speed: "
              + Units.formatSpeed(run.getMaxSpeed(), units)
              + " km/h\nDistance: " + Units.formatDistance(run.getDistance(), units)
              + " km\nTime: " + time + " " + timeSeconds
              + "\n ";
    } else {
      sharingInformation =
          "New Run!\nLocation: " + run.getLocationName() + "\nMax speed: "
              + Units.formatSpeed(run.getMaxSpeed(), units)
              + " MPH\nDistance: " + Units.formatDistance(run.getDistance(), units)
              + " Miles\nTime: " + time + " " + timeSeconds
              + "\n";
    }

    sharingUrl = null;
    // Only a run with a getRunId value gets a link; it is formatted from two string resources and
    // appended to the share text.
    if (run.getRunId() != null) {
      sharingUrl = String.format(getString(R.string.run_detail_page_url),
          getString(R.string.skipursuit_website_url), run.getRunId());
      sharingInformation += sharingUrl;
    }
  }

  private void drawRunRoute() {
    // Both the layout and the map are ready
    if (!mapReady || googleMap == null) {
      return;
    }

    PolylineOptions redLine = new PolylineOptions();

    PolylineOptions greyLine = new PolylineOptions();

    double latMin;
    double latMax;
    double lngMin;
    double lngMax;
    float maxSpeed = 0;
    double maxSpeedLat = 0;
    double maxSpeedLng = 0;

    // The bounds start at the first point, so every later point can only widen them.
    TrackPoint startPoint = points.get(0);
    double startPointLat = startPoint.getLatitude();
    double startPointLng = startPoint.getLongitude();
    latMin = startPointLat;
    latMax = startPointLat;
    lngMin = startPointLng;
    lngMax = startPointLng;

    for (TrackPoint point : points) {
      float speed = point.getSpeed();

      double lat = point.getLatitude();
      double lng = point.getLongitude();

      // Consecutive points with the same paused state form one polyline. When the state changes,
      // the open line of the other kind is added to the map and restarted, so red and grey
      // segments alternate along the track.
      if (point.isPaused()) {
        greyLine.add(new LatLng(lat, lng));

        if (redLine.getPoints().size() > 0) {
          redLine.color(ContextCompat.getColor(getContext(), R.color.jalvonex_red));
          googleMap.addPolyline(redLine);
          redLine = new PolylineOptions();
        }
      } else {
        redLine.add(new LatLng(lat, lng));

        if (greyLine.getPoints().size() > 0) {
          greyLine.color(ContextCompat.getColor(getContext(), R.color.jalvonex_grey));
          googleMap.addPolyline(greyLine);
          greyLine = new PolylineOptions();
        }
      }

      // find top speed waypoint so we can show it
      if (speed > maxSpeed) {
        maxSpeed = speed;
        maxSpeedLat = lat;
        maxSpeedLng = lng;
      }

      if (lat < latMin) {
        latMin = lat;
      }
      if (lng < lngMin) {
        lngMin = lng;
      }
      if (lat > latMax) {
        latMax = lat;
      }
      if (lng > lngMax) {
        lngMax = lng;
      }
    }

    // The loop only flushes a line when the state changes, so whichever lines are still open
    // afterwards are drawn here.
    if (greyLine.getPoints().size() > 0) {
      greyLine.color(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
      googleMap.addPolyline(greyLine);
    }
    if (redLine.getPoints().size() > 0) {
      redLine.color(ContextCompat.getColor(getContext(), R.color.jalvonex_red));
      googleMap.addPolyline(redLine);
    }

    // draw pointers for starting location
    MarkerOptions startSpeedMarker = new MarkerOptions();
    startSpeedMarker.position(new LatLng(startPointLat, startPointLng));
    startSpeedMarker
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_currentspeed));
    // Kept so the seek bar can later move this marker along the route.
    speedMarker = googleMap.addMarker(startSpeedMarker);

    // draw top speed
    MarkerOptions topSpeedMarker = new MarkerOptions();

    topSpeedMarker.position(new LatLng(maxSpeedLat, maxSpeedLng));

    topSpeedMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_maxspeed));

    topSpeedMarker.title(getActivity().getString(R.string.max_speed));
    topSpeedMarker.snippet(Units.formatSpeedWithUnit(maxSpeed, units));

    googleMap.addMarker(topSpeedMarker).showInfoWindow();

    // Converts 24 density-independent pixels to pixels and rounds: at density 2.0, 24 * 2 + 0.5 =
    // 48.5, which becomes 48.
    final int margin = (int) (24 * getResources().getDisplayMetrics().density + 0.5);
    LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
    // Two corners are enough, because the minimum and maximum latitude and longitude span every
    // point of the route.
    latLngBounds.include(new LatLng(latMin, lngMin));
    latLngBounds.include(new LatLng(latMax, lngMax));

    Log.d("processRun", "bound lat min: " + latMin + ", lat max: " + latMax
        + ", lng min: " + lngMin + ", lng max: " + lngMax);

    CameraUpdate cu =
        CameraUpdateFactory.newLatLngBounds(latLngBounds.build(), margin);
    googleMap.moveCamera(cu);

    // The seek bar listener is only attached here, so onProgressChanged cannot run before
    // speedMarker exists.
    exploreSeekBar.setOnSeekBarChangeListener(this);
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Map the seek bar percentage onto the recorded points
    int index = (points.size() - 1) * progress / 100;
    TrackPoint point = points.get(index);

    speedMarker.setPosition(new LatLng(point.getLatitude(), point.getLongitude()));
    speedMarker.setTitle(getActivity().getString(R.string.speed));
    speedMarker.setSnippet(Units.formatSpeedWithUnit(point.getSpeed(), units));
    speedMarker.showInfoWindow();

  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onClick(View v) {
    MainMenuActivity activity = (MainMenuActivity) getActivity();

    Bundle bundle = new Bundle();
    // Hands the run and its share data to RunStatsFragment, which reads runId, sharedInformation
    // and sharedUrl from its arguments; empty share values are left out.
    bundle.putInt("runId", run.getRowId());
    if (!sharingInformation.isEmpty()) {
      bundle.putString("sharedInformation", sharingInformation);
    }

    if (sharingUrl != null && !sharingUrl.isEmpty()) {
      bundle.putString("sharedUrl", sharingUrl);
    }

    activity.performNavigation(MainMenuActivity.Section.HISTORY,
        RunStatsFragment.class, bundle, R.anim.slide_in_up, R.anim.fade_out);
  }

}
