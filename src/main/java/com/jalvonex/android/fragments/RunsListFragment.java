/*
 * Shows the finished runs stored in the local database as a list, filtered by sport and date
 * preferences, and lets the user open, filter or delete them. When the view is created, setupViews
 * either wires up the list and starts LoadRunsTask or sends the user to SyncFragment. The task
 * reads and filters runs on a worker thread, then builds a RunAdapter and hands it to showRuns,
 * which keeps it in the runAdapter field. A long press marks a Run dirty so the adapter swaps its
 * stats panel for delete controls, and confirming calls syncRun. The emptyView and rootView fields
 * are set in setupViews and read later by the adapter and the task.
 */
package com.jalvonex.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.application.JalvonexAndroid;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.ui.ActionBarHelper;
import com.jalvonex.android.ui.LoadingSpinner;
import com.jalvonex.android.ui.Units;
import com.jalvonex.android.ui.ViewCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class RunsListFragment extends ListFragment {
    /**
     * Adapter last passed to showRuns; null until LoadRunsTask finishes, which is why the delete
     * handler and the 401 path check it before use.
     */
    private RunAdapter runAdapter;
    /**
     * Message shown when the list has no runs; toggled by showRuns, clearRuns and the delete
     * confirm handler.
     */
    private TextView emptyView;
    /**
     * Root view used by LoadingSpinner; assigned only when setupViews takes the list branch.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This inflated view is a local; the field of the same name is assigned inside setupViews.
        View rootView = inflater.inflate(R.layout.list_runs, container, false);
        setupViews(rootView);
        ActionBarHelper.setActionBarTitle(getActivity(), getResources().getString(R.string.history_tab_text));
        setHasOptionsMenu(true); // Enable options menu

        return rootView;
    }

    private void setupViews(View view) {
        final MainMenuActivity activity = (MainMenuActivity) getActivity();

        // The list is set up when a sync session has been active or when network or login is
        // missing; a logged-in user with no active session is sent to SyncFragment instead, so a
        // sync runs before history is shown.
        if (JalvonexAndroid.isSessionActive() || !SyncFragment.isLoggedIn()) {
            this.rootView = view;
            emptyView = (TextView) view.findViewById(R.id.emptyTextView);

            SharedPreferences preferences = activity.getSharedPreferences("JalvonexPreferences", Context.MODE_PRIVATE);
            // The period panel appears only when the date filter is on; the stored bounds are
            // epoch milliseconds and default to 0, the epoch itself, when unset.
            Boolean dateFilterActive = preferences.getBoolean("date_filter_active", false);
            View periodPanel = view.findViewById(R.id.period_panel);
            periodPanel.setVisibility(dateFilterActive ? View.VISIBLE : View.GONE);
            if (dateFilterActive) {
                Date startDate = new Date(preferences.getLong("start_date", 0));
                Date endDate = new Date(preferences.getLong("end_date", 0));
                // Month, day and four-digit year in US order, which differs from the day header
                // format used in the rows.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                TextView startDateView = (TextView) view.findViewById(R.id.startDate);
                startDateView.setText(dateFormat.format(startDate));
                TextView endDateView = (TextView) view.findViewById(R.id.endDate);
                endDateView.setText(dateFormat.format(endDate));
            }

            ListView listView = (ListView) view.findViewById(android.R.id.list);
            // The dirty flag set on the Run survives view recycling because getView reads it to
            // choose which panel to show; returning true consumes the press so onListItemClick
            // does not also open the map.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    Run run = (Run) parent.getItemAtPosition(position);
                    run.setDirty(true);
                    view.findViewById(R.id.stats).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.delete).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.delete_doit).setTag(position);
                    view.findViewById(R.id.delete_cancel).setTag(position);
                    return true;
                }
            });

            view.findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.showFragment(FilterRunsFragment.class, null);
                }
            });

            view.findViewById(R.id.global_stats).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.showFragment(GlobalStatsFragment.class, null);
                }
            });

            // The list has no adapter until the task's onPostExecute calls showRuns.
            new LoadRunsTask(getActivity()).execute();

            ActionBarHelper.setActionBarPaddingFor(getActivity(), MainMenuActivity.Section.HISTORY);
        } else {
            activity.showFragment(SyncFragment.class, null);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The map screen receives the run's local database row id, not its backend runId, under
        // the key runId.
        Run run = (Run) l.getItemAtPosition(position);
        MainMenuActivity activity = (MainMenuActivity) getActivity();
        Bundle bundle = new Bundle(1);
        bundle.putInt("runId", run.getRowId());
        activity.showFragment(RunMapFragment.class, bundle);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The sync menu entry appears only when the network is up and the user is logged in.
        if (SyncFragment.isLoggedIn()) {
            inflater.inflate(R.menu.runs_list_fragment_menu, menu);
            ActionBarHelper.setActionBarPadding(getActivity());
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_sync: {
                MainMenuActivity activity = (MainMenuActivity) getActivity();
                activity.showFragment(SyncFragment.class, null);
                return true;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Deletes a run the user confirmed. The backend call is asynchronous, so this returns before
     * the local row changes, and the caller removes the Run from the adapter at once whatever the
     * outcome.
     */
    private void syncRun(Run run) {
        String runId = run.getRunId();

        // Check if the run has been previously uploaded
        if (runId == null) {
            // Not uploaded - No need to sync just remove
            deleteRun(run);
        } else { // Run previously uploaded. Try deleting now
            // When offline or logged out, the run is only flagged for deletion here; a later sync
            // finishes it.
            if (!BackendApi.isNetworkAvailable() || !BackendApi.isLoggedIn()) {
                saveRun(run);
                return;
            }
            // runId is passed as the argument for the %1$s placeholder in the request path, and
            // the request carries no body.
            BackendApi.sendAuthenticatedRequest(Request.Method.DELETE,
                    BackendApi.buildUrl("/api/runs/%1$s", runId),
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject s) {
                            // A successful backend delete removes the local row outright.
                            deleteRun(run);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                                /*
                         * Failed to delete remotely - could not connect or
                         * run was not found
                         */
                            if (volleyError.networkResponse != null) {
                                // A 401 leaves this run's local row untouched and empties the
                                // whole visible list instead of flagging the run.
                                if (volleyError.networkResponse.statusCode == 401) {
                                    // The session is over
                                    if (runAdapter != null) {
                                        runAdapter.clearRuns();
                                    }
                                    return;
                                } else if (volleyError.networkResponse.statusCode == 404) {
                                    // 404 means the backend no longer has the run, so the local
                                    // copy is removed as if the delete had succeeded.
                                    deleteRun(run);
                                    return;
                                }
                            }
                            // Any other failure, including one with no network response at all,
                            // keeps the row but sets its deleted flag.
                            saveRun(run);
                        }
                    });
        }

    }

    private void deleteRun(Run run) {
        // A fresh database handle is opened per call and closed right after; the row is found by
        // its local row id.
        PursuitDatabase database = new PursuitDatabase();
        database.deleteRunById(run.getRowId());
        database.close();
    }

    private void saveRun(Run run) {
        // Flag value 1 marks the row for deletion; the row itself stays in the database.
        run.setDeletedFlag(1);
        PursuitDatabase database = new PursuitDatabase();
        database.updateRun(run);
        database.close();
    }

    /**
     * Must run on the UI thread; LoadRunsTask reaches it from onPostExecute.
     */
    private void showRuns(RunAdapter runAdapter) {
        if (runAdapter.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        this.runAdapter = runAdapter;
        setListAdapter(runAdapter);
    }

    /**
     * Binds each Run to a run_item row. The unit system is read once at construction, so a changed
     * preference takes effect on the next load.
     */
    private class RunAdapter extends ArrayAdapter<Run> {
        private SimpleDateFormat isoFormat, dayFormat, timeFormat;
        private String units;

        public RunAdapter(Context context, int resource, List<Run> objects) {
            super(context, resource, R.id.name, objects);

            SharedPreferences sharedPreferences = context.getSharedPreferences("JalvonexPreferences", Context.MODE_PRIVATE);
            // Falls back to Metric when the user has never chosen units.
            units = sharedPreferences.getString("units", "Metric");

            // Parses stored run date strings, which carry milliseconds and a numeric zone offset;
            // the time format prints e.g. 9 hours 5 minutes as 09h05.
            isoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
            dayFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            timeFormat = new SimpleDateFormat("HH'h'mm", Locale.US);
        }

        public void clearRuns() {
            clear();
            notifyDataSetChanged();
            emptyView.setVisibility(View.VISIBLE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only new rows are inflated through ArrayAdapter; recycled rows are reused, so every
            // field below is set again on each call.
            if (convertView == null) {
                convertView = super.getView(position, null, parent);
            }

            final Run run = getItem(position);

            ViewGroup statsPanel = ViewCache.findCachedView(convertView, R.id.stats);
            ViewGroup deletePanel = ViewCache.findCachedView(convertView, R.id.delete);
            // Dirty runs show the delete controls in place of the stats; INVISIBLE rather than
            // GONE keeps the hidden panel's space in the layout.
            statsPanel.setVisibility(run.isDirty() ? View.INVISIBLE : View.VISIBLE);
            deletePanel.setVisibility(run.isDirty() ? View.VISIBLE : View.INVISIBLE);

            TextView distanceUnit = ViewCache.findCachedView(convertView, R.id.distance_unit);
            TextView maxSpeedUnit = ViewCache.findCachedView(convertView, R.id.max_speed_unit);
            distanceUnit.setText(Units.isMetric(units) ? R.string.unit_km : R.string.unit_miles);
            maxSpeedUnit.setText(Units.isMetric(units) ? R.string.unit_km_per_hour : R.string.unit_miles_per_hour);

            TextView title = ViewCache.findCachedView(convertView, R.id.name);
            title.setText(run.getName());

            ImageView runTypeIcon = ViewCache.findCachedView(convertView, R.id.run_type_icon);
            runTypeIcon.setImageDrawable(run.getSportIcon(getContext()));

            ViewGroup dateLayout = ViewCache.findCachedView(convertView, R.id.date_layout);
            TextView dateLabel = ViewCache.findCachedView(convertView, R.id.date);
            TextView startTime = ViewCache.findCachedView(convertView, R.id.start);
            TextView stopTime = ViewCache.findCachedView(convertView, R.id.stop);

            try {
                // The parsed date is copied into a new Date because it is shifted by the duration
                // further down.
                Date runDate = new Date(isoFormat.parse(run.getDateString()).getTime());
                boolean showHeader = true;
                // A day header appears on the first row and wherever the calendar day differs from
                // the previous row's, comparing date only; e.g. runs at 08h00 and 15h30 on one day
                // share a header only when they are adjacent rows.
                if (position > 0) {
                    Run previousRun = getItem(position - 1);
                    Date previousRunDate = isoFormat.parse(previousRun.getDateString());
                    showHeader = org.joda.time.DateTimeComparator.getDateOnlyInstance().compare(runDate, previousRunDate) != 0;
                }

                if (showHeader) {
                    dateLabel.setText(dayFormat.format(runDate));
                    dateLayout.setVisibility(View.VISIBLE);
                } else {
                    dateLayout.setVisibility(View.GONE);
                }

                startTime.setText(timeFormat.format(runDate));
                // Stop time is start plus the duration added to the millisecond timestamp; e.g. a
                // start of 10h00 with a duration of 5400000 shows 11h30.
                runDate.setTime(runDate.getTime() + run.getDuration());
                stopTime.setText(timeFormat.format(runDate));
            } catch (ParseException e) {
                Log.e("RunsListFragment", "ERROR: " + e.getMessage());
            }

            TextView place = ViewCache.findCachedView(convertView, R.id.place);
            place.setText(run.getLocationName());

            TextView distance = ViewCache.findCachedView(convertView, R.id.distance);
            distance.setText(Units.formatDistance(run.getDistance(), units));

            TextView maxSpeed = ViewCache.findCachedView(convertView, R.id.max_speed);
            maxSpeed.setText(Units.formatSpeed(run.getMaxSpeed(), units));

            ImageView runThumbnail = ViewCache.findCachedView(convertView, R.id.run_thumbnail);
            // Rows without a photo hide the thumbnail and clear its bitmap, so a recycled row does
            // not keep another run's picture.
            if (TextUtils.isEmpty(run.getPhotoPath())) {
                runThumbnail.setVisibility(View.GONE);
                runThumbnail.setImageBitmap(null);
            } else {
                runThumbnail.setVisibility(View.VISIBLE);
                // The bitmap is loaded while the row is bound, scaled with the display density.
                Bitmap bitmap = run.loadScaledBitmap(RunsListFragment.this.getResources().getDisplayMetrics().density);
                runThumbnail.setImageBitmap(bitmap);
            }

            final View deleteConfirm = ViewCache.findCachedView(convertView, R.id.delete_doit);
            final View deleteCancel = ViewCache.findCachedView(convertView, R.id.delete_cancel);
            // Removes the Run from the list at once without waiting for the backend; emptyView
            // appears when the last row goes.
            deleteConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    syncRun(run);
                    remove(run);
                    RunAdapter.this.notifyDataSetChanged();
                    if (runAdapter == null || runAdapter.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            });
            deleteCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the dirty flag and rebinding swaps the stats panel back in.
                    run.setDirty(false);
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }

    /**
     * Reads finished runs off the UI thread, applies the sport and date filters from preferences,
     * then builds the adapter on the UI thread. Its context is the activity that started it.
     */
    private class LoadRunsTask extends AsyncTask<Void, Void, ArrayList<Run>> {
        private Context context;
        private SharedPreferences preferences;

        LoadRunsTask(Context context) {
            this.context = context;
            preferences = context.getSharedPreferences("JalvonexPreferences", Context.MODE_PRIVATE);
        }

        protected ArrayList<Run> loadRuns(Void... voids) {
            PursuitDatabase database = new PursuitDatabase();
            ArrayList<Run> runs = database.getFinishedRuns();
            database.close();

            // A cancelled task returns null; AsyncTask then calls onCancelled instead of
            // onPostExecute, so showRuns never receives the null.
            if (isCancelled()) {
                return null;
            } else {
                return filterRuns(runs);
            }
        }

        private ArrayList<Run> filterRuns(ArrayList<Run> unfiltered) {
            // Each flag defaults to true, so a sport is hidden only once its preference is
            // explicitly false.
            Boolean otherFilter = preferences.getBoolean("sport_other", true);
            Boolean skiFilter = preferences.getBoolean("sport_ski", true);
            Boolean snowboardFilter = preferences.getBoolean("sport_snowboard", true);
            Boolean skiTouringFilter = preferences.getBoolean("sport_ski_touring", true);
            Boolean countrySkiingFilter = preferences.getBoolean("sport_country_skiing", true);
            Boolean bicycleFilter = preferences.getBoolean("sport_bicycle", true);
            // The date filter defaults to off; when on, a run is kept when start_date <= run date
            // <= end_date, both bounds inclusive, so a run exactly at end_date stays.
            Boolean dateFilter = preferences.getBoolean("date_filter_active", false);

            Date startDate = new Date(preferences.getLong("start_date", 0));
            Date endDate = new Date(preferences.getLong("end_date", 0));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);

            ArrayList<Run> data = new ArrayList<>();

            for (Run run : unfiltered) {
                // A run is skipped when its sport's flag is false; sport types not listed here
                // always pass.
                if (((run.getSportTypeValue() == Run.SportType.OTHER && !otherFilter) ||
                        (run.getSportTypeValue() == Run.SportType.SKI && !skiFilter) ||
                        (run.getSportTypeValue() == Run.SportType.SNOWBOARD && !snowboardFilter) ||
                        (run.getSportTypeValue() == Run.SportType.SKI_TOURING && !skiTouringFilter) ||
                        (run.getSportTypeValue() == Run.SportType.CROSS_COUNTRY_SKIING && !countrySkiingFilter) ||
                        (run.getSportTypeValue() == Run.SportType.BICYCLE && !bicycleFilter))) {
                    continue;
                }

                // A run whose date string does not parse is kept, since the ParseException leaves
                // this false.
                boolean filterOutDate = false;
                if (dateFilter) {
                    try {
                        Date runDate = dateFormat.parse(run.getDateString());
                        if (startDate.compareTo(runDate) > 0 || endDate.compareTo(runDate) < 0) {
                            filterOutDate = true;
                        }
                    } catch (ParseException ignored) {
                    }
                }

                if (filterOutDate) {
                    continue;
                }

                data.add(run);
            }

            return data;
        }

        @Override
        // can use UI thread here
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays on rootView until the adapter is installed.
            LoadingSpinner.showLoadingSpinner(rootView);
        }

        @Override
        // can use UI thread here
        protected void onPostExecute(final ArrayList<Run> data) {
            showRuns(data);
        }

        @Override
        // automatically done on worker thread (separate from UI thread)
        protected ArrayList<Run> doInBackground(Void... voids) {
            return loadRuns(voids);
        }

        protected void showRuns(ArrayList<Run> data) {
            RunAdapter runAdapter = new RunAdapter(context, R.layout.run_item, data);
            RunsListFragment.this.showRuns(runAdapter);

            // The spinner is hidden after the adapter is set, also when the list is empty.
            LoadingSpinner.hideLoadingSpinner(rootView);
        }
    }
}
