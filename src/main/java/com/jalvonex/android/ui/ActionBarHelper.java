/*
 * Static helpers that change the custom view set on an activity's action bar: the text of its
 * title view and its left padding.
 */
package com.jalvonex.android.ui;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;

public class ActionBarHelper
{
	/***************************** PUBLIC METHODS ********************************/
	// Set the title of the label.
	public static void setActionBarTitle(Activity activity, String title)
	{
		// Needs a custom view on the action bar that contains R.id.action_bar_title; without one,
		// this throws on null.
		View view = activity.getActionBar().getCustomView();
		TextView txt = (TextView)(view.findViewById(R.id.action_bar_title));
		txt.setText(title);
	}
	
	public static void setActionBarPadding(FragmentActivity activity)
	{
		View view = activity.getActionBar().getCustomView();
		view.setPadding(25, 0, 0, 0);
	}
	
	public static void setActionBarPaddingFor(FragmentActivity activity, MainMenuActivity.Section section)
	{
		View view = activity.getActionBar().getCustomView();

		// Sections not listed here leave the padding unchanged.
		switch (section)
		{
			case COMMUNITY:
			case NEWRUN:
            case HISTORY:
				view.setPadding(-105, 0, 0, 0);
				break;
			case SETTINGS:
				view.setPadding(25, 0, 0, 0);
				break;
		}
	}
}
