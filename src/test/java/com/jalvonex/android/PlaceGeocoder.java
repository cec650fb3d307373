/*
 * Robolectric shadow for Geocoder. While it applies, every reverse lookup answers one address with
 * a fixed locality and country, whatever the coordinates or maxResults, so place names shown by
 * the app are the same in every test.
 */
package com.jalvonex.android;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The device's geocoder in tests: every place is Chamonix, France. */
@Implements(Geocoder.class)
public class PlaceGeocoder {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.US);
        address.setLocality("Chamonix");
        address.setCountryName("France");
        return Collections.singletonList(address);
    }
}
