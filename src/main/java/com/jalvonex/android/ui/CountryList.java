/*
 * Builds a list of every ISO country code paired with its name in the default locale, sorted by
 * CollatedName's own ordering.
 */
package com.jalvonex.android.ui;

import com.jalvonex.android.model.CollatedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class CountryList
{
	public static ArrayList<CollatedName> getCountries()
	{
		ArrayList<CollatedName> countries = new ArrayList<CollatedName>();
		String[] codes = Locale.getISOCountries();
		
		for(String countryCode: codes)
		{
			// An empty language with a country code makes getDisplayName return just the country's
			// name.
			countries.add(new CollatedName(countryCode, new Locale("", countryCode).getDisplayName()));
		}
		
		Collections.sort(countries);
		
		return countries;
	}
}
