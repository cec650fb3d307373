/*
 * Runs GPS tracking as a bound Android service that can outlive its screens. Fused location
 * updates reach the callback. onLocationChanged then adds to the distance, stores accurate fixes
 * for the active run in the database, and broadcasts location, speed, distance and elapsed time
 * through LocalBroadcastManager. Clients bind through LocalBinder and call startLocationUpdates,
 * then startRun and stopRun. When the last client unbinds while updates are requested, the service
 * moves to the foreground with an ongoing notification, and a new bind removes it. stopRun saves
 * the run or, if it has too few points, calls deleteRecordingRuns; it may upload the run and
 * reports the outcome in a saving broadcast.
 */
package com.jalvonex.android.runTracking;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.backend.models.RunBackendModel;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.model.TrackPoint;

import java.util.ArrayList;

import org.json.JSONObject;

public class RunTrackingService extends Service {

    private static final String logTag = RunTrackingService.class.getSimpleName();

    private static final int NOTIFICATION_ID = 12345678;
    private static final String CHANNEL_ID = "channel_01";

    /**
     * One binder is handed to every client; its getService returns this live service instance, so
     * clients call its public methods directly.
     */
    private final IBinder binder = new LocalBinder();

    private NotificationManager notificationManager;
    public boolean recording;

    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    /**
     * Set by onConfigurationChanged and cleared on each bind or rebind. While it is true, onUnbind
     * does not go to the foreground, so an unbind caused by a configuration change does not raise
     * the notification.
     */
    private boolean changingConfiguration = false;

    /**
     * Start point of each distance step. requestLastLocation seeds it, and every update replaces
     * it, including a null one.
     */
    private Location lastLocation;

    /**
     * Backed by the HandlerThread created in onCreate; onDestroy clears its queue and quits its
     * looper.
     */
    private Handler handler;

    private PursuitDatabase runDatabase;

    /**
     * Sport written to the run in stopRun; it stays SKI until setSportType is called.
     */
    private Run.SportType sportType = Run.SportType.SKI;

    /**
     * Metres covered in the current run, summed from Location.distanceTo. startRun resets it, and
     * so does any step where either fix is null.
     */
    private float distance = 0;

    /**
     * Created by startRun; its row id links stored fixes to it, so startRun must come before
     * recording starts and before stopRun.
     */
    private Run currentRun;

    /**
     * True from startRun until the end of stopRun; fixes are written to the database only while it
     * is set.
     */
    public boolean recordingActive;
    /**
     * Wall-clock milliseconds at startRun; the broadcast duration and the notification text are
     * measured from it.
     */
    private long startTime;

