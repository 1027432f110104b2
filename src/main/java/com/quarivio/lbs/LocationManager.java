/*
 * Public facade that mirrors the platform location manager's API and forwards each call to
 * LocationBackend. The constructor obtains a backend instance for the given context and key. Three
 * calls use that instance: getLastKnownLocation, and the PendingIntent and plain-listener forms of
 * requestLocationUpdates. Every other method calls a static LocationBackend method instead.
 * Results, including the raw provider lists, are passed back unchanged.
 */
package com.quarivio.lbs;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

public class LocationManager {
	/**
	 * The provider names and intent-extra keys hold the same strings as the platform
	 * LocationManager constants, so values meant for the platform can be passed through unchanged.
	 */
	public static final String GPS_PROVIDER = "gps";

	public static final String KEY_LOCATION_CHANGED = "location";

	public static final String KEY_PROVIDER_ENABLED = "providerEnabled";

	public static final String KEY_PROXIMITY_ENTERING = "entering";

	public static final String KEY_STATUS_CHANGED = "status";

	public static final String NETWORK_PROVIDER = "network";

	/**
	 * Per-instance backend used for last-known-location reads and two of the update requests; all
	 * other methods go straight to static members.
	 */
	private LocationBackend backend;

	/**
	 * Creation is left to LocationBackend.getInstance, so whether repeated construction shares one
	 * backend depends on that method.
	 */
	public LocationManager(Context context, String key) {
		this.backend = LocationBackend.getInstance(context, key);
	}

	public boolean addGpsStatusListener(GpsStatus.Listener l) {
		return LocationBackend.addGpsStatusListener(l);
	}

	public void addProximityAlert(double lat, double lon, float radius,
			long expiration, PendingIntent intent) {
		LocationBackend.addProximityAlert(lat, lon, radius, expiration, intent);
	}

	public void addTestProvider(String name, boolean requiresNetwork,
			boolean requiresSatellite, boolean requiresCell, boolean hasMonetaryCost,
			boolean supportsAltitude, boolean supportsSpeed,
			boolean supportsBearing, int power, int accuracy) {
		LocationBackend.addTestProvider(name, requiresNetwork, requiresSatellite,
				requiresCell, hasMonetaryCost, supportsAltitude, supportsSpeed,
				supportsBearing, power, accuracy);
	}

	public void clearTestProviderEnabled(String name) {
		LocationBackend.clearTestProviderEnabled(name);
	}

	public void clearTestProviderLocation(String name) {
		LocationBackend.clearTestProviderLocation(name);
	}

	public void clearTestProviderStatus(String name) {
		LocationBackend.clearTestProviderStatus(name);
	}

	public List getAllProviders() {
		return LocationBackend.getAllProviders();
	}

	public String getBestProvider(Criteria criteria, boolean enabledOnly) {
		return LocationBackend.getBestProvider(criteria, enabledOnly);
	}

	public GpsStatus getGpsStatus(GpsStatus status) {
		return LocationBackend.getGpsStatus(status);
	}

	/**
	 * Goes through the instance backend, unlike the provider queries, so the result comes from the
	 * backend built for this context and key.
	 */
	public Location getLastKnownLocation(String name) {
		return backend.getLastKnownLocation(name);
	}

	public LocationProviderLBS getProvider(String name) {
		return LocationBackend.getProvider(name);
	}

	/**
	 * The Criteria overload maps to getProvidersByCriteria, and the boolean-only overload below
	 * maps to getProviders.
	 */
	public List getProviders(Criteria criteria, boolean enabledOnly) {
		return LocationBackend.getProvidersByCriteria(criteria, enabledOnly);
	}

	public List getProviders(boolean enabledOnly) {
		return LocationBackend.getProviders(enabledOnly);
	}

	public boolean isProviderEnabled(String name) {
		return LocationBackend.isProviderEnabled(name);
	}

	public void removeGpsStatusListener(GpsStatus.Listener l) {
		LocationBackend.removeGpsStatusListener(l);
	}

	public void removeProximityAlert(PendingIntent intent) {
		LocationBackend.removeProximityAlert(intent);
	}

	public void removeTestProvider(String name) {
		LocationBackend.removeTestProvider(name);
	}

	/**
	 * The two removeUpdates overloads go to separate static methods, one keyed by listener and one
	 * by PendingIntent.
	 */
	public void removeUpdates(LocationListener l) {
		LocationBackend.removeListenerUpdates(l);
	}

	public void removeUpdates(PendingIntent intent) {
		LocationBackend.removeIntentUpdates(intent);
	}

	public void requestLocationUpdates(String name, long minTime,
			float minDistance, PendingIntent intent) {
		backend.requestIntentUpdates(name, minTime, minDistance, intent);
	}

	public void requestLocationUpdates(String name, long minTime,
			float minDistance, LocationListener l) {
		backend.requestListenerUpdates(name, minTime, minDistance, l);
	}

	/**
	 * Unlike the two overloads above, the Looper form calls a static method and does not touch
	 * this instance's backend.
	 */
	public void requestLocationUpdates(String name, long minTime,
			float minDistance, LocationListener listener, Looper looper) {
		LocationBackend.requestLooperUpdates(name, minTime, minDistance, listener, looper);
	}

	public boolean sendExtraCommand(String name, String command, Bundle b) {
		return LocationBackend.sendExtraCommand(name, command, b);
	}

	public void setTestProviderEnabled(String name, boolean enabled) {
		LocationBackend.setTestProviderEnabled(name, enabled);
	}

	public void setTestProviderLocation(String name, Location loc) {
		LocationBackend.setTestProviderLocation(name, loc);
	}

	public void setTestProviderStatus(String name, int status, Bundle extras,
			long updateTime) {
		LocationBackend.setTestProviderStatus(name, status, extras, updateTime);
	}
}
