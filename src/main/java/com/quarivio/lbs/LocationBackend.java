/*
 * Routes location calls either to the library's own provider or to the platform LocationManager.
 * Requests for "lbs_provider" are turned into LocationSettings plus a callback and handed to
 * LocationClient, and the first such request starts the client's timer. Every other provider name,
 * and the GPS status, proximity and test-provider calls, goes straight to the platform. All state
 * is static and is filled by the first getInstance call, so every method except getInstance needs
 * that call to have run. Provider queries add "lbs_provider" to the platform's answers.
 */
package com.quarivio.lbs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the provider "lbs_provider" through LocationClient, and hands every other provider and
 * call to the platform LocationManager. One backend serves the whole process.
 */
final class LocationBackend {
	static final String PROVIDER = "lbs_provider";

	/**
	 * The fields are set once, on the first getInstance call. Later contexts and keys do not
	 * change the client or the platform manager.
	 */
	private static LocationBackend instance;
	private static Context context;
	private static android.location.LocationManager platform;
	private static LocationClient client;
	private static boolean scheduled;
	/**
	 * Only one LBS listener and one LBS intent are held at a time, so a new request replaces the
	 * earlier one.
	 */
	private static LocationListener lbsListener;
	private static PendingIntent lbsIntent;
	/**
	 * Holds the most recent request built by the client, or null until the first locate.
	 * getLastKnownLocation sends it again.
	 */
	private static String lastRequest;

	private LocationBackend() {
	}

