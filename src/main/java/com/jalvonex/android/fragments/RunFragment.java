/*
 * Drives the new-run screen through its states: searching for GPS, ready, countdown, recording and
 * run end. It binds to RunTrackingService in onStart and unbinds in onStop, and gets location
 * fixes by local broadcast only between onResume and onPause. Before recording it counts accurate
 * fixes, showing Start after more than ten in a row. Start begins the run in the service, plays a
 * transition, then counts down with beeps until the progress bar's onCountdownFinished switches to
 * the recording view. While recording, each broadcast updates duration, speed, distance and place
 * and may autostop the run. Stop plays the transition and stops the run, and a later "saving" code
 * in a broadcast reports an empty or saved run.
 */
package com.jalvonex.android.fragments;

import android.Manifest;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.runTracking.RunTrackingPrefs;
import com.jalvonex.android.runTracking.RunTrackingService;
import com.jalvonex.android.ui.ActionBarHelper;
import com.jalvonex.android.ui.DialogHelper;
import com.jalvonex.android.views.ActionButtonView;
import com.jalvonex.android.views.CircularProgressBar;
import com.jalvonex.android.views.RunRealtimeDetails;
import com.jalvonex.android.views.SignalSpinnerView;
import com.jalvonex.android.views.TransitionView;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RunFragment extends Fragment implements OnSharedPreferenceChangeListener, ActivityCompat.OnRequestPermissionsResultCallback, ActionButtonView.OnStartPushListener,
        CircularProgressBar.ProgressCounterListener, TransitionView.TransitionListener {
    private static final String tag = MainMenuActivity.class.getSimpleName();

    private ImageView selectedSportImage;

    /**
     * Only results carrying this request code are handled in onRequestPermissionsResult; others
     * are ignored.
     */
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 34;

    // Sport currently chosen in the sport picker
    private Run.SportType selectedSport = Run.SportType.SKI;

    private final int maxRecentLocations = 256;


    private Geocoder geocoder;
    /**
     * Cleared when the countdown starts and set by showRecording, which also runs when reattaching
     * to a run already recording; the autostop check counts slow fixes only while it is true.
     */
    private boolean countdownFinished = false;
    /**
     * Set by Stop so the next EXPEND transition end shows the end view instead of starting a
     * countdown; that branch resets it.
     */
    private boolean runEnded = false;
    /**
     * Guards onAction so presses during a transition are dropped; onTransitionFinished clears it
     * for either transition type.
     */
    private boolean transitionBusy = false;
    /**
     * True once a locality has been found or while a lookup is running; reset at every start so
     * each run looks up its place again.
     */
    private boolean addressResolved = false;
    // Time of the first fix of the current spell under the autostop speed limit, 0 when none
    private long slowSince = 0;
    /**
     * Counts consecutive fixes with accuracy under 15 while not recording; reset in onStart and by
     * any less accurate fix.
     */
    private int accurateFixCount = 0;
    private RelativeLayout sportChoiceLayout;


    private Handler countdownHandler;

    /**
     * Non-null from onServiceConnected until onServiceDisconnected; unbindService in onStop does
     * not call onServiceDisconnected, so the reference outlives the binding.
     */
    private RunTrackingService trackingService = null;
    /**
     * Only this flag, not trackingService, tells onResume that the binding made in onStart is
     * still live.
     */
    private boolean serviceBound = false;
    private RunFragment.LocationReceiver locationReceiver;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            RunTrackingService.LocalBinder binder = (RunTrackingService.LocalBinder) service;
            trackingService = binder.getService();
            // Location updates start on every connect, which covers the case where onResume ran
            // before the bind completed.
            trackingService.startLocationUpdates();

            // Update the UI while navigating through fragments
            if(trackingService.recordingActive){
                showRecording();
            } else {
                // The service's recording flag here marks that this screen reached the ready
                // state; clearing it makes the receiver count accurate fixes again before Start
                // reappears.
                trackingService.recording = false;
                showGpsSearching();
            }
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            trackingService = null;
            serviceBound = false;
        }
    };


    private SignalSpinnerView gpsSpinner;
    private View runLayout;
    private ActionButtonView actionButton;
    private CircularProgressBar progressBar;
    private TransitionView transitionView;
    private View redClip;
    private RunRealtimeDetails realtimeDetails;

    private SoundPool soundPool;
    private HashSet<Integer> loadedSoundIds;
    private int startBeepId;
    private int stopBeepId;


    /**
     * The saving code at the end is read from every broadcast, even one without a location or
     * arriving before the service is bound.
     */
    private class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.location");
            // A fix that arrives before the bind started in onStart completes, or after the service
            // disconnects, is skipped: trackingService is null then.
            if(location != null && trackingService != null) {
                if(trackingService.recordingActive) {

                    // Get arguments from the location intent
                    float distance = intent.getFloatExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.distance", 0.0f);
                    float speed = intent.getFloatExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.speed", 0.0f);
                    // Duration is shown from every fix, even inaccurate ones; speed and distance
                    // wait for the accuracy check below.
                    long duration = intent.getLongExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.duration", 0);
                    realtimeDetails.setDuration(duration);

                    // Autostop: once the fixes after the countdown have stayed under the speed limit
                    // (km/h) for the delay (s), by their own times, the run ends as a press on Stop.
                    SharedPreferences prefs = getActivity().getSharedPreferences("JalvonexPreferences", Context.MODE_PRIVATE);
                    // getSpeed is m/s, so times 3.6 gives km/h. With speed_limit 1 and
                    // autostop_delay 10: a fix at 0.2 m/s (0.72 km/h) stores its time, a
                    // still-slow fix 10000 ms later stops the run, and any fix at 1 km/h or more
                    // clears the spell. These keys live in the JalvonexPreferences file.
                    if (!countdownFinished || !prefs.getBoolean("autostop", false) || location.getSpeed() * 3.6f >= prefs.getInt("speed_limit", 1)) {
                        slowSince = 0;
                    } else if (slowSince == 0) {
                        slowSince = location.getTime();
                    } else if (location.getTime() - slowSince >= prefs.getInt("autostop_delay", 10) * 1000L) {
                        // Takes the same path as a press on Stop, including the transitionBusy
                        // guard.
                        onAction(ActionButtonView.ActionState.STOP);
                    }

                    // Only update these raw data if the location is good enough
                    if(location.getAccuracy() < 15){
                        realtimeDetails.setSpeed(speed);
                        realtimeDetails.setDistance(distance);

                        // Resolve the place name until one has been found
                        if(!addressResolved) {
                            // The lookup runs synchronously in onReceive for at most one result; a
                            // miss or IOException leaves the flag false so the next accurate fix
                            // tries again.
                            addressResolved = true;
                            geocoder = new Geocoder(getActivity().getBaseContext(), Locale.getDefault());
                            try {
                                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                                if ((addresses != null) && !addresses.isEmpty() && addresses.get(0).getLocality() != null) {
                                    String city = addresses.get(0).getLocality();
                                    realtimeDetails.setPlace(city);
                                } else {
                                    // adress unkown, try again
                                    addressResolved = false;
                                }
                            } catch (IOException e) {
                                Log.e(tag, "error during adress conversion from longitude and latitude", e);
                                addressResolved = false;
                            }
                        }
                    }

                } else {
                    // If no recording is going on : search for a good GPS signal
                    if(location.getAccuracy() < 15) {
                        // Readiness needs more than 10, so the eleventh consecutive accurate fix
                        // shows Start; further accurate fixes only raise the count.
                        accurateFixCount++;
                        if (! trackingService.recording){
                            if(accurateFixCount > 10) {
                                trackingService.recording = true;
                                showReady();
                            }
                        }
                    }
                    else {
                        // A single inaccurate fix drops back to searching and restarts the count
                        // from zero, even if Start was showing.
                        trackingService.recording = false;
                        showGpsSearching();
                        accurateFixCount = 0;
                    }
                }
            }

            // When the user stops a run, and the run was too short to be saved
            int saving = intent.getIntExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.saving", 0);
            // Codes: 0, also the default when the extra is absent, does nothing; 1 means the run
            // was too short to save; 2 means it was saved under the runId extra.
            if(saving == 1){
                // show message to the user
                DialogHelper.showNotificationTextWithClick(context.getString(R.string.your_run_is_empty), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismissing the empty-run notice returns to searching, so the eleven-fix
                        // count must be met again before Start.
                        trackingService.recording = false;
                        showGpsSearching();
                    }
                });
            }
            else if(saving == 2){
                // Defaults to 0 when the broadcast carries no run id.
                final int runId = intent.getIntExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.runId", 0);
                // Runs 3000 ms later; by then the fragment may be detached, so the host activity
                // is fetched again and checked before use.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        android.support.v4.app.FragmentActivity hostActivity = getActivity();
                        if (hostActivity != null && hostActivity instanceof MainMenuActivity) {
                            final MainMenuActivity activity = (MainMenuActivity) hostActivity;

                            final Bundle bundle = new Bundle();
                            bundle.putInt("runId", runId);
                            activity.showHistoryDetail(bundle);

                            // If user not logged in, prompt him. Otherwise, do nothing !
                            if (BackendApi.isNetworkAvailable() && !BackendApi.isLoggedIn()) {
                                // Posted as a separate message so the login screen is requested
                                // only after the history detail has been.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.showFragment(LoginFragment.class, null);
                                    }
                                });

                            }
                        }
                    }
                }, 3000);
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationReceiver = new LocationReceiver();

        // Asks at creation only when RunTrackingPrefs says location updates are wanted; onStart
        // asks whenever permission is missing.
        if(RunTrackingPrefs.requestingLocationUpdates(getContext()) && !hasLocationPermission()) {
            requestLocationPermission();
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Listen to RunTracking preference changes
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Registered here and removed in onStop, so preference changes are only seen while the
        // fragment is started.
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        // Reset the counter of accurate locations

        accurateFixCount = 0;

        if(!hasLocationPermission()) {
            requestLocationPermission();
        }

        // Bind to the service
        Intent intent = new Intent(getActivity(), RunTrackingService.class);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later and
        // asynchronously, so trackingService may still be null in the first callbacks.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onResume(){
        super.onResume();

        // Broadcasts sent while paused are not delivered to this receiver.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                locationReceiver, new IntentFilter("com.jalvonex.android.runTracking.runtrackingforegroundservice.broadcast"));
        // Updates stopped in onPause start again when the fragment resumes still bound; after
        // onStart, onServiceConnected starts them.
        if(serviceBound) {
            trackingService.startLocationUpdates();
        }

    }

    @Override
    public void onPause(){
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationReceiver);
        if(trackingService != null) {
            // Updates stop only when no run is recording, so a recording keeps its fixes while
            // this screen is paused.
            if(!trackingService.recordingActive) {
                trackingService.stopLocationUpdates();
            }
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        // After this, serviceBound is false even though trackingService still holds the old
        // reference.
        getActivity().unbindService(serviceConnection);
        serviceBound = false;

        // Unregister listener for RunTracking preferences changes
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);

        super.onStop();
    }


    /**
     * True only for PERMISSION_GRANTED; any other state counts as missing.
     */
    private boolean hasLocationPermission() {
        int permissionState = ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both branches make the same request; the rationale check changes only the log message.
     */
    private void requestLocationPermission() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            Log.i(tag, "Displaying permission rationale to provide additional context.");

            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_ACCESS_FINE_LOCATION);

        } else {
            Log.i(tag, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(tag, "onRequestPermissionResult");
        // An empty grantResults array means the dialog was interrupted; then nothing else happens.
        if (requestCode == PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(tag, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted. Without the service yet, onServiceConnected starts the updates.
                if(trackingService != null) {
                    trackingService.startLocationUpdates();
                }
            } else {
                // Permission denied: open the app's settings screen.
                onRecordingPreference(false);

                // On denial the app's details screen in system settings opens, started as a new
                // task because of FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent();
                intent.setAction(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", "com.jalvonex.android", null);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        // Watch for changes to the location updates preference
        if (key.equals("requesting_locaction_updates")) {
            boolean enabled = sharedPref.getBoolean("requesting_locaction_updates", false);
            onRecordingPreference(enabled);
        }
    }

    private void onRecordingPreference(boolean locationEnabled) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().getActionBar();
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.new_run_activity, container, false);
        bindViews(rootView);
        return rootView;
    }


    /**
     * Every new view hierarchy ends in the searching state; onServiceConnected then switches it to
     * recording if the service is already running a run.
     */
    public void bindViews(View rootView) {
        gpsSpinner = (SignalSpinnerView) rootView.findViewById(R.id.spinner_view);
        runLayout = rootView.findViewById(R.id.run_activity_layout);
        sportChoiceLayout = (RelativeLayout) rootView.findViewById(R.id.sport_choice_layout);
        actionButton = (ActionButtonView) rootView.findViewById(R.id.action_button);

        progressBar = (CircularProgressBar) rootView.findViewById((R.id.myprogressBar));
        transitionView = (TransitionView) rootView.findViewById(R.id.transition);
        redClip = rootView.findViewById(R.id.red_clip);
        realtimeDetails = (RunRealtimeDetails) rootView.findViewById(R.id.realtime_details);
        selectedSportImage = (ImageView) rootView.findViewById(R.id.selected_sport_img_);

        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(),"fonts/Roboto-Bold.ttf");
        actionButton.setFont(myTypeface);

        actionButton.setOnStartPush(this);

        progressBar.setProgressCounterListener(this);
        transitionView.setTransitionListener(this);

        ToggleButton autoStopButton = (ToggleButton) rootView.findViewById(R.id.autostop_button);
        // The autostop toggle uses the named "JalvonexPreferences" file, not the default
        // preferences watched above.
        final SharedPreferences prefs = getContext().getSharedPreferences("JalvonexPreferences",Context.MODE_PRIVATE);
        // The toggle is set from the stored value before its change listener is attached, so this
        // restore neither writes the preference back nor logs an analytics event.
        autoStopButton.setChecked(prefs.getBoolean("autostop", false));

        sportChoiceLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_UP opens the picker; returning true consumes every event so the
                // layout receives the whole gesture.
                if(event.getAction() == MotionEvent.ACTION_DOWN){

                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    showSportPicker();
                }
                else if(event.getAction() == MotionEvent.ACTION_CANCEL){

                }
                return true;
            }
        });


        autoStopButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isOn)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("autostop", isOn);
                // apply writes asynchronously; the receiver reads "autostop" from the same file on
                // each fix, so a change takes effect from a following fix.
                editor.apply();

                Map<String, String> eventParams = new HashMap<String, String>();
                if (isOn) {
                    eventParams.put("autostop","On");
                } else {
                    eventParams.put("autostop","Off");
                }
                FlurryAgent.logEvent("Settings: Autostop", eventParams);
            }
        });

        // Update the action bar title
        ActionBarHelper.setActionBarTitle(getActivity(), getString(MainMenuActivity.Section.NEWRUN.getTitleRes()));
        // Runs on every view creation, which also resets the action bar title to the GPS-searching
        // text.
        showGpsSearching();

    }

    @Override
    public void onDestroy() {
        // Released here; initSounds builds a new pool lazily on the next beep if the fragment is
        // reused.
        if(soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        super.onDestroy();
    }

    private void initSounds(){
        // Builds the pool once per fragment and only while attached to a context.
        if(soundPool == null && getContext() != null) {
            // Before Lollipop the stream-type constructor is used; both paths allow two
            // simultaneous streams.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
            } else {
                soundPool = new SoundPool.Builder()
                        .setMaxStreams(2)
                        .setAudioAttributes(
                                new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .build()).build();
            }
            loadedSoundIds = new HashSet<>();
            // Loading is asynchronous; playBeep plays only ids already reported here, so a beep
            // requested before its sound loads is silently skipped.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    loadedSoundIds.add(sampleId);
                }
            });
            // beep3 plays for counts above zero and beep7 for zero, as chosen in playBeep.
            startBeepId = soundPool.load(getContext(), R.raw.beep3, 1);
            stopBeepId = soundPool.load(getContext(), R.raw.beep7, 1);
        }

    }

    private void showSportPicker() {
        // Open the sport picker dialog
        final SportSelectDialogFragment dialog = new SportSelectDialogFragment();
        // The dialog opens with the current selection preselected.
        dialog.setSportType(selectedSport);

        dialog.setListener(new SportSelectDialogFragment.SportSelectListener() {
            @Override
            public void onSportSelected(Run.SportType sportType) {
                // updateSportImage compares the new sport with the selectedSport field, so it must
                // run before that field is assigned below or it would always return early.
                updateSportImage(sportType);
                realtimeDetails.setSportIcon(sportType);
                progressBar.setSportIcon(sportType);
                // And store type in current RunTrackingService instances
                selectedSport = sportType;
                if(trackingService != null) {
                    trackingService.setSportType(sportType);
                }
            }
        });

        dialog.show(getFragmentManager(),SportSelectDialogFragment.class.getSimpleName());
    }

    private void updateSportImage(Run.SportType selectedSport) {

        // A null sport or the already selected one leaves the image as it is.
        if(this.selectedSport == selectedSport || selectedSport == null){
            // if sport has not changed do nothing
            return;
        }

        Drawable imageOn3 = null;
        Drawable imageOn1 = null;

        switch (selectedSport){
            case OTHER:
                imageOn3 = getResources().getDrawable( R.drawable.icon_sport_40x40_autres_rouge_3x);
                imageOn1 = getResources().getDrawable( R.drawable.icon_sport_40x40_autres_rouge);
                break;
            case SKI:
                imageOn3 = getResources().getDrawable( R.drawable.icon_sport_40_40_ski_alpin_rouge_3x);
                imageOn1 = getResources().getDrawable( R.drawable.icon_sport_40_40_ski_alpin_rouge);
                break;
            case BICYCLE:
                imageOn3 = getResources().getDrawable( R.drawable.icon_sport_40x40_bike_rouge_3x);
                imageOn1 = getResources().getDrawable( R.drawable.icon_sport_40x40_bike_rouge);
                break;
            case CROSS_COUNTRY_SKIING:
                imageOn3 = getResources().getDrawable( R.drawable.icon_sport_40x40_ski_fond_rouge_3x);
                imageOn1 = getResources().getDrawable( R.drawable.icon_sport_40x40_ski_fond_rouge);
                break;
            case SKI_TOURING:
                imageOn3 = getResources().getDrawable( R.drawable.icon_sport_40x40_ski_rando_rouge_3x);
                imageOn1 = getResources().getDrawable( R.drawable.icon_sport_40x40_ski_rando_rouge);
                break;
            case SNOWBOARD:
                imageOn3 = getResources().getDrawable( R.drawable.icon_sport_40x40_snowboard_rouge_3x);
                imageOn1 = getResources().getDrawable( R.drawable.icon_sport_40x40_snowboard_rouge);
                break;
        }
        // A sport without a case leaves imageOn3 null, and the image is left unchanged.
        if(imageOn3!=null) {
            selectedSportImage.setImageDrawable(imageOn3);
        }
    }

    /**
     * Each show method starts from this all-hidden state and turns on only its own views;
     * transitionView is not touched here.
     */
    private void hideAllViews(){
        actionButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        redClip.setVisibility(View.GONE);
        gpsSpinner.setVisibility(View.GONE);
        realtimeDetails.setVisibility(View.GONE);
        sportChoiceLayout.setVisibility(View.GONE);
    }

    private void showGpsSearching(){
        hideAllViews();
        gpsSpinner.showTabLogo();
        sportChoiceLayout.setVisibility(View.VISIBLE);
        if(getActivity() != null) {
            setActionBarTitle(getResources().getString(R.string.gps_signal));
        }
    }

    private void showRecording(){
        // Setting this lets the autostop check start counting slow fixes from the next broadcast.
        countdownFinished = true;
        hideAllViews();
        actionButton.showStopState();
        realtimeDetails.animateIn();
        if(getActivity() != null) {
            setActionBarTitle(getResources().getString(R.string.recording));
        }
    }

    private void showReady(){
        hideAllViews();
        actionButton.showStartState();
        sportChoiceLayout.setVisibility(View.VISIBLE);
        if(getActivity() != null) {
            setActionBarTitle(getResources().getString(R.string.ready));
        }
    }

    private void showCountdown(){
        hideAllViews();
        progressBar.setVisibility(View.VISIBLE);
        progressBar.startCountdown();
        if(getActivity() != null) {
            setActionBarTitle(getResources().getString(R.string.ready));
        }
    }

    private void showCountdownEnd(){
        hideAllViews();
        gpsSpinner.showRedLogo();
    }

    private void setActionBarTitle(String title){
        if(getActivity() != null) {
            ActionBar actionBar = getActivity().getActionBar();
            // Assumes the action bar has a custom view containing action_bar_title.
            TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
            titleTextView.setText(title);
        }
    }

    ///////////////////////// INTERFACES IMPLEMENTATIONS /////////////////////////

    @Override
    public void onAction(ActionButtonView.ActionState currentState) {
        // While a transition plays, presses and autostop calls are dropped, not queued.
        if(!transitionBusy) {
            transitionBusy = true;
            if (currentState == ActionButtonView.ActionState.START) {
                // Start recording the course before changing the view
                trackingService.startRun();
                transitionView.startTransition(TransitionView.TransitionType.EXPEND);
                // Per-run state is reset at each start so the new run resolves its place again and
                // starts with no slow spell.
                addressResolved = false;
                slowSince = 0;
            } else if (currentState == ActionButtonView.ActionState.STOP) {
                // Starts the end count down transition
                transitionView.startTransition(TransitionView.TransitionType.EXPEND);
                // Makes the EXPEND transition end take the run-end branch in onTransitionFinished
                // instead of starting a countdown.
                runEnded = true;
                // Stop the recording
                trackingService.stopRun();
            }
        }
    }

    @Override
    public void onCountdownFinished() {
        // Launch start transition
        showRecording();
        // The REDUCE transition end does nothing beyond clearing transitionBusy.
        transitionView.startTransition(TransitionView.TransitionType.REDUCE);
    }

    @Override
    public void onTransitionFinished(TransitionView.TransitionType transitionType) {
        transitionBusy = false;
        switch (transitionType){
            case EXPEND:
                if(!runEnded) {
                    // Change the view to red circle
                    showCountdown();
                    // Start countDown... (when finished : RunFragment.onCountdownFinished is called)
                    final int continueFrom = getActivity().getSharedPreferences("JalvonexPreferences", Context.MODE_PRIVATE).getInt("countdown", 5);
                    // With the default of 5, ticks show 5, 4, 3, 2, 1 and 0 one second apart;
                    // beep3 sounds at 5 to 1 and beep7 at 0.
                    startCountdown(continueFrom);
                    // Cleared after the first tick has been scheduled; it only matters for
                    // autostop, which checks it on each fix.
                    countdownFinished = false;
                }
                else {
                    runEnded = false;
                    showCountdownEnd();
                }
                break;
            case REDUCE:
                break;
        }

    }

    private void startCountdown(final int seconds) {
        // The post made at 0 calls this with -1, which does nothing and ends the chain.
        if (seconds >= 0) {
            progressBar.setCountDown(seconds);
            playBeep(seconds);
            // A new Handler is made on each tick; the field keeps only the latest one.
            countdownHandler = new Handler();
            countdownHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCountdown(seconds - 1);
                }
            }, 1000);
        }
    }

    private void playBeep(int seconds){
        if(soundPool == null) {
            initSounds();
        }
        // Any positive count picks the start beep and only zero picks the stop beep.
        int toBePlayed = seconds > 0 ? startBeepId : stopBeepId;

        if(loadedSoundIds.contains(toBePlayed) && soundPool!=null) {
            soundPool.play(toBePlayed, 1, 1, 0, 0, 1);
        }
    }


}
