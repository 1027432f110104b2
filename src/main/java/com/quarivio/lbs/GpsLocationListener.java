package com.quarivio.lbs;

import android.location.Location;
import android.location.LocationListener;

/**
 * Keeps each GPS fix as GpsLocator.lastLocation, which the next request sends.
 */
final class GpsLocationListener implements LocationListener {
	private final GpsLocator locator;

	GpsLocationListener(GpsLocator locator) {
		this.locator = locator;
	}

	@Override
	public final void onLocationChanged(Location location) {
		GeoPoint point = new GeoPoint(this.locator);
		point.setLatitude(location.getLatitude());
		point.setLongitude(location.getLongitude());
		// The field is static and keeps only latitude and longitude, so each fix replaces the one
		// before it for every caller.
		GpsLocator.lastLocation = point;
	}
}
