/*
 * Full-size signal screen with a single logo image; each show method swaps the logo and background
 * colour together and then makes the view visible.
 */
package com.jalvonex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvonex.android.R;

public class SignalSpinnerView extends FrameLayout {

	private View rootView;
	private ImageView logoView;

	public SignalSpinnerView(Context context) {
		this(context, null, 0);
	}

	public SignalSpinnerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SignalSpinnerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		rootView = inflate(context, R.layout.signal_spinner, this);
		logoView = (ImageView) rootView.findViewById(R.id.signal_logo);
	}

	/**
	 * Grey background with the tab logo.
	 */
	public void showTabLogo() {
		logoView.setImageDrawable(getResources().getDrawable(R.drawable.logo_jalvonex_tab_2x));
		rootView.setBackgroundColor(getResources().getColor(R.color.background_grey_2));
		setVisibility(VISIBLE);
	}

	/**
	 * Red background with the red logo.
	 */
	public void showRedLogo() {
		logoView.setImageDrawable(getResources().getDrawable(R.drawable.logo_jalvonex_2x));
		rootView.setBackgroundColor(getResources().getColor(R.color.jalvonex_red));
		setVisibility(VISIBLE);
	}
}
