/*
 * Lets the user choose which sports and which date range the run statistics include, storing every
 * choice in the "JalvonexPreferences" shared preferences, where GlobalStatsFragment reads the
 * same keys. setupViews is called from onCreateView(...) with the inflated layout. It binds the views, paints
 * the six sport icons from the sport_* flags, restores the saved dates and the filter switch, then
 * wires the click handlers. A sport icon click flips that sport's flag and repaints all icons. A
 * date field opens a picker whose listener shows the chosen day, saves it as epoch milliseconds
 * and re-checks whether the date filter may be switched on.
 */
package com.jalvonex.android.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.jalvonex.android.R;
import com.jalvonex.android.ui.DialogHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FilterRunsFragment extends android.support.v4.app.Fragment {
	private ImageView snowboardIcon;
	private ImageView skiAlpinIcon;
	private ImageView skiRandoIcon;
	private ImageView skiFondIcon;
	private ImageView otherSportIcon;
	private ImageView bikeIcon;
	private EditText startDateInput;
	private EditText endDateInput;
	private ToggleButton filterToggle;
	/**
	 * Assigned first thing in setupViews and read by every other method, so none of them may run
	 * before setupViews.
	 */
	private SharedPreferences prefs;
	
	/**
	 * A missing sport key reads as true, so a sport never toggled counts as enabled and shows its
	 * _rouge drawable; a false flag shows the _gris one.
	 */
	private void updateSportIcons()
	{
		Boolean otherSport = prefs.getBoolean("sport_other", true);
		Boolean alpinSkiSport = prefs.getBoolean("sport_ski", true);
		Boolean snowboardSport = prefs.getBoolean("sport_snowboard", true);
		Boolean skiRandoSport = prefs.getBoolean("sport_ski_touring", true);
		Boolean skiFondSport = prefs.getBoolean("sport_country_skiing", true);
		Boolean bikeSport = prefs.getBoolean("sport_bicycle", true);
		
		if (otherSport)
			otherSportIcon.setImageResource(R.drawable.icon_sport_autres_rouge);
		else
			otherSportIcon.setImageResource(R.drawable.icon_sport_autres_gris);
		
		if(alpinSkiSport)
			skiAlpinIcon.setImageResource(R.drawable.icon_sport_ski_alpin_rouge);
		else
			skiAlpinIcon.setImageResource(R.drawable.icon_sport_ski_alpin_gris);
		
		if(snowboardSport)
			snowboardIcon.setImageResource(R.drawable.icon_sport_snowboard_rouge);
		else
			snowboardIcon.setImageResource(R.drawable.icon_sport_snowboard_gris);
		
		if (skiRandoSport)
			skiRandoIcon.setImageResource(R.drawable.icon_sport_ski_rando_rouge);
		else
			skiRandoIcon.setImageResource(R.drawable.icon_sport_ski_rando_gris);
		
		if (skiFondSport)
			skiFondIcon.setImageResource(R.drawable.icon_sport_ski_fond_rouge);
		else
			skiFondIcon.setImageResource(R.drawable.icon_sport_ski_fond_gris);
		
		if (bikeSport)
			bikeIcon.setImageResource(R.drawable.icon_sport_bike_rouge);
		else
			bikeIcon.setImageResource(R.drawable.icon_sport_bike_gris);
	}
	
	/**
	 * The date filter may only be on when both fields hold text. matches("") is true only for an
	 * empty string, so either field being empty disables the toggle, unchecks it and saves
	 * date_filter_active as false. This keeps GlobalStatsFragment from filtering on a missing
	 * date.
	 */
	private void updateFilterState()
	{
		Boolean enabled = !(startDateInput.getText().toString().matches("")) &&
						  !(endDateInput.getText().toString().matches("")); 

		
		filterToggle.setEnabled(enabled);

		if (!enabled)
		{
			filterToggle.setChecked(false);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("date_filter_active", false);
			editor.apply();
		}
	}
	
	/**
	 * Builds midnight local time of the picked day. The month is the zero-based value DatePicker
	 * delivers, which Calendar.MONTH also expects, so it passes through unchanged; the MM pattern
	 * in updateDateText shows it one higher, so month 0 appears as 01.
	 */
	private Calendar buildCalendar(int year, int month, int day)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar;
	}
	
	/**
	 * Ties a picker result to one field and one preference key, so the start and end fields share
	 * one flow: show the date, save it, then re-check the toggle, which by then sees the new text.
	 */
	private DatePickerDialog.OnDateSetListener createDateListener(final EditText editText, final String prefsKey)
	{
		return new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day)
			{				
				Calendar calendar = buildCalendar(year, month, day);
				updateDateText(editText, calendar);
				saveDate(prefsKey, prefsKey.equals("end_date") ? new Date(buildCalendar(year, month, day + 1).getTimeInMillis() - 1) : calendar.getTime());
				updateFilterState();
			}
		};
	}
	
	public void setupViews(View parent)
	{
		// Must be set before updateSportIcons and loadFilterPrefs below, since both read it.
		prefs = getActivity().getSharedPreferences("JalvonexPreferences", Context.MODE_PRIVATE);
		otherSportIcon = (ImageView) parent.findViewById(R.id.other_sport);
		skiAlpinIcon = (ImageView) parent.findViewById(R.id.ski_alpin_sport);
		snowboardIcon = (ImageView) parent.findViewById(R.id.snowboard_sport);
		skiRandoIcon = (ImageView) parent.findViewById(R.id.ski_rando_sport);
		skiFondIcon = (ImageView) parent.findViewById(R.id.ski_fond_sport);
		bikeIcon = (ImageView) parent.findViewById(R.id.bike_sport);
		startDateInput = (EditText) parent.findViewById(R.id.start_date);
		endDateInput = (EditText) parent.findViewById(R.id.end_date);
		filterToggle = (ToggleButton) parent.findViewById(R.id.activate_filter);
		
		updateSportIcons();
		
		// loadFilterPrefs fills the date fields before updateFilterState inspects them. In the
		// reverse order the fields would still be empty, and a saved active filter would be reset
		// to off.
		loadFilterPrefs();
		updateFilterState();

		startDateInput.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogHelper.showDatePicker(getContext(), createDateListener(startDateInput, "start_date"));					
			}
		});
		
		endDateInput.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogHelper.showDatePicker(getContext(), createDateListener(endDateInput, "end_date"));
			}
		});
		
		// Saves the toggle's checked state as it is after the click; the toggle only accepts
		// clicks while updateFilterState keeps it enabled.
		filterToggle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("date_filter_active", filterToggle.isChecked());
				editor.apply();
			}
		});
		
		otherSportIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleSport("sport_other");
			}
		});
		
		skiAlpinIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleSport("sport_ski");
			}
		});
		
		snowboardIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleSport("sport_snowboard");
			}
		});
		
		skiRandoIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleSport("sport_ski_touring");
			}
		});
		
		skiFondIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleSport("sport_country_skiing");
			}
		});
		
		bikeIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleSport("sport_bicycle");
			}
		});
	}
	
	private void loadFilterPrefs()
	{
		Boolean active = prefs.getBoolean("date_filter_active", false);
		filterToggle.setChecked(active);
		// -1 marks a date that was never saved; such a field is left empty, which makes
		// updateFilterState disable the toggle.
		long startDate = prefs.getLong("start_date", -1);
		long endDate = prefs.getLong("end_date", -1);
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		
		startDateInput.setText(startDate > -1 ? format.format(new Date(startDate)) : "");
		endDateInput.setText(endDate > -1 ? format.format(new Date(endDate)) : "");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.filter_runs_list, container, false);
		setupViews(rootView);
		return rootView;
	}
	
	/**
	 * Stores the date as epoch milliseconds under start_date or end_date; a null date writes
	 * nothing.
	 */
	private void saveDate(String prefsKey, Date date)
	{
		if (date != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(prefsKey, date.getTime());
			editor.apply();
		}
	}
	
	/**
	 * Flips the stored flag, reading a missing key as true, so the first click on a sport disables
	 * it. apply() updates the in-memory preferences at once, so updateSportIcons already sees the
	 * new value.
	 */
	private void toggleSport(String sport)
	{
		Boolean sportState = prefs.getBoolean(sport, true);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(sport, !sportState);
		editor.apply();

		updateSportIcons();
	}
	
	private void updateDateText(EditText editText, Calendar calendar) {
		editText.setText(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(calendar.getTime()));
	}
}
