package com.quarivio.lbs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.quarivio.lbs.stub.LocationServerStub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.WifiScanResultBuilder;

/**
 * Plays the phone for the tests: the cells and access points that Robolectric's TelephonyManager
 * and WifiManager report, and a listener that records what reaches it.
 */
final class Phone {
	static final String KEY = "test-key";

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The library's singletons keep the services of the test that made them, and Robolectric gives
	 * each test new ones: forget them, and point the library at the stand-in server.
	 */
	static void reset() throws Exception {
		// Read the timer before the instances are cleared, and cancel it so that tasks set up by
		// an earlier test cannot run into the next one.
		Timer timer = (Timer) field(LocationClient.class, "timer").get(null);
		if (timer != null)
			timer.cancel();
		for (Class<?> c : List.of(LocationClient.class, CellTracker.class, WifiScanner.class,
				GpsLocator.class, LocationBackend.class))
			field(c, "instance").set(null, null);
		// Static fields keep their values from one test to the next, so every one that a test can
		// change is cleared here.
		field(LocationBackend.class, "scheduled").set(null, false);
		field(LocationBackend.class, "lastRequest").set(null, null);
		LocationClient.listener = null;
		LocationClient.fallbackListener = null;
		LocationClient.config = null;
		WifiScanner.localMac = "";
		GpsLocator.lastLocation = null;
		// The server starts only on the first call; later calls only set lbs.url again.
		LocationServerStub.start();
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Location fix(double latitude, double longitude) {
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The 5 m accuracy and both clock readings make the fix current on wall time and on
		// elapsed realtime alike.
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	static TelephonyManager telephony() {
		return (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
	}

	static void setCell(String operator, int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		shadowOf(telephony()).setNetworkOperator(operator);
		shadowOf(telephony()).setCellLocation(cell);
		// A listening tracker hears of the change on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Neighbouring GSM cells of operator 460 00 in area 4566, with an RSSI of -73 dBm (asu 20).
	static void setNeighbours(int... cids) {
		List<CellInfo> infos = new ArrayList<>();
		for (int cid : cids)
			infos.add(CellInfoGsmBuilder.newBuilder().setRegistered(false)
					.setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("460").setMnc("00")
							.setLac(4566).setCid(cid).build())
					.setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build())
					.build());
		// This replaces the whole list, so a call with no cids leaves no neighbours.
		shadowOf(telephony()).setAllCellInfo(infos);
	}

	static ScanResult ap(String bssid, int level) {
		// ScannerTest expects these capabilities to give security 1.
		return new WifiScanResultBuilder().setBssid(bssid).setSsid("\"lbs\"").setRssi(level)
				.setCapabilities("[WPA2-PSK-CCMP][ESS]").build();
	}

	static void setScan(ScanResult... results) {
		WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(List.of(results));
	}

	// The cell and the two access points of stubs/locations.txt, whose mean is 39.91, 116.41, 200 m.
	static void setTablePlace() {
		// The operator is the whole five-digit code, 460 and then 00; the tracker skips a serving
		// cell without one.
		setCell("46000", 4566, 12345);
		setScan(ap("00:1a:2b:3c:4d:01", -50), ap("00:1a:2b:3c:4d:02", -60));
	}

	/**
	 * Records each call as a Location, "enabled NAME" or "disabled NAME", with the thread that made
	 * it.
	 */
	static final class Listener implements LocationListener {
		/**
		 * The queue is a blocking one because events can come from other threads while the test
		 * waits in next().
		 */
		final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
		/**
		 * The field is volatile because the thread that delivers an event writes it and the test
		 * thread reads it.
		 */
		volatile Thread thread;

		private void add(Object event) {
			this.thread = Thread.currentThread();
			this.events.add(event);
		}

		public void onLocationChanged(Location location) {
			add(location);
		}

		public void onProviderEnabled(String provider) {
			add("enabled " + provider);
		}

		public void onProviderDisabled(String provider) {
			add("disabled " + provider);
		}

		// The next events, waiting up to ten seconds for each.
		List<Object> next(int count) throws InterruptedException {
			List<Object> got = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				Object event = this.events.poll(10, TimeUnit.SECONDS);
				// A poll that times out adds nothing, so the list can be shorter than count; a
				// missing event costs the full ten seconds.
				if (event != null)
					got.add(event);
			}
			return got;
		}
	}
}
