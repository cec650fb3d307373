/*
 * Opens system screens for a package whose name comes from a string resource: its app-details
 * settings page or its store page. Both methods do nothing when there is no current activity.
 */
package com.jalvonex.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.jalvonex.android.application.JalvonexAndroid;

public class IntentUtils
{
	public static void openAppSettings(int packageNameRes)
	{
		Activity activity = JalvonexAndroid.getCurrentActivity();
		
		if(activity != null)
		{
			String packageName = activity.getResources().getString(packageNameRes);
			// Settings expects a package: URI naming the app whose details page it opens.
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
			activity.startActivity(intent);
		}
	}
	
	public static void openMarketPage(int packageNameRes)
	{
		Activity activity = JalvonexAndroid.getCurrentActivity();
		
		if(activity != null)
		{
			// Needs a store app that handles market: links; without one, nothing is opened.
			String uri = "market://details?id=" + activity.getResources().getString(packageNameRes);
			Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			try
			{
				activity.startActivity(appStoreIntent);
			}
			catch (ActivityNotFoundException ignored)
			{
			}
		}
	}
}
