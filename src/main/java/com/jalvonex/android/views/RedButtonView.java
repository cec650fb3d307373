/*
 * Red button control for a run whose look follows a State. setState fades the action text,
 * rescales the background, starts or ends a looping colour animator, shows the GPS panel and
 * slides the logo, then stores the new state. setCounter drives the COUNTDOWN phase, pulsing the
 * background for each number and moving to CAPTURE at zero. A click on the background is passed to
 * the listener according to the current state, so callers must keep the state current for onStart,
 * onGo and onCapture to fire.
 */
package com.jalvonex.android.views;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvonex.android.R;

public class RedButtonView extends FrameLayout implements View.OnClickListener {

	public enum State {
		START,
		GPS,
		GO,
		COUNTDOWN,
		CAPTURE,
		SAVING
	}

	public interface OnRedButtonPressedListener {
		void onGo();
		void onStart();
		void onCapture();
	}

	/**
	 * Starts as START, which is what onClick reads to choose a callback and what setState compares
	 * against to skip repeated calls.
	 */
	private State state = State.START;

    private final View background;
	private final TextView actionText;
	private final View gpsLayout;
	private final TextView gpsStatusText;
	private final View recordingInfoLayout;
	private final TextView durationText;
	private final TextView speedText;

	private ValueAnimator colorAnimator;
	private ObjectAnimator logoAnimator;

	private OnRedButtonPressedListener onPressedListener;

	public RedButtonView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RedButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflate(context, R.layout.redbutton, this);

		background = findViewById(R.id.background);
		// 0.6 is the resting scale that setState animates back to for every state except CAPTURE,
		// so the view starts in that same resting size.
		background.setScaleX(0.6f);
		background.setScaleY(0.6f);

		background.setOnClickListener(this);

		View logoView = findViewById(R.id.logo);

		actionText = (TextView) findViewById(R.id.action);

		gpsLayout = findViewById(R.id.gps_layout);
		gpsStatusText = (TextView) findViewById(R.id.gps_status);

		recordingInfoLayout = findViewById(R.id.recording_info_layout);
		durationText = (TextView) findViewById(R.id.duration);
		speedText = (TextView) findViewById(R.id.speed);

		// Interpolates red to green over 750 ms and restarts forever; it only stops when ended or
		// cancelled.
		colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.parseColor("#FF0000"), Color.parseColor("#00993a"));
		colorAnimator.setDuration(750);
		colorAnimator.setRepeatMode(ValueAnimator.RESTART);
		colorAnimator.setRepeatCount(ValueAnimator.INFINITE);

		// Moves the logo up by the logo_top_margin dimension; setState plays it forward for GPS
		// and reverses it for other states.
		logoAnimator = ObjectAnimator.ofFloat(logoView, View.TRANSLATION_Y, 0f, -getResources().getDimension(R.dimen.logo_top_margin));
		logoAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Keep the button square, using the measured width
		final int width = getMeasuredWidth();
		setMeasuredDimension(width, width);
		// Measures the children again with the square size as an upper bound, so they lay out
		// inside the width by width box.
		super.onMeasure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The colour loop only runs while the view is attached; onDetachedFromWindow cancels it.
		colorAnimator.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		colorAnimator.cancel();
	}

	public void setOnRedButtonPressedListener(OnRedButtonPressedListener onPressedListener) {
		this.onPressedListener = onPressedListener;
	}

	// animations
	public void setState(State newState) {
		// Returning early keeps repeated calls with the same state from restarting the fades and
		// scale animation.
		if ( newState == state ) {
			return;
		}

		// SAVING uses the smaller text size and every other state uses the normal one, because
		// setState writes the size on every change.
		actionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(newState == State.SAVING ? R.dimen.redbutton_text_small : R.dimen.redbutton_text_normal));

		actionText.clearAnimation();
		// The action text fades out only in GPS, where the satellite panel fades in over the same
		// area.
		actionText.animate().alpha(newState == State.GPS ? 0f : 1f).start();

		// CAPTURE shrinks the background to 0.5; all other states return it to the 0.6 resting
		// scale.
		float endScale = newState == State.CAPTURE ? 0.5f : 0.6f;

		background.clearAnimation();
		background.animate()
				.alpha(1)
				.scaleX(endScale)
				.scaleY(endScale)
				.setDuration(900)
				.start();

		// The colour loop runs only in START and GO; any other state ends it.
		if ( newState == State.START || newState == State.GO ) {
			if ( !colorAnimator.isStarted() ) {
				colorAnimator.start();
			}
		} else {
			if ( colorAnimator.isStarted() ) {
				colorAnimator.end();
			}
		}

		gpsLayout.clearAnimation();
		gpsLayout.animate().alpha(newState == State.GPS ? 1f : 0f).start();

		if ( newState == State.GPS ) {
			// Starts the slide unless the logo is already fully moved up and idle, and the else
			// branch reverses it unless it is already back at 0 and idle, so settled positions are
			// not replayed.
			if ( !(logoAnimator.getAnimatedFraction() == 1.0f && !logoAnimator.isStarted()) ) {
				logoAnimator.start();
			}
		} else {
			if ( !(logoAnimator.getAnimatedFraction() == 0.0f && !logoAnimator.isStarted()) ) {
				logoAnimator.reverse();
			}
		}

		recordingInfoLayout.setVisibility(newState == State.CAPTURE ? View.VISIBLE : View.GONE);

		switch (newState) {
			case START:
				actionText.setText(R.string.new_run_action_start);
				break;
			case GPS:
				// GPS shows the satellite line at 0 until setGpsSatellites reports a real count.
				setGpsSatellites(0);
				break;
			case GO:
				actionText.setText(R.string.new_run_action_go);
				break;
			case SAVING:
				actionText.setText(R.string.saving);
				break;
			case CAPTURE:
				actionText.setText(R.string.new_run_action_stop);
				break;
		}

		this.state = newState;
	}

	public void setGpsSatellites(int count) {
		// The count fills the gps_signal resource format string.
		gpsStatusText.setText(String.format(getResources().getString(R.string.gps_signal), count));
	}

	public void setCounter(int count) {
		// The first call moves into COUNTDOWN; later calls skip this because the state already
		// matches.
		if ( state != State.COUNTDOWN ) {
			setState(State.COUNTDOWN);
		}

		// Each positive number restores the text size and resets the background to 0.6 and full
		// alpha, then grows it to 1 while it fades out after 150 ms. Calling 3, 2, 1, 0 shows
		// three pulses and then CAPTURE.
		if ( count > 0 ) {
			actionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.redbutton_text_normal));
			actionText.setText(String.valueOf(count));
			background.setScaleX(0.6f);
			background.setScaleY(0.6f);
			background.setAlpha(1);
			background.animate()
					.alpha(0)
					.scaleX(1)
					.scaleY(1)
					.setStartDelay(150)
					.setDuration(500)
					.setInterpolator(new DecelerateInterpolator(0.5f))
					.start();
		} else {
			setState(State.CAPTURE);
		}
	}

	@Override
	public void onClick(View v) {
		if ( onPressedListener != null ) {
			// Only START, GO and CAPTURE call the listener; a click in GPS, COUNTDOWN or SAVING
			// does nothing.
			switch(state) {
				case START:
					onPressedListener.onStart();
					break;
				case GO:
					onPressedListener.onGo();
					break;
				case CAPTURE:
					onPressedListener.onCapture();
			}
		}
	}
}
