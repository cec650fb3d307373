/*
 * Puts a full-size, click-absorbing overlay with a centred progress bar over a ViewGroup, and
 * takes it off again. The show and hide methods accept any View; they log and do nothing if it is
 * not a ViewGroup, and otherwise pass it to add and remove. Those find the overlay by its fixed id
 * R.id.invoked_loading_spinner.
 */
package com.jalvonex.android.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.jalvonex.android.R;
import com.jalvonex.android.application.JalvonexAndroid;

public class LoadingSpinner
{
	public static void hideLoadingSpinner(View view)
	{
		if (view != null)
		{
			if (!(view instanceof ViewGroup))
				Log.e("Invalid argument", "LoadingSpinner.hideLoadingSpinner called with a non-GroupView view");
			else
				removeLoadingSpinner((ViewGroup) view);
		}
	}

	public static void removeLoadingSpinner(ViewGroup view)
	{
		if (view != null)
		{
			// findViewById searches all descendants, but removeView only detaches a direct child,
			// so the overlay must have been added straight to this group. Each call removes one
			// overlay, so two shows need two hides.
			View spinner = view.findViewById(R.id.invoked_loading_spinner);

			if (spinner != null)
				view.removeView(spinner);
		}
	}

	public static void showLoadingSpinner(View view)
	{
		if (view != null)
		{
			if (!(view instanceof ViewGroup))
				Log.e("Invalid argument", "LoadingSpinner.showLoadingSpinner called with a non-GroupView view");
			else
				addLoadingSpinner((ViewGroup) view);
		}
	}

	@SuppressWarnings("deprecation")
	public static void addLoadingSpinner(ViewGroup view)
	{
		if (view != null)
		{
			// Needs a current activity as the context for the new views; without one nothing is
			// added.
			Activity activity = JalvonexAndroid.getCurrentActivity();

			if (activity != null)
			{
				FrameLayout spinnerContainer = new FrameLayout(activity);
				spinnerContainer.setId(R.id.invoked_loading_spinner);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					spinnerContainer.setBackground(new ColorDrawable(ContextCompat.getColor(activity,
							R.color.loading_spinner_background)));
				else
					spinnerContainer.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity,
							R.color.loading_spinner_background)));

				// Clickable so taps land on the overlay rather than on the views beneath it.
				spinnerContainer.setClickable(true);

				ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

				ProgressBar progressBar = new ProgressBar(activity);
				FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				progressBarParams.gravity = Gravity.CENTER;

				spinnerContainer.addView(progressBar, progressBarParams);
				// Match-parent params size the overlay to the group. Where it sits depends on the
				// group's layout type; a FrameLayout draws the last added child on top.
				view.addView(spinnerContainer, viewParams);
			}
		}
	}
}
