/*
 * Shows a dialog anchored to the bottom of the screen that lists six sports, each as an icon and a
 * label, and reports the one the user taps. Callers set the listener, and optionally the current
 * sport, before the view is built. onCreateView(...) looks up the views, gives each sport row a
 * SportTouchListener that carries that listener, and paints the rows through updateSportIcons.
 * Releasing a touch on a row reports its SportType and dismisses the dialog, while releasing on
 * the header only dismisses it. onActivityCreated(Bundle) sizes the window to the full display width and three
 * quarters of its height.
 */
package com.jalvonex.android.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvonex.android.R;
import com.jalvonex.android.model.Run.SportType;

public class SportSelectDialogFragment extends DialogFragment {

	private RelativeLayout headerLayout;
	private ImageView skiAlpinIcon;
	private ImageView skiRandoIcon;
	private ImageView skiFondIcon;
	private ImageView bikeIcon;
	private ImageView snowboardIcon;
	private ImageView otherIcon;
	private TextView skiAlpinLabel;
	private TextView skiRandoLabel;
	private TextView skiFondLabel;
	private TextView bikeLabel;
	private TextView snowboardLabel;
	private TextView otherLabel;

	/**
	 * Sport to highlight. When it is null, updateSportIcons highlights SKI instead. setSportType
	 * only stores the value, so updateSportIcons must run again for the change to show.
	 */
	private SportType sportType;
	/**
	 * Read once in onCreateView(...) and copied into every SportTouchListener, so setListener has to be
	 * called before the view is built for taps to reach it.
	 */
	private SportSelectListener listener;

	public interface SportSelectListener {
		void onSportSelected(SportType sportType);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		WindowManager.LayoutParams wlp = getDialog().getWindow()
				.getAttributes();

		getDialog().getWindow().setBackgroundDrawableResource(
				R.color.dialog_color);

		// getMetrics fills this object in place with the full display size in pixels, which the
		// width and height below are taken from.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getDialog().getWindow()
				.getWindowManager()
				.getDefaultDisplay()
				.getMetrics(displaymetrics);

		// dialog sits at the bottom and covers three quarters of the screen height
		wlp.gravity = Gravity.BOTTOM;
		// The float product is truncated by intValue. A 1920 px display gives 1440, and a 1001 px
		// display gives 750.75, which becomes 750.
		wlp.height = Float.valueOf(displaymetrics.heightPixels * 0.75f).intValue();
		wlp.width = displaymetrics.widthPixels;
		// Assigning gravity, height and width to wlp takes effect only once setAttributes hands
		// the parameters back to the window.
		getDialog().getWindow().setAttributes(wlp);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.select_sport_dial_fragment,
				null, false);

