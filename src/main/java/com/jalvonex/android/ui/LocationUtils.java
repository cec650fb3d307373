/*
 * Wraps two location-related services: reverse geocoding a coordinate into a short place name, and
 * checking Google Play services. PlayServicesError reads the current availability status when it
 * is built and turns it into a DialogConfig. Its show() hands that config to DialogHelper, which
 * may defer it until an activity is available. The Prompt variants offer a yes button that opens
 * either the Play services settings page or its store page through IntentUtils.
 */
package com.jalvonex.android.ui;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jalvonex.android.R;
import com.jalvonex.android.application.JalvonexAndroid;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.ui.DialogHelper.DialogConfig;
import com.jalvonex.android.ui.DialogHelper.DialogType;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationUtils
{
	public static PlayServicesError createPlayServicesError(boolean saSports)
	{
		return new PlayServicesError(saSports);
	}
	
	/**
	 * Returns an empty string when there is no network, no address is found or the geocoder
	 * throws. Otherwise it returns the first match's country and locality, joined by a comma when
	 * both exist: country France with locality Lyon gives "France, Lyon", and a locality alone
	 * gives "Lyon". getFromLocation blocks while it queries, so this belongs off the main thread.
	 */
	public static String getAddress(Context context, double lat, double lon)
	{
		String addressText = "";
		
        if(!BackendApi.isNetworkAvailable())
        	return addressText;
        
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		
        try
        {
	        List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
	        if (addresses != null && addresses.size() > 0)
	        {
	            Address address = addresses.get(0);
	            if (address.getCountryName() != null) addressText += address.getCountryName();
	            if (address.getLocality() != null && addressText.equalsIgnoreCase("")) addressText += address.getLocality();
	            else if (address.getLocality() != null && !addressText.equalsIgnoreCase("")) addressText += ", " + address.getLocality();
	        }
        }
        catch(IOException exception)
        {
        	Log.e("GeoUtils", "getAddress error: " + exception.getMessage());
        }
        
        return addressText;
	}
	
	private static int getPlayServicesResult()
	{
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(JalvonexAndroid.getAppContext()); 
	}
	
	public static boolean isPlayServicesAvailable()
	{
		int servicesResult = getPlayServicesResult();
		return servicesResult == ConnectionResult.SUCCESS;
	}
	
	public static class PlayServicesError
	{
		private DialogConfig dialog;
		private int titleRes;
		private int messageRes;
		private int errorCode;
		
		/**
		 * The flag only chooses between two sets of message strings for the same status; the
		 * unknown-error case ignores it.
		 */
		private PlayServicesError(boolean saSports)
		{	
			errorCode = getPlayServicesResult();
			
			// Any status not listed, SUCCESS included, falls to the default branch and gets the
			// generic unknown-error notification.
			switch(errorCode)
			{
				// Disabled services: yes opens their app-details settings, and no just closes the
				// prompt.
				case ConnectionResult.SERVICE_DISABLED:
					titleRes = R.string.service_disabled_title;
					messageRes = saSports ? R.string.sa_google_play_services_disabled : R.string.google_play_services_disabled;
					dialog = new DialogConfig(DialogType.Prompt, messageRes, R.string.yes, R.string.no, new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							IntentUtils.openAppSettings(R.string.google_play_services_package_name);
						}
					}, null);
					break;
				case ConnectionResult.SERVICE_INVALID:
					titleRes = R.string.service_invalid_title;
					messageRes = saSports ? R.string.sa_google_play_services_invalid : R.string.google_play_services_invalid;
					// Notification configs resolve a cancel label too, but it is shown only if the
					// notification layout has a cancel button.
					dialog = new DialogConfig(DialogType.Notification, messageRes, R.string.ok, R.string.cancel, null, null);
					break;
				// Missing and outdated services both send yes to the store page for the Play
				// services package.
				case ConnectionResult.SERVICE_MISSING:
					titleRes = R.string.service_missing_title;
					messageRes = saSports ? R.string.sa_google_play_services_unavailable : R.string.google_play_services_unavailable;
					dialog = new DialogConfig(DialogType.Prompt, messageRes, R.string.yes, R.string.no, new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							IntentUtils.openMarketPage(R.string.google_play_services_package_name);
						}
					}, null);
					break;
				case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
					titleRes = R.string.update_required_title;
					messageRes = saSports ? R.string.sa_google_play_services_obsolete : R.string.google_play_services_obsolete;
					dialog = new DialogConfig(DialogType.Prompt, messageRes, R.string.yes, R.string.no, new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							IntentUtils.openMarketPage(R.string.google_play_services_package_name);
						}
					}, null);
					break;
				case ConnectionResult.SERVICE_UPDATING:
					titleRes = R.string.service_updating_title;
					messageRes = saSports ? R.string.sa_google_play_services_updating : R.string.google_play_services_updating;
					dialog = new DialogConfig(DialogType.Notification, messageRes, R.string.ok, R.string.cancel, null, null);
					break;
				default:
					titleRes = R.string.error_unknown_title;
					messageRes = R.string.error_unknown;
					dialog = new DialogConfig(DialogType.Notification, messageRes, R.string.ok, R.string.cancel, null, null);
			}
		}
		
		/**
		 * Every branch of the constructor builds a config, so a dialog is always requested here,
		 * though DialogHelper may defer it.
		 */
		public void show()
		{
			if(dialog != null)
				DialogHelper.showDialog(dialog);
		}	
	}
}
