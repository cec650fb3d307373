/*
 * Converts raw measurements into the user's chosen unit system and formats them: speeds in metres
 * per second, distances and altitudes in metres. The choice is the "units" string in the
 * JalvonexPreferences shared preferences, defaulting to Metric; the other methods take it as pref.
 * Two tests coexist. The switches treat anything other than exactly "Imperial" as metric, while
 * isMetric treats anything other than "Metric", in any case, as imperial.
 */
package com.jalvonex.android.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvonex.android.R;
import com.jalvonex.android.application.JalvonexAndroid;

import java.text.DecimalFormat;

public class Units
{
	public static float convertSpeed(float speed)
	{
		String pref = getUnitsPreference();
		return Units.convertSpeedForUnits(speed, pref);
	}
	
	public static float convertSpeedForUnits(float speed, String pref)
	{
		float converted;
		
		switch(pref)
		{
			case "Metric":
			default:
				// Example: 10 m/s becomes 36 km/h here, or 22.369363 mph in the branch below,
				// which formats as "22.37".
				converted = speed * 3.6f;				// m/s to km/h
				break;
			case "Imperial":
				converted = speed * 2.2369363f;		 	// m/s to mph
				break;
		}
		
		return converted;
	}
	
	public static String formatAltitude(float altitude, String pref)
	{
		// Always straight meters. The unit will still change to meters/feet
		String formatted = "";
		// The pattern gives at most two decimals and no grouping. DecimalFormat rounds half-even
		// and uses the default locale's decimal separator.
		DecimalFormat formatter = new DecimalFormat("####0.##");
		
		if(Units.isMetric(pref) == true)
		{
			formatted = formatter.format(altitude);
		}
		else
		{
			formatted = formatter.format(altitude * 3.28084f);
		}
		
		return formatted;
	}
	
	public static String formatDistance(float distance, String pref)
	{
		// Always straight meters. The unit will still change to km/miles
		String formatted = "";
		DecimalFormat formatter = new DecimalFormat("####0.##");
		
		if(Units.isMetric(pref) == true)
		{
			// Example: 1500 m gives "1.5" km. In the branch below, 1500 x 0.0006213712 = 0.932,
			// which prints "0.93" miles.
			formatted = formatter.format(distance * 0.001f);
		}
		else
		{
			formatted = formatter.format(distance * 0.0006213712f);
		}
		
		return formatted;
	}
	
	// Convert speed and return the raw value pair with the unit
	public static String formatSpeedWithUnit(float speed, String pref)
	{
		String formatted = "";
		
		DecimalFormat formatter = new DecimalFormat("####0.##");
		
		if(Units.isMetric(pref) == true)
		{
			formatted = formatter.format(speed * 3.6f);
			formatted += " KM/H";
		}
		else
		{
			formatted = formatter.format(speed * 2.2369363f);
			formatted += " MPH";
		}
		
		return formatted;
	}
	
	// Convert speed and return just the value
	public static String formatSpeed(float speed, String pref)
	{
		String formatted = "";
		
		DecimalFormat formatter = new DecimalFormat("####0.##");
		
		if(Units.isMetric(pref) == true)
		{
			formatted = formatter.format(speed * 3.6f);
		}
		else
		{
			formatted = formatter.format(speed * 2.2369363f);
		}
		
		return formatted;
	}
	
	public static String getCurrentUnitLabel()
	{
		String pref = getUnitsPreference();
		return Units.getUnitLabel(pref);
	}
	
	public static String getUnitLabel(String pref)
	{
		Context context = JalvonexAndroid.getAppContext();
		int labelId;
		
		switch(pref)
		{
			case "Metric":
			default:
				labelId = R.string.unit_km_per_hour;
				break;
			case "Imperial":
				labelId = R.string.unit_miles_per_hour;
				break;
		}
		
		return context.getResources().getString(labelId);
	}
	
	public static boolean isMetric(String pref)
	{
		// A null pref throws here, as it does in the string switches above.
		return pref.equalsIgnoreCase("Metric");
	}
	
	public static String getUnitsPreference()
	{
		Context context = JalvonexAndroid.getAppContext();
		SharedPreferences sharedPref = context.getSharedPreferences("JalvonexPreferences", Context.MODE_PRIVATE);
		return sharedPref.getString("units", "Metric");
	}
}
