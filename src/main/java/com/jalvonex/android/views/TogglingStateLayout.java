/*
 * Layout that puts its children into an enabled, dimmed or loading look. Dimming saves each
 * child's alpha before setting it to 0.1, and children added later are dimmed as well. While
 * dimmed, the layout takes all touch events so the children get none. LOADING also adds a centred
 * progress bar, which is kept on top of later children and is never dimmed.
 */
package com.jalvonex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.WeakHashMap;

/**
 * A layout that automatically handles spinners/disabled states for its children, without having to add them
 */
public class TogglingStateLayout extends FrameLayout {

	public enum State {
		DEFAULT,
		DISABLED,
		LOADING
	}

	/**
	 * Holds each child's alpha from before dimming. Weak keys let removed children be collected,
	 * and restoreAlphas clears the map.
	 */
	private WeakHashMap<View, Float> originalAlphas;

	private Context context;
	private boolean dimmed;
	private ProgressBar progressBar;
	private State state;

	public TogglingStateLayout(Context context) {
		super(context);
		init(context, null, 0);
	}

	public TogglingStateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public TogglingStateLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public void init(Context context, AttributeSet attrs, int defStyle) {
		this.context = context;
		this.state = State.DEFAULT;
		this.dimmed = false;
		this.originalAlphas = new WeakHashMap<View, Float>();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true while dimmed takes every touch away from the children in DISABLED and
		// LOADING.
		return dimmed || super.onInterceptTouchEvent(ev);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (dimmed) {
			dimView(child);
		}

		// Keeps the spinner above any child added after it.
		if (progressBar != null && child != progressBar) {
			progressBar.bringToFront();
		}
	}

	private void dimView(View child) {
		// The progress bar is skipped, so it stays fully visible even when it is added while the
		// layout is dimmed.
		if (child != progressBar) {
			originalAlphas.put(child, child.getAlpha());
			child.setAlpha(0.1f);
		}
	}

	private void dimChildren() {
		// The flag makes a second call a no-op, so moving from DISABLED to LOADING does not save
		// the 0.1 alpha as the original value.
		if (!dimmed) {
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				dimView(child);
			}
			dimmed = true;
		}
	}

	private void restoreAlphas() {
		if (dimmed) {
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				Float alpha = originalAlphas.get(child);
				// Children added after dimming without a saved value are left at their current
				// alpha.
				if (alpha != null) {
					child.setAlpha(alpha);
				}
			}
			originalAlphas.clear();
			dimmed = false;
		}
	}

	private void removeProgressBar() {
		if (progressBar != null) {
			removeView(progressBar);
			progressBar = null;
		}
	}

	private void addProgressBar() {
		if (progressBar == null) {
			progressBar = new ProgressBar(context);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			addView(progressBar, params);
		}
	}

	public void setState(State newState) {
		// Setting the current state again does nothing. DEFAULT undoes dimming and removes the
		// spinner, DISABLED dims without a spinner, and LOADING dims and adds one.
		if (newState != state) {
			switch (newState) {
				case DEFAULT:
					restoreAlphas();
					removeProgressBar();
					break;
				case DISABLED:
					dimChildren();
					removeProgressBar();
					break;
				case LOADING:
					dimChildren();
					addProgressBar();
					break;
			}
			state = newState;
		}
	}
}
