/*
 * Shows totals over the finished runs from PursuitDatabase, narrowed by the sport flags and date
 * range that FilterRunsFragment stores in "JalvonexPreferences". onCreateView(LayoutInflater, ...) inflates
 * the layout and caches its views. onActivityCreated(Bundle) then uses those fields, fills the date panel, loads
 * the runs once and calls updateStats. Each updateStats call filters again through filterRuns and
 * addIfSportEnabled, fills the views and rebuilds shareText for the share menu item. It also keeps
 * maxRun, so a tap on the speed panel can open that run's map.
 */
package com.jalvonex.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.ui.ActionBarHelper;
import com.jalvonex.android.ui.Units;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GlobalStatsFragment extends android.support.v4.app.Fragment implements View.OnClickListener
{
	/**
	 * Starts empty, so the share item does nothing until updateStats has built the text.
	 */
	private String shareText = "";
	private TextView durationSecondsText;
	private TextView nbrunText;
	private TextView maxspeedText;
	private TextView avgspeedText;
	private TextView durationText;
	private TextView descentText;
	private TextView ascentText;
	private TextView distanceText;
	private TextView speedIndicator;
	private TextView avgspeedIndicator;
	private TextView distanceIndicator;
	private TextView descentIndicator;
	private TextView ascentIndicator;
	private ImageView alpinSkiSportIcon;
	private ImageView snowboardSportIcon;
	private ImageView skiRandoSportIcon;
	private ImageView skiFondSportIcon;
	private ImageView otherSportIcon;
	private ImageView bikeSportIcon;
	private ImageView closeIcon;
	private ImageView filterIcon;
	private TextView startDate;
	private TextView endDate;
	private LinearLayout startEndDateLayout;
	private LinearLayout speedLayout;
	private SharedPreferences prefs;
	private ToggleButton ascentToggle;
	private TextView ascentSwitchLabel;
	/**
	 * Loaded once in onActivityCreated(Bundle); every updateStats call filters this list again rather than
	 * querying the database.
	 */
	private ArrayList<Run> runs;
	/**
	 * The run with the highest max speed from the last updateStats pass, opened by the speed panel
	 * click. It is null when no run of that pass has a speed above zero.
	 */
	private Run maxRun;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.global_stats_menu, menu);
		ActionBarHelper.setActionBarPadding(getActivity());
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch(item.getItemId())
		{	
			// Opens the share dialog only once updateStats has filled shareText; with an empty
			// text the click is still reported as handled.
			case R.id.menu_share:

				if (!shareText.isEmpty())
				{
					ShareDialogFragment shareDialogFragment = new ShareDialogFragment();
					shareDialogFragment.setShareContent(getResources().getString(R.string.share_my_global_stats_title),
							shareText, null);
					shareDialogFragment.show(getFragmentManager(), ShareDialogFragment.class.getSimpleName());
				}
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return (handled);
	}

	/**
	 * Reads startDate, ascentToggle and other fields that are assigned only in onCreateView(LayoutInflater,
	 * ...), so that method must have run first.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		android.support.v4.app.FragmentActivity activity = getActivity();

		prefs = activity.getSharedPreferences("JalvonexPreferences", Context.MODE_PRIVATE);
		Boolean dateFilterActive = prefs.getBoolean("date_filter_active", false);
		
		// When the date filter is on, the saved start and end dates are shown in the period panel;
		// a missing key reads as 0, the epoch.
		if (dateFilterActive)
		{
			Date startDateTime = new Date(prefs.getLong("start_date", 0));
			Date endDateTime = new Date(prefs.getLong("end_date", 0));
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
			
			startDate.setText(format.format(startDateTime));
			endDate.setText(format.format(endDateTime));
			
			startEndDateLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			startEndDateLayout.setVisibility(View.GONE);
		}

		// Runs are read once here and kept in runs for every later updateStats pass.
		PursuitDatabase database = new PursuitDatabase(activity);
		runs = database.getFinishedRuns();
		database.close();
		
		
		// The listener is attached before setChecked(false), so a change to unchecked also updates
		// the label and the stats. CompoundButton only notifies on a real state change, which is
		// why updateStats(false) is also called directly below.
		ascentToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton sender, boolean isChecked)
			{
				if (isChecked)
					ascentSwitchLabel.setText(R.string.ascent_enabled);
				else
					ascentSwitchLabel.setText(R.string.ascent_disabled);
				
				updateStats(isChecked);
			}
		});
		
		ascentToggle.setChecked(false);
		updateStats(false);
		updateSportIcon();
		closeIcon.setOnClickListener(this);
		filterIcon.setOnClickListener(this);
		speedLayout.setOnClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.global_stats, container, false);

		maxspeedText = (TextView) rootView.findViewById(R.id.max_speed);
		speedIndicator = (TextView) rootView.findViewById(R.id.speed_indicator);
		avgspeedText = (TextView) rootView.findViewById(R.id.avg_speed);
		avgspeedIndicator = (TextView) rootView.findViewById(R.id.avgspeed_indicator);
		durationText = (TextView) rootView.findViewById(R.id.duration);
		durationSecondsText = (TextView) rootView.findViewById(R.id.duration_seconds);
		distanceText = (TextView) rootView.findViewById(R.id.distance);
		distanceIndicator = (TextView) rootView.findViewById(R.id.distance_indicator);
		descentText = (TextView) rootView.findViewById(R.id.descent);
		descentIndicator = (TextView) rootView.findViewById(R.id.descent_indicator);
		ascentText = (TextView) rootView.findViewById(R.id.ascent);
		ascentIndicator = (TextView) rootView.findViewById(R.id.ascent_indicator);
		nbrunText = (TextView) rootView.findViewById(R.id.nb_run);
		speedLayout = (LinearLayout) rootView.findViewById(R.id.max_speed_layout);
		startDate = (TextView) rootView.findViewById(R.id.startDate);
		endDate = (TextView) rootView.findViewById(R.id.endDate);
		startEndDateLayout = (LinearLayout) rootView.findViewById(R.id.period_panel);
		otherSportIcon = (ImageView) rootView.findViewById(R.id.other_sport);
		alpinSkiSportIcon = (ImageView) rootView.findViewById(R.id.ski_alpin_sport);
		snowboardSportIcon = (ImageView) rootView.findViewById(R.id.snowboard_sport);
		skiRandoSportIcon = (ImageView) rootView.findViewById(R.id.ski_rando_sport);
		skiFondSportIcon = (ImageView) rootView.findViewById(R.id.ski_fond_sport);
		bikeSportIcon = (ImageView) rootView.findViewById(R.id.bike_sport);	
		closeIcon = (ImageView) rootView.findViewById(R.id.close_global_stats);
		filterIcon = (ImageView) rootView.findViewById(R.id.filter);
		ascentToggle = (ToggleButton) rootView.findViewById(R.id.ascent_enabled_toggle);
		ascentSwitchLabel = (TextView) rootView.findViewById(R.id.ascent_enabled_textview);
		
		ActionBarHelper.setActionBarTitle(getActivity(), getResources().getString(R.string.share_my_global_stats_title));

		return (rootView);
	}

	/**
	 * Totals the filtered runs using either the ...WithoutAscent getters or the plain ones, depending
	 * on the ascent toggle, then writes the figures in the chosen units.
	 */
	private void updateStats(boolean isAscentEnabled)
	{		
		float currentSpeed = 0;
		float maxSpeed = 0;
		float averageSpeed = 0;
		float currentTime = 0;
		float currentDistance = 0;
		float currentDescent = 0;
		float currentAscent = 0;
		// A missing units key reads as "Metric"; Units.isMetric on this value then picks the unit
		// labels and the wording of the share text.
		String unitsType = prefs.getString("units", "Metric");
		ArrayList<Run> filteredRuns = filterRuns();
		maxRun = null;
		
		
		for (Run run : filteredRuns)
		{
			if (isAscentEnabled == true)
			{
				// A run replaces maxRun only when it is strictly faster. With equal top speeds the
				// earlier run in the list is kept, and a run whose speed is 0 never becomes
				// maxRun.
				if(maxSpeed < run.getMaxSpeedWithoutAscent())
				{
					maxRun = run;
					maxSpeed = run.getMaxSpeedWithoutAscent();
				}
				currentSpeed += run.getAvgSpeedWithoutAscent();
				currentDistance += run.getDistanceWithoutAscent();
				currentTime += run.getDurationWithoutAscent();
				currentAscent += run.getAscentWithoutAscent();
				currentDescent += run.getDescentWithoutAscent();
			}
			else
			{
				if(maxSpeed < run.getMaxSpeed())
				{
					maxRun = run;
					maxSpeed = run.getMaxSpeed();
				}
				currentSpeed += run.getAvgSpeed();
				currentDistance += run.getDistance();
				currentTime += run.getDuration();
				currentAscent += run.getAscent();
				currentDescent += run.getDescent();
			}
		}
		
		// Split the summed duration (ms) into hours, minutes and seconds
		int s = (int) (currentTime / 1000) % 60 ;
		int m = (int) ((currentTime / 1000) / 60) % 60;
		int h = (int) (((currentTime / 1000) / 60) / 60);
		// The hour part is left out when h is 0. Example: a total of 3,725,000 ms is 3725 s, so s
		// = 5, m = 62 % 60 = 2 and h = 1, giving "1 H 2 MIN" and "5 SEC ". A total of 125,000 ms
		// gives just "2 MIN" and "5 SEC ".
		String duration = ((h > 0) ? h + " H " : "" ) + m + " MIN";
		String sec = s + " SEC ";
		
		// The average is the plain mean of per-run averages, not weighted by duration or distance:
		// runs averaging 20 and 40 give 30. With no runs currentSpeed is still 0, so the else
		// branch shows 0 without dividing by zero.
		if (filteredRuns.size() > 0)
			averageSpeed = currentSpeed / filteredRuns.size();
		else
			averageSpeed = currentSpeed;
		
		nbrunText.setText("" + filteredRuns.size());
		durationText.setText(duration);
		durationSecondsText.setText(sec);
		maxspeedText.setText(Units.formatSpeed(maxSpeed, unitsType));
		avgspeedText.setText(Units.formatSpeed(averageSpeed, unitsType));
		distanceText.setText(Units.formatDistance(currentDistance, unitsType));
		ascentText.setText(Units.formatAltitude(currentAscent, unitsType));
		descentText.setText(Units.formatAltitude(currentDescent, unitsType));
		
		// The unit labels beside the formatted numbers are set here, and the share text appends
		// the matching unit words; both follow the same units setting.
		if (Units.isMetric(unitsType))
		{
			speedIndicator.setText("km/h");
			avgspeedIndicator.setText("km/h");
			distanceIndicator.setText("km");
			descentIndicator.setText("m");
			ascentIndicator.setText("m");	
			shareText = "My global stats: " +
			filteredRuns.size() + 
			" runs\nMax speed: " +
			Units.formatSpeed(maxSpeed, unitsType) + 
			" km/h" +
			"\nDistance: " +
			Units.formatDistance(currentDistance, unitsType) + 
			" km" +
			"\nTime: " +
			duration + " " +
			sec + "\n";
		}
		else
		{
			speedIndicator.setText("mph");
			avgspeedIndicator.setText("mph");
			distanceIndicator.setText("mi");
			descentIndicator.setText("ft");
			ascentIndicator.setText("ft");		
			shareText = "My global stats :" +
			filteredRuns.size() +
			" runs\nMax speed: " +
			Units.formatSpeed(maxSpeed, unitsType) +
			" mph" +
			"\nDistance: " +
			Units.formatDistance(currentDistance, unitsType) + 
			" mi" +
			"\nTime: " +
			duration + " " +
			sec + "\n";	
		}
	}
	
	/**
	 * Uses the same sport_* flags and true defaults as FilterRunsFragment, shown with _blanc
	 * drawables when enabled and _gris when off. These icons only show state and get no click
	 * handler.
	 */
	private void updateSportIcon()
	{
		Boolean otherSportAvalaible = prefs.getBoolean("sport_other", true);
		Boolean skiSportAvalaible = prefs.getBoolean("sport_ski", true);
		Boolean snowboardSportAvalaible = prefs.getBoolean("sport_snowboard", true);
		Boolean skiTouringSportAvalaible = prefs.getBoolean("sport_ski_touring", true);
		Boolean countrySkiingSportAvalaible = prefs.getBoolean("sport_country_skiing", true);
		Boolean bicycleSportAvalaible = prefs.getBoolean("sport_bicycle", true);
		
		if (otherSportAvalaible)
			otherSportIcon.setImageResource(R.drawable.icon_sport_autres_blanc);
		else
			otherSportIcon.setImageResource(R.drawable.icon_sport_autres_gris);
		
		if (skiSportAvalaible)
			alpinSkiSportIcon.setImageResource(R.drawable.icon_sport_ski_alpin_blanc);
		else
			alpinSkiSportIcon.setImageResource(R.drawable.icon_sport_ski_alpin_gris);
		
		if(snowboardSportAvalaible)
			snowboardSportIcon.setImageResource(R.drawable.icon_sport_snowboard_blanc);
		else
			snowboardSportIcon.setImageResource(R.drawable.icon_sport_snowboard_gris);
		
		if (skiTouringSportAvalaible)
			skiRandoSportIcon.setImageResource(R.drawable.icon_sport_ski_rando_blanc);
		else
			skiRandoSportIcon.setImageResource(R.drawable.icon_sport_ski_rando_gris);
		
		if (countrySkiingSportAvalaible)
			skiFondSportIcon.setImageResource(R.drawable.icon_sport_ski_fond_blanc);
		else
			skiFondSportIcon.setImageResource(R.drawable.icon_sport_ski_fond_gris);
		
		if (bicycleSportAvalaible)
			bikeSportIcon.setImageResource(R.drawable.icon_sport_bike_blanc);
		else
			bikeSportIcon.setImageResource(R.drawable.icon_sport_bike_gris);
	}

	@Override
	public void onClick(View v)
	{
		// The speed panel opens maxRun's map in the history section, passing the run's id as
		// "runId"; while maxRun is null the tap does nothing. The close icon goes back and the
		// filter icon opens the filter page.
		if (v == closeIcon)
			((MainMenuActivity) getActivity()).popBackStack();
		else if (v == filterIcon)
			((MainMenuActivity) getActivity()).showFragment(FilterRunsFragment.class, null);
		else if (v == speedLayout)
		{
			if (maxRun != null)
			{
				MainMenuActivity activity = (MainMenuActivity) getActivity();
				Bundle arguments = new Bundle(1);
				arguments.putInt("runId", maxRun.getRowId());
				activity.showSection(MainMenuActivity.Section.HISTORY, RunMapFragment.class, arguments);
			}

		}
	}

	/**
	 * Keeps runs whose date, parsed with the "yyyy-MM-dd HH:mm:ss.SSSZ" pattern, lies between the
	 * saved start and end instants, both ends included, then applies the sport flags through
	 * addIfSportEnabled. With the date filter off, every run goes straight to the sport check.
	 */
	private ArrayList<Run> filterRuns() {
		Boolean dateFilterActive = prefs.getBoolean("date_filter_active", false);
		Date startDateTime = new Date(prefs.getLong("start_date", 0));
		Date endDateTime = new Date(prefs.getLong("end_date", 0));
		ArrayList<Run> ret = new ArrayList<Run>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		
		for (Run run : runs)
		{

			if (dateFilterActive)
			{
				try {
				    if (startDateTime.compareTo(dateFormat.parse(run.getDateString())) <= 0 &&
					    endDateTime.compareTo(dateFormat.parse(run.getDateString())) >= 0)
					{
						addIfSportEnabled(ret, run);
					}
				}
				catch (ParseException p)
				{
					// A run whose date cannot be parsed is not dropped: it skips the date check
					// and is judged by sport alone.
					addIfSportEnabled(ret, run);
				}
			}
			else
				addIfSportEnabled(ret, run);
		}
		
		return (ret);
	}

	/**
	 * Reads all six flags on every call, treating missing ones as enabled, and appends the run
	 * only when its sport's flag is true. A sport type outside these six branches is never added.
	 */
	private void addIfSportEnabled(ArrayList<Run> ret, Run run) {
		Boolean otherSportAvalaible = prefs.getBoolean("sport_other", true);
		Boolean skiSportAvalaible = prefs.getBoolean("sport_ski", true);
		Boolean snowboardSportAvalaible = prefs.getBoolean("sport_snowboard", true);
		Boolean skiTouringSportAvalaible = prefs.getBoolean("sport_ski_touring", true);
		Boolean countrySkiingSportAvalaible = prefs.getBoolean("sport_country_skiing", true);
		Boolean bicycleSportAvalaible = prefs.getBoolean("sport_bicycle", true);

		if (run.getSportTypeValue() == Run.SportType.OTHER)
		{
			if (otherSportAvalaible)
				ret.add(run);
		}
		else if (run.getSportTypeValue() == Run.SportType.SKI)
		{
			if (skiSportAvalaible)
				ret.add(run);
		}
		else if (run.getSportTypeValue() == Run.SportType.SNOWBOARD)
		{
			if (snowboardSportAvalaible)
				ret.add(run);
		}
		else if (run.getSportTypeValue() == Run.SportType.SKI_TOURING)
		{
			if (skiTouringSportAvalaible)
				ret.add(run);
		}
		else if (run.getSportTypeValue() == Run.SportType.CROSS_COUNTRY_SKIING)
		{
			if (countrySkiingSportAvalaible)
				ret.add(run);
		}
		else if (run.getSportTypeValue() == Run.SportType.BICYCLE)
		{
			if (bicycleSportAvalaible)
				ret.add(run);
		}
	}
}