    /**
     * Builds the location client, callback and request, seeds lastLocation, starts the handler
     * thread, creates the notification channel where needed and opens the database. All of these
     * must exist before startLocationUpdates or startRun is called.
     */
    @Override
    public void onCreate() {
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the value returned by locationResult.getLastLocation() is forwarded, so each batch yields
                // a single onLocationChanged call.
                RunTrackingService.this.onLocationChanged(locationResult.getLastLocation());
            }
        };
        createLocationRequest();

        // The lookup is asynchronous, so lastLocation can still be null when the first update
        // arrives. That update then resets distance to 0 instead of adding to it.
        requestLastLocation();

        HandlerThread handlerThread = new HandlerThread(logTag);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this channel id must match the one
        // buildNotification sets on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setVibrationPattern(new long[]{0});
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        runDatabase = new PursuitDatabase();

    }

    /**
     * The service is started by startLocationUpdates, which keeps it alive when clients unbind,
     * and by an intent that carries the started_from_notification extra. Only that extra set to
     * true stops the updates and the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, "Service started");
        boolean startedFromNotification = intent.getBooleanExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.started_from_notification",
                false);

        if (startedFromNotification) {
            stopLocationUpdates();
            stopSelf();
        }

        // START_NOT_STICKY means the system does not recreate the service if the process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changingConfiguration = true;
    }

    /**
     * A client is attached again, so the foreground notification is removed and the configuration
     * flag is reset.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(logTag, "in onBind()");
        stopForeground(true);
        changingConfiguration = false;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(logTag, "in onRebind()");
        stopForeground(true);
        changingConfiguration = false;
        super.onRebind(intent);
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(logTag, "Last client unbound from service");

        // Example: the activity unbinds on leaving the screen while updates are requested, so the
        // service becomes foreground. On a rotation changingConfiguration is true, so it stays in
        // the background.
        if (!changingConfiguration && RunTrackingPrefs.requestingLocationUpdates(this)) {
            Log.i(logTag, "Starting foreground service");
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        return true;
    }

    /**
     * Quits the handler thread and closes the database. Location updates are removed only in
     * stopLocationUpdates.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
        runDatabase.close();
    }

    /**
     * Saves the requesting flag first so that onUnbind sees it. It then starts the service so that
     * it keeps running after clients unbind.
     */
    public void startLocationUpdates() {
        Log.i(logTag, "Requesting location updates");
        RunTrackingPrefs.setRequestingLocationUpdates(this, true);
        startService(new Intent(getApplicationContext(), RunTrackingService.class));
        try {
            // Updates arrive on the calling thread's looper, so this must be called from a thread
            // that has one, such as the main thread.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            // Without location permission the flag is cleared again, so onUnbind will not start
            // foreground tracking.
            RunTrackingPrefs.setRequestingLocationUpdates(this, false);
            Log.e(logTag, "Lost location permission. Could not request updates. " + unlikely);
        }
    }

    /**
     * Removes the callback, clears the flag and stops the service. stopSelf ends the service only
     * once no client is still bound.
     */
    public void stopLocationUpdates() {
        Log.i(logTag, "Removing location updates");
        try {
            locationClient.removeLocationUpdates(locationCallback);
            RunTrackingPrefs.setRequestingLocationUpdates(this, false);
            stopSelf();
        } catch (SecurityException unlikely) {
            // The removal failed and updates are still registered, so the flag is set back to
            // true.
            RunTrackingPrefs.setRequestingLocationUpdates(this, true);
            Log.e(logTag, "Lost location permission. Could not remove updates. " + unlikely);
        }
    }

    /**
     * Builds the ongoing notification that shows the time since startTime; tapping it opens
     * MainMenuActivity. It is built when the service enters the foreground and again after each
     * fix while it is foreground, so the shown duration refreshes with every update.
     */
    private Notification buildNotification() {
        Intent intent = new Intent(this, RunTrackingService.class);

        RunTrackingPrefs.locationText(lastLocation);

        intent.putExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.started_from_notification", true);

        PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainMenuActivity.class), 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.tracking_service_notification_text_recording_run))
                .setContentText(getResources().getString(R.string.duration_lower) + " : " + formatDuration((System.currentTimeMillis() - startTime)))
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.app_icon)
                .setTicker(getResources().getString(R.string.tracking_service_notification_text_recording_run) + " : " + formatDuration((System.currentTimeMillis() - startTime)))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(getApplicationContext(), MainMenuActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(CHANNEL_ID);

        }

        return notificationBuilder.build();

    }

    /**
     * Fetches the cached last known fix without blocking. Only a successful, non-null result fills
     * lastLocation, so a device with no fix leaves it null.
     */
    private void requestLastLocation() {
        try {
            locationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                lastLocation = task.getResult();
                            } else {
                                Log.w(logTag, "Failed to get location.");
                            }
                        }
                    });
        } catch (SecurityException unlikely) {
            Log.e(logTag, "Lost location permission." + unlikely);
        }
    }

    /**
     * Handles one fix: updates distance, stores the fix while recording, broadcasts the running
     * totals and refreshes the notification when in the foreground.
     */
    private void onLocationChanged(Location location) {
        Log.i(logTag, "New location: " + location);
        // A missing fix on either side resets the running total to 0, even in the middle of a run.
        if ( lastLocation == null || location == null) distance = 0;
        else {
            // Only accurate fixes that actually moved add to the distance
            if(location.getAccuracy() < 15 && lastLocation.distanceTo(location)> 1) {
                // Example: accuracy 8 m and a step of 3.2 m add 3.2. Accuracy 20 m, or a step of
                // 0.6 m, add nothing.
                distance += lastLocation.distanceTo(location);
            }
        }
        // Replaced even when the step was not counted, so each short step is measured from the
        // newest fix; two steps of 0.8 m add 0.
        lastLocation = location;

        // Storage uses the same 15 m accuracy cutoff as the distance, and currentRun must already
        // exist, which startRun ensures.
        if (recordingActive && location != null && location.getAccuracy() < 15) {
            runDatabase.insertLocation(currentRun.getRowId(), location);
        }

        Intent intent = new Intent("com.jalvonex.android.runTracking.runtrackingforegroundservice.broadcast");
        intent.putExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.location", location);
        // A batch without a location broadcasts a speed of 0.
        intent.putExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.speed", location != null ? location.getSpeed() : 0.0f);
        intent.putExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.distance", distance);
        // Milliseconds elapsed since startRun.
        intent.putExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.duration", System.currentTimeMillis() - startTime);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // The notification is reposted only while the service runs in the foreground. Using the
        // same NOTIFICATION_ID replaces the one that startForeground posted.
        if (isForegroundServiceRunning(this)) {
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Asks for high-accuracy fixes about once a second, and accepts them as often as every 500 ms.
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(500L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public class LocalBinder extends Binder {
        public RunTrackingService getService() {
            return RunTrackingService.this;
        }
    }

    /**
     * Walks the services that ActivityManager reports and returns true if an entry for this class
     * is marked foreground.
     */
    public boolean isForegroundServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (getClass().getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setSportType(Run.SportType type) {
        sportType = type;
    }

    /**
     * Starts a recording: clears the distance, sets the recording flag, inserts a new run row and
     * notes the start time. The row is inserted with sport type BICYCLE; the chosen sportType is
     * applied only in stopRun.
     */
    public void startRun() {
        distance = 0;
        recordingActive = true;

        currentRun = new Run();
        currentRun.setName("Run");
        // Recording flag 1 is written on insert, and stopRun sets it to 0 before updating.
        currentRun.setRecordingFlag(1);

        currentRun.setSportType(Run.SportType.BICYCLE);

        runDatabase.insertRun(currentRun);
        startTime = System.currentTimeMillis();

    }

    /**
     * Ends a recording and reports through the saving extra. It sends 1 when too few fixes were
     * stored. It sends 2 with runId once the run is saved on the device, or after the upload
     * either succeeds or fails.
     */
    public void stopRun() {
        ArrayList<TrackPoint> trackPointArrayList = runDatabase.getRunLocations(currentRun.getRowId());

        // Example: a run with zero or one stored fix takes this branch, calls deleteRecordingRuns
        // and sends saving 1.
        if (trackPointArrayList.size() < 2) {
            runDatabase.deleteRecordingRuns();

            Intent intent = new Intent("com.jalvonex.android.runTracking.runtrackingforegroundservice.broadcast");
            intent.putExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.saving", 1);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } else {
            FlurryAgent.logEvent("Create Run");

            currentRun.setRecordingFlag(0);

            // The run receives the stored points before updateRun writes its row.
            currentRun.updateLocations(this, trackPointArrayList);
            currentRun.setSportType(sportType);
            runDatabase.updateRun(currentRun);
            // The upload happens only when the network is available and the user is logged in;
            // otherwise the result is broadcast at once.
            if (BackendApi.isNetworkAvailable() && BackendApi.isLoggedIn()) {
                uploadRun(currentRun);
            } else {
                Intent intent = new Intent("com.jalvonex.android.runTracking.runtrackingforegroundservice.broadcast");
                intent.putExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.saving", 2);
                intent.putExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.runId", currentRun.getRowId());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }
        recordingActive = false;
    }

    private void uploadRun(Run run) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        RunBackendModel backendModel = run.toBackendModel();
        ArrayList<TrackPoint> trackPointArrayList = runDatabase.getRunLocations(run.getRowId());
        backendModel.setCoords(TrackPoint.toBackendModel(trackPointArrayList));
        String jsonBody = gson.toJson(backendModel);
        BackendApi.sendRawRequest(Request.Method.POST, BackendApi.buildUrl("/api/runs/"), jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // The server reply becomes a Run that keeps the local row id, so updateRun
                // overwrites the same row. The callback opens and closes its own PursuitDatabase
                // rather than using the service's instance.
                RunBackendModel responseModel = new Gson().fromJson(response.toString(), RunBackendModel.class);
                Run responseRun = Run.fromBackendModel(responseModel);
                responseRun.setRowId(run.getRowId());
                PursuitDatabase runDatabase = new PursuitDatabase();
                runDatabase.updateRun(responseRun);
                runDatabase.close();

                Intent intent = new Intent("com.jalvonex.android.runTracking.runtrackingforegroundservice.broadcast");
                intent.putExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.saving", 2);
                intent.putExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.runId", run.getRowId());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The run stays on the device unsent, as without network, and its detail page opens.
                Intent intent = new Intent("com.jalvonex.android.runTracking.runtrackingforegroundservice.broadcast");
                intent.putExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.saving", 2);
                intent.putExtra("com.jalvonex.android.runTracking.runtrackingforegroundservice.runId", run.getRowId());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        });
    }

    /**
     * Splits milliseconds into whole minutes and the remaining seconds. Minutes are not wrapped at
     * 60, so 3723000 ms gives 62 and 3.
     */
    private String formatDuration(long millis) {
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / 1000) / 60;
        return String.format(getResources().getString(R.string.new_run_duration), minutes, seconds);
    }
}
