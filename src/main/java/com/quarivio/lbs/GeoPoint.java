/*
 * Mutable pair of latitude and longitude doubles with plain accessors; both read as 0.0 until
 * their setters are called.
 */
package com.quarivio.lbs;

final class GeoPoint {
	private double latitude;

	private double longitude;

	public GeoPoint(GpsLocator locator) {
	}

	public final double getLatitude() {
		return this.latitude;
	}

	public final void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public final double getLongitude() {
		return this.longitude;
	}

	public final void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