		View skiAlpinLayout = view.findViewById(R.id.ski_alpin_layout);
		View skiRandoLayout = view.findViewById(R.id.ski_rando_layout);
		View bikeLayout = view.findViewById(R.id.velo_layout);
		View otherLayout = view.findViewById(R.id.other_layout);
		View snowboardLayout = view.findViewById(R.id.snowboard_layout);
		View skiFondLayout = view.findViewById(R.id.ski_fond_layout);
		skiAlpinIcon = (ImageView) view.findViewById(R.id.ski_alpin_sport);
		skiFondIcon = (ImageView) view.findViewById(R.id.ski_fond_sport);
		snowboardIcon = (ImageView) view.findViewById(R.id.snowboard_sport);
		skiRandoIcon = (ImageView) view.findViewById(R.id.ski_rando_sport);
		bikeIcon = (ImageView) view.findViewById(R.id.velo_sport);
		otherIcon = (ImageView) view.findViewById(R.id.other_sport);
		headerLayout = (RelativeLayout) view.findViewById(R.id.header_layout);
		skiAlpinLabel = (TextView) view.findViewById(R.id.ski_alpin_sport_label);
		skiFondLabel = (TextView) view.findViewById(R.id.ski_fond_sport_label);
		snowboardLabel = (TextView) view.findViewById(R.id.snowboard_sport_label);
		skiRandoLabel = (TextView) view.findViewById(R.id.ski_rando_sport_label);
		bikeLabel = (TextView) view.findViewById(R.id.velo_sport_label);
		otherLabel = (TextView) view
				.findViewById(R.id.other_sport_label);
		
		
		// Each row gets its own listener instance holding the SportType it reports. The listener
		// field's value at this moment is captured, even if it is null.
		skiAlpinLayout.setOnTouchListener(new SportTouchListener(SportType.SKI, listener));
		skiRandoLayout.setOnTouchListener(new SportTouchListener(SportType.SKI_TOURING, listener));
		bikeLayout.setOnTouchListener(new SportTouchListener(SportType.BICYCLE, listener));
		otherLayout.setOnTouchListener(new SportTouchListener(SportType.OTHER, listener));
		snowboardLayout.setOnTouchListener(new SportTouchListener(SportType.SNOWBOARD, listener));
		skiFondLayout.setOnTouchListener(new SportTouchListener(SportType.CROSS_COUNTRY_SKIING, listener));
		
		
		headerLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the release dismisses the dialog. Returning true for every event, including
				// ACTION_DOWN, is what lets the header receive the later ACTION_UP.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					getDialog().dismiss();
				}
				return true;
			}
		});

		// Runs here because the icon and label fields it touches are assigned just above. Calling
		// it before onCreateView(...) would dereference null fields.
		updateSportIcons();
		
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); 

		return view;
	}
	
	/**
	 * Works in two passes. It first resets every icon to its grey drawable and every label to dark
	 * grey, then switches only the entry matching sportType to the red drawable and red text, so
	 * at most one sport is highlighted. For example, SNOWBOARD leaves five grey rows and a red
	 * snowboard row.
	 */
	public void updateSportIcons() {
		skiAlpinIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_sport_40x40_ski_alpin_gris_2x));
		skiRandoIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_sport_40x40_ski_rando_gris_2x));
		bikeIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_sport_40x40_bike_gris_2x));
		otherIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_sport_40x40_autres_gris_2x));
		snowboardIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_sport_40x40_snowboard_gris_2x));
		skiFondIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_sport_40x40_ski_fond_gris_2x));

		skiAlpinLabel.setTextColor(getResources().getColor(R.color.jalvonex_darkgrey));
		skiFondLabel.setTextColor(getResources().getColor(R.color.jalvonex_darkgrey));
		snowboardLabel.setTextColor(getResources().getColor(R.color.jalvonex_darkgrey));
		skiRandoLabel.setTextColor(getResources().getColor(R.color.jalvonex_darkgrey));
		bikeLabel.setTextColor(getResources().getColor(R.color.jalvonex_darkgrey));
		otherLabel.setTextColor(getResources().getColor(R.color.jalvonex_darkgrey));
		
		// With no sport set, SKI is shown as the selection. A SportType outside the six cases
		// falls to default and leaves every row grey.
		if (sportType != null) {
			switch (sportType) {
			case BICYCLE:
				bikeIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_sport_40x40_bike_rouge_2x));
				bikeLabel.setTextColor(getResources().getColor(R.color.jalvonex_red));
				break;
			case CROSS_COUNTRY_SKIING:
				skiFondIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_sport_40x40_ski_fond_rouge_2x));
				skiFondLabel.setTextColor(getResources().getColor(R.color.jalvonex_red));
				break;
			case OTHER:
				otherIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_sport_40x40_autres_rouge_2x));
				otherLabel.setTextColor(getResources().getColor(R.color.jalvonex_red));
				break;
			case SKI:
				skiAlpinIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_sport_40_40_ski_alpin_rouge_2x));
				skiAlpinLabel.setTextColor(getResources().getColor(R.color.jalvonex_red));
				break;
			case SKI_TOURING:
				skiRandoIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_sport_40x40_ski_rando_rouge_2x));
				skiRandoLabel.setTextColor(getResources().getColor(R.color.jalvonex_red));
				break;
			case SNOWBOARD:
				snowboardIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_sport_40x40_snowboard_rouge_2x));
				snowboardLabel.setTextColor(getResources().getColor(R.color.jalvonex_red));
				break;
			default:
				break;
			}
		} else {
			skiAlpinIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_sport_40_40_ski_alpin_rouge_2x));
			skiAlpinLabel.setTextColor(getResources().getColor(R.color.jalvonex_red));
		}
	}

	public void setListener(SportSelectListener listener) {
		this.listener = listener;
	}

	public void setSportType(SportType sportType) {
		this.sportType = sportType;
	}
	
	/**
	 * Reports one fixed sport when a touch on its row is released. It returns true for every event
	 * so that the row keeps receiving the gesture through to ACTION_UP.
	 */
	private class SportTouchListener implements View.OnTouchListener {

		SportType sportType;
		SportSelectListener listener;

		public SportTouchListener(SportType sportType,
				SportSelectListener listener) {
			this.sportType = sportType;
			this.listener = listener;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// With no listener, releasing on a sport row neither reports a sport nor dismisses
				// the dialog, but the event is still consumed.
				if (listener != null) {
					listener.onSportSelected(sportType);
					getDialog().dismiss();
				}
			}
			return true;
		}
		
	}
}
