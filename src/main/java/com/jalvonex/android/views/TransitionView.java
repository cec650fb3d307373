/*
 * Full-screen transition built on one clip view. EXPEND grows it from a small faded dot to 3x size
 * and then notifies the listener. REDUCE first shifts it up and then shrinks it from 2x to a dot.
 * Each transition hides the clip view when its animation ends.
 */
package com.jalvonex.android.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.jalvonex.android.R;

public class TransitionView extends FrameLayout {

	public enum TransitionType {
		EXPEND, REDUCE
	}

	public interface TransitionListener {
		void onTransitionFinished(TransitionType type);
	}

	public View clipView;
	/**
	 * Called only at the end of an EXPEND transition.
	 */
	public TransitionListener listener;

	public TransitionView(Context context) {
		this(context, null, 0);
	}

	public TransitionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TransitionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		View rootView = inflate(context, R.layout.transition_view, this);
		clipView = rootView.findViewById(R.id.clip);
	}

	/**
	 * Start the animation with a specific type
	 * @param type the transition to run
     */
	public void startTransition(final TransitionType type) {
		switch(type) {
			case EXPEND:
				// Starts at 0.1 scale and 0.2 alpha, then grows to 3x and full alpha over 500 ms
				// after a 15 ms delay.
				clipView.setVisibility(View.VISIBLE);
				clipView.setAlpha(0.2f);
				clipView.setScaleX(0.1f);
				clipView.setScaleY(0.1f);

				clipView.animate()
						.alpha(1f)
						.scaleX(3f)
						.scaleY(3f)
						.setStartDelay(15)
						.setDuration(500)
						.setInterpolator(new LinearInterpolator())
						.setListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								clipView.setVisibility(View.GONE);
								// EXPEND is the only transition that calls the listener.
								listener.onTransitionFinished(type);
							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}
						})
						.start();
				break;

			case REDUCE:
				// A 1 ms animation moves the clip view 180 px up before the shrink begins.
				ObjectAnimator animator = ObjectAnimator.ofFloat(clipView, "translationY", -180f);
				animator.setDuration(1);
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.play(animator);
				animatorSet.start();

				clipView.setVisibility(View.VISIBLE);
				clipView.setAlpha(1f);
				// Starts at 2x and shrinks to 0.1x over 500 ms; alpha stays at 1 throughout.
				clipView.setScaleX(2f);
				clipView.setScaleY(2f);

				clipView.animate()
						.alpha(1f)
						.scaleX(0.1f)
						.scaleY(0.1f)
						.setStartDelay(15)
						.setDuration(500)
						.setInterpolator(new LinearInterpolator())
						.setListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// REDUCE only hides the view and does not notify the listener.
								clipView.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}
						})
						.start();
				break;
		}
	}

	/**
	 * Set the listener for the transition callbacks
	 * @param listener the listener notified when an expand transition ends
     */

	public void setTransitionListener(TransitionListener listener) {
		this.listener = listener;
	}
}
