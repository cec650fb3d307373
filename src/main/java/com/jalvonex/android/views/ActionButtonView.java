/*
 * A round action button that switches its label and icon between a start state and a stop state.
 * Clicks on its background reach a listener together with the current state. showStartState and
 * showStopState set that state, grow the background from its reset size, fade in the icon and
 * text, and slide the logo upward. The listener must be set before the first click.
 */
package com.jalvonex.android.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonex.android.R;

public class ActionButtonView extends FrameLayout implements View.OnClickListener {
    /**
     * Records whether the start state has already been shown. From the second time on, the logo
     * first jumps down and then slides back up.
     */
    private boolean startShown = false;
    private final ImageView logo;
    private final ImageView playIcon;
    private final TextView startText;
    private final View background;
    private ActionState state;
    private OnStartPushListener startPushListener;
    private Typeface typeface;
    private Animation fadeIn;
    private ObjectAnimator slideInAnimator;
    private ObjectAnimator slideOutAnimator;

    public ActionButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.action_button, this);
        logo = (ImageView) findViewById(R.id.logo);
        playIcon = (ImageView) findViewById(R.id.icon_play);
        startText = (TextView) findViewById(R.id.start_text);
        background = findViewById(R.id.background);
        background.setOnClickListener(this);
        fadeIn = AnimationUtils.loadAnimation(context, R.anim.my_fade_in);
        playIcon.setScaleX(0.7f);
        playIcon.setScaleY(0.7f);
        // Moves the logo to translationY -200 over 500 ms. slideOutAnimator jumps it to +200 in 1
        // ms, so a repeated slide-in starts from below.
        slideInAnimator = ObjectAnimator.ofFloat(logo, "translationY", -200);
        slideInAnimator.setDuration(500);
        slideOutAnimator = ObjectAnimator.ofFloat(logo, "translationY", 200);
        slideOutAnimator.setDuration(1);
    }

    public ActionButtonView(Context context) {
        this(context, null, 0);
    }

    public ActionButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Shrinks the background to 20% and the play icon to 70%, the sizes that showStartState grows
     * from.
     */
    public void resetScale() {
        playIcon.setScaleX(0.7f);
        playIcon.setScaleY(0.7f);
        background.setScaleX(0.2f);
        background.setScaleY(0.2f);
    }

    public void showStartState() {
        resetScale();
        AnimatorSet animatorSet = new AnimatorSet();
        if(startShown) {
            // Example: on a second showStartState the logo jumps to +200 in 1 ms, then slides to
            // -200 over 500 ms.
            animatorSet.play(slideOutAnimator).before(slideInAnimator);
        } else {
            animatorSet.play(slideInAnimator);
        }
        startShown = true;
        state = ActionState.START;
        startText.setText(R.string.new_run_action_start);
        playIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_start_2x));
        setVisibility(VISIBLE);
        background.setAlpha(1);
        // The background grows to full size over 500 ms after a 15 ms delay; its alpha is already
        // 1.
        background.animate().alpha(1).scaleX(1f).scaleY(1f).setStartDelay(15).setDuration(500).setInterpolator(new DecelerateInterpolator(0.5f)).start();
        playIcon.startAnimation(fadeIn);
        startText.startAnimation(fadeIn);
        animatorSet.start();
    }

    public void showStopState() {
        state = ActionState.STOP;
        startText.setText(R.string.new_run_action_stop);
        playIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_stop_2x));
        setVisibility(VISIBLE);
        background.setAlpha(1);
        background.animate().alpha(1).scaleX(1f).scaleY(1f).setStartDelay(15).setDuration(500).setInterpolator(new DecelerateInterpolator(0.5f)).start();
        // Uses a view property animation rather than the shared animators, and ends at the same
        // -200 offset as slideInAnimator.
        logo.animate().translationY(-200).setDuration(500).setInterpolator(new DecelerateInterpolator(0.5f)).start();
        playIcon.startAnimation(fadeIn);
        startText.startAnimation(fadeIn);
    }

    public void setOnStartPush(OnStartPushListener listener) {
        startPushListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Passes the state shown at the moment of the click, so the listener decides whether this
        // click starts or stops.
        startPushListener.onAction(state);
    }

    public void setFont(Typeface typeface) {
        this.typeface = typeface;
        startText.setTypeface(typeface);
    }

    public enum ActionState {
        START, STOP
    }

    public interface OnStartPushListener {
        void onAction(ActionState actionState);
    }
}