	static LocationBackend getInstance(Context context, String key) {
		if (instance == null) {
			instance = new LocationBackend();
			LocationBackend.context = context;
			platform = (android.location.LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			client = LocationClient.getInstance(context, key);
			// GPS is started only when the backend is created, so later getInstance calls do not
			// start it again.
			LocationClient.startGps();
		}
		return instance;
	}

	// LocationClient.locate hands each request it builds to this.
	static void report(String hexStr) {
		lastRequest = hexStr;
	}

	private static LocationSettings settings(long minTime) {
		LocationSettings settings = new LocationSettings();
		// Only the minimum interval reaches the settings; the minimum distance is not used for
		// "lbs_provider".
		settings.setMinIntervalMs(minTime);
		return settings;
	}

	// The first LBS request starts the client's timer, whose first run locates at once.
	private static void schedule() {
		// Nothing here sets scheduled back to false, so later requests and removals never start a
		// second timer.
		if (!scheduled) {
			scheduled = true;
			client.scheduleLocate();
		}
	}

	private static void requestLbsUpdates(long minTime, LocationListener listener, Looper looper) {
		lbsListener = listener;
		// A null looper makes ListenerCallback call the listener directly, on whichever thread the
		// client reports from.
		LocationClient.startLocating(settings(minTime), new ListenerCallback(listener, looper));
		schedule();
	}

	void requestListenerUpdates(String name, long minTime, float minDistance,
			LocationListener listener) {
		if (PROVIDER.equals(name)) {
			requestLbsUpdates(minTime, listener, null);
		} else {
			platform.requestLocationUpdates(name, minTime, minDistance, listener);
		}
	}

	static void requestLooperUpdates(String name, long minTime, float minDistance,
			LocationListener listener, Looper looper) {
		if (PROVIDER.equals(name)) {
			requestLbsUpdates(minTime, listener, looper);
		} else {
			platform.requestLocationUpdates(name, minTime, minDistance, listener, looper);
		}
	}

	void requestIntentUpdates(String name, long minTime, float minDistance, PendingIntent intent) {
		if (PROVIDER.equals(name)) {
			lbsIntent = intent;
			// An intent request goes in as the client's fallback listener, not as the main
			// listener, and it shares the same timer.
			LocationClient.setFallbackListener(settings(minTime), new IntentCallback(intent));
			schedule();
		} else {
			platform.requestLocationUpdates(name, minTime, minDistance, intent);
		}
	}

	static void removeListenerUpdates(LocationListener l) {
		// The comparison is by identity. Only the exact listener object given for "lbs_provider"
		// is released from the client.
		if (lbsListener != null && l == lbsListener) {
			lbsListener = null;
			LocationClient.clearListenerDelayed();
		}
		// The platform is always told as well, because the same listener may also be registered
		// for platform providers.
		platform.removeUpdates(l);
	}

	static void removeIntentUpdates(PendingIntent intent) {
		// PendingIntent equality is used here, so a PendingIntent equal to the registered one also
		// removes it.
		if (lbsIntent != null && lbsIntent.equals(intent)) {
			lbsIntent = null;
			LocationClient.setFallbackListener(null, null);
		}
		platform.removeUpdates(intent);
	}

	Location getLastKnownLocation(String name) {
		if (!PROVIDER.equals(name)) {
			return platform.getLastKnownLocation(name);
		}
		// If no request has been built yet, one locate runs first so that report can fill
		// lastRequest.
		if (lastRequest == null) {
			client.locateOnce();
		}
		// This sends the request to the server synchronously on the caller's thread, and it
		// returns whatever queryServer returns.
		return client.queryServer(lastRequest);
	}

	private static List withLbs(List providers) {
		// The platform's list is copied before "lbs_provider" is added. The provider is added even
		// when criteria or enabledOnly would filter it, so with every platform provider off the
		// list is just ["lbs_provider"].
		ArrayList list = new ArrayList(providers);
		list.add(PROVIDER);
		return list;
	}

	static List getAllProviders() {
		return withLbs(platform.getAllProviders());
	}

	static List getProviders(boolean enabledOnly) {
		return withLbs(platform.getProviders(enabledOnly));
	}

	static List getProvidersByCriteria(Criteria criteria, boolean enabledOnly) {
		return withLbs(platform.getProviders(criteria, enabledOnly));
	}

	static String getBestProvider(Criteria criteria, boolean enabledOnly) {
		String best = platform.getBestProvider(criteria, enabledOnly);
		// If the platform finds no match, "lbs_provider" is returned instead, which makes it the
		// best provider when the platform has none.
		return best != null ? best : PROVIDER;
	}

	static LocationProviderLBS getProvider(String name) {
		// A new wrapper is made on each call, and a name the platform does not know, such as
		// "nowhere", gives null.
		if (PROVIDER.equals(name) || platform.getAllProviders().contains(name)) {
			return new LocationProviderLBS(name);
		}
		return null;
	}

	static boolean isProviderEnabled(String name) {
		// "lbs_provider" always counts as enabled.
		return PROVIDER.equals(name) || platform.isProviderEnabled(name);
	}

	static boolean addGpsStatusListener(GpsStatus.Listener l) {
		return platform.addGpsStatusListener(l);
	}

	static void removeGpsStatusListener(GpsStatus.Listener l) {
		platform.removeGpsStatusListener(l);
	}

	static GpsStatus getGpsStatus(GpsStatus status) {
		return platform.getGpsStatus(status);
	}

	static void addProximityAlert(double lat, double lon, float radius, long expiration,
			PendingIntent intent) {
		platform.addProximityAlert(lat, lon, radius, expiration, intent);
	}

	static void removeProximityAlert(PendingIntent intent) {
		platform.removeProximityAlert(intent);
	}

	static void addTestProvider(String name, boolean requiresNetwork, boolean requiresSatellite,
			boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude,
			boolean supportsSpeed, boolean supportsBearing, int power, int accuracy) {
		platform.addTestProvider(name, requiresNetwork, requiresSatellite, requiresCell,
				hasMonetaryCost, supportsAltitude, supportsSpeed, supportsBearing, power, accuracy);
	}

	static void removeTestProvider(String name) {
		platform.removeTestProvider(name);
	}

	static void setTestProviderEnabled(String name, boolean enabled) {
		platform.setTestProviderEnabled(name, enabled);
	}

	static void setTestProviderLocation(String name, Location loc) {
		platform.setTestProviderLocation(name, loc);
	}

	static void setTestProviderStatus(String name, int status, Bundle extras, long updateTime) {
		platform.setTestProviderStatus(name, status, extras, updateTime);
	}

	static void clearTestProviderEnabled(String name) {
		platform.clearTestProviderEnabled(name);
	}

	static void clearTestProviderLocation(String name) {
		platform.clearTestProviderLocation(name);
	}

	static void clearTestProviderStatus(String name) {
		platform.clearTestProviderStatus(name);
	}

	static boolean sendExtraCommand(String name, String command, Bundle b) {
		return platform.sendExtraCommand(name, command, b);
	}

	/**
	 * Passes the client's reports on to an app's LocationListener, on the given Looper when there
	 * is one.
	 */
	private static final class ListenerCallback implements LocationCallback {
		private final LocationListener listener;
		private final Handler handler;

		ListenerCallback(LocationListener listener, Looper looper) {
			this.listener = listener;
			// With a Handler each call is posted and runs later on the looper's thread. Without
			// one it runs before run returns.
			this.handler = looper == null ? null : new Handler(looper);
		}

		private void run(Runnable call) {
			if (this.handler == null) {
				call.run();
			} else {
				this.handler.post(call);
			}
		}

		public void onLocationChanged(Location location) {
			run(() -> this.listener.onLocationChanged(location));
		}

		public void onProviderDisabled(String provider) {
			run(() -> this.listener.onProviderDisabled(provider));
		}

		public void onProviderEnabled(String provider) {
			run(() -> this.listener.onProviderEnabled(provider));
		}
	}

	/**
	 * Sends an app's PendingIntent with each location, or with the provider's new state.
	 */
	private static final class IntentCallback implements LocationCallback {
		private final PendingIntent intent;

		IntentCallback(PendingIntent intent) {
			this.intent = intent;
		}

		private void send(Intent extras) {
			try {
				// The static context from getInstance sends the intent, so the backend must be
				// created before any callback fires.
				this.intent.send(context, 0, extras);
			} catch (PendingIntent.CanceledException e) {
			}
		}

		public void onLocationChanged(Location location) {
			send(new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, location));
		}

		public void onProviderDisabled(String provider) {
			// The enabled and disabled extras carry only a boolean, not the provider name.
			send(new Intent().putExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
		}

		public void onProviderEnabled(String provider) {
			send(new Intent().putExtra(LocationManager.KEY_PROVIDER_ENABLED, true));
		}
	}
}
