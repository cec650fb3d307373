/*
 * Live panel shown during a run, with bold place, speed, time and distance values and a sport icon
 * pair. Callers push new values through the setters, which format them into the text views.
 * animateIn slides the value panel up, fades in the small sport icon, and lifts and fades out the
 * large copy of the icon. setSportIcon keeps the small and large icons matched to the same sport.
 */
package com.jalvonex.android.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonex.android.R;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.ui.Units;

import java.text.DecimalFormat;

public class RunRealtimeDetails extends FrameLayout {

	private TextView distanceText;
	private TextView placeText;
	private TextView speedText;
	private TextView timeText;
	private ImageView sportIcon;
	private ImageView sportIconLarge;
	private View rootView;
	/**
	 * At least one integer digit and two decimals, for example 0.5 becomes "0.50".
	 */
	private DecimalFormat distanceFormat = new DecimalFormat("#0.00");
	private View slideInLayout;

	public RunRealtimeDetails(Context context) {
		this(context, null, 0);
	}

	public RunRealtimeDetails(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RunRealtimeDetails(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		rootView = inflate(context, R.layout.run_realtime_details, this);
		placeText = (TextView) rootView.findViewById(R.id.place_value);
		speedText = (TextView) rootView.findViewById(R.id.speed_value);
		timeText = (TextView) rootView.findViewById(R.id.time_value);
		distanceText = (TextView) rootView.findViewById(R.id.distance_value);
		sportIcon = (ImageView) rootView.findViewById(R.id.sport_header_icon);
		sportIconLarge = (ImageView) rootView.findViewById(R.id.sport_header_icon_large);
		slideInLayout = rootView.findViewById(R.id.slide_in);

		placeText.setTypeface(null, Typeface.BOLD);
		speedText.setTypeface(null, Typeface.BOLD);
		timeText.setTypeface(null, Typeface.BOLD);
		distanceText.setTypeface(null, Typeface.BOLD);
		// The alpine ski icon is shown until setSportIcon is called.
		sportIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_sport_40_40_ski_alpin_rouge));
	}

	/**
	 * Call each time the panel is shown; the large icon's alpha and position are reset first so it
	 * can slide and fade out again.
	 */
	public void animateIn() {
		// The large icon ends each run of this method at alpha 0 and translated up, so both values
		// go back to the start before the animators read them.
		resetLargeIconAlpha();
		sportIconLarge.setTranslationY(0f);

		Animation slideInAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.slide_in_up);
		Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		fadeInAnimation.setDuration(500);
		slideInAnimation.setDuration(500);
		slideInLayout.startAnimation(slideInAnimation);
		sportIcon.startAnimation(fadeInAnimation);

		// The large icon moves to 300 px above its resting place while alphaAnimator fades it to
		// 0; the set plays both together.
		ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(sportIconLarge, "translationY", -300f);
		translateAnimator.setDuration(500);

		ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(sportIconLarge, "alpha", 0f);
		translateAnimator.setDuration(400);
		translateAnimator.setStartDelay(100);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(translateAnimator).with(alphaAnimator);
		animatorSet.start();
		animatorSet.setupStartValues();

		// The root is made visible after the animations are started.
		rootView.setVisibility(View.VISIBLE);
	}

	private void resetLargeIconAlpha() {
		sportIconLarge.setAlpha(1f);
	}

	public void setSpeed(float speed) {
		// Formats the speed with the configuration locale, after converting it with Units and
		// adding the current unit label.
		speedText.setText(String.format(getResources().getConfiguration().locale,
				getResources().getString(R.string.new_run_speed), Units.convertSpeed(
						speed), Units.getCurrentUnitLabel()));
	}

	public void setDuration(long duration) {
		// Milliseconds become whole minutes and leftover seconds, for example 125000 gives 125 s,
		// shown as 2 min 5 s. Minutes are not wrapped into hours, so 3700000 gives 61 min 40 s.
		long seconds = duration / 1000;
		long second = seconds % 60;
		long minutes = seconds / 60;

		timeText.setText(String.format(getResources().getString(R.string.new_run_duration), minutes, second));
	}

	public void setPlace(String place) {
		placeText.setText(place);
	}

	public void setSportIcon(Run.SportType sportType) {
		Drawable mainIcon = null;
		Drawable secondaryIcon = null;
		// Each listed sport sets a small icon and its 3x version for the large view.
		switch(sportType) {

			case BICYCLE:
				mainIcon = getResources().getDrawable(R.drawable.icon_sport_40x40_bike_rouge);
				secondaryIcon = getResources().getDrawable(R.drawable.icon_sport_40x40_bike_rouge_3x);
				break;
			case CROSS_COUNTRY_SKIING:
				mainIcon = getResources().getDrawable(R.drawable.icon_sport_40x40_ski_fond_rouge);
				secondaryIcon = getResources().getDrawable(R.drawable.icon_sport_40x40_ski_fond_rouge_3x);
				break;
			case OTHER:
				mainIcon = getResources().getDrawable(R.drawable.icon_sport_40x40_autres_rouge);
				secondaryIcon = getResources().getDrawable(R.drawable.icon_sport_40x40_autres_rouge_3x);
				break;
			case SKI:
				mainIcon = getResources().getDrawable(R.drawable.icon_sport_40_40_ski_alpin_rouge);
				secondaryIcon = getResources().getDrawable(R.drawable.icon_sport_40_40_ski_alpin_rouge_3x);
				break;
			case SKI_TOURING:
				mainIcon = getResources().getDrawable(R.drawable.icon_sport_40x40_ski_rando_rouge);
				secondaryIcon = getResources().getDrawable(R.drawable.icon_sport_40x40_ski_rando_rouge_3x);
				break;
			case SNOWBOARD:
				mainIcon = getResources().getDrawable(R.drawable.icon_sport_40x40_snowboard_rouge);
				secondaryIcon = getResources().getDrawable(R.drawable.icon_sport_40x40_snowboard_rouge_3x);
				break;
		}
		// A sport type without a case leaves both icons unchanged.
		if (mainIcon != null) {
			sportIcon.setImageDrawable(mainIcon);
			sportIconLarge.setImageDrawable(secondaryIcon);
		}
	}

	public void setDistance(float distance) {
		String unit = " M";
		// Values above 100 are divided by 1000 and labelled KM, for example 2500 gives "2.50" with
		// KM. Values of 100 or less keep M, so 80 gives "80.00" with M.
		if (distance > 100) {
			unit = " KM";
			distance = distance / 1000;
		}
		String text = distanceFormat.format(distance);
		distanceText.setText(text + " " + unit);
	}
}
