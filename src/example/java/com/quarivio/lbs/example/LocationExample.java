/*
 * Runs the library once from end to end. It starts the server from LocationServerStub and has
 * Robolectric report a GSM serving cell and two scanned access points. It then asks
 * LocationManager for updates from the provider "lbs_provider" and prints what the listener
 * receives. A CountDownLatch lets the test thread wait for the listener, and the listener is
 * removed after the wait.
 */
package com.quarivio.lbs.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.quarivio.lbs.LocationManager;
import com.quarivio.lbs.stub.LocationServerStub;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.WifiScanResultBuilder;

/**
 * An app that asks the library for LBS locations. Robolectric plays the phone, with a serving cell
 * and two Wi-Fi access points of stubs/locations.txt, and the stand-in location server answers.
 * Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class LocationExample {
	@Test
	public void run() throws Exception {
		LocationServerStub.start();
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation cell = new GsmCellLocation();
		// The LAC and cell ID set here become the serving cell's third and fourth codes once
		// CellTracker turns them into text.
		cell.setLacAndCid(4566, 12345);
		// CellTracker splits the operator code after its third character, so "46000" gives MCC 460
		// and MNC 00.
		shadowOf(telephony).setNetworkOperator("46000");
		shadowOf(telephony).setCellLocation(cell);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(List.of(
				new WifiScanResultBuilder().setBssid("00:1a:2b:3c:4d:01").setSsid("\"home\"").setRssi(-50)
						.setCapabilities("[WPA2-PSK-CCMP][ESS]").build(),
				new WifiScanResultBuilder().setBssid("00:1a:2b:3c:4d:02").setSsid("\"cafe\"").setRssi(-65)
						.setCapabilities("[ESS]").build()));

		// A count of one means the first delivered location releases the wait.
		CountDownLatch located = new CountDownLatch(1);
		LocationListener listener = new LocationListener() {
			public void onLocationChanged(Location location) {
				System.out.println("Location: " + location.getLatitude() + ", " + location.getLongitude()
						+ " (accuracy " + location.getAccuracy() + " m)");
				located.countDown();
			}

			public void onProviderEnabled(String provider) {
				System.out.println("Provider enabled: " + provider);
			}

			public void onProviderDisabled(String provider) {
				System.out.println("Provider disabled: " + provider);
			}
		};
		LocationManager manager = new LocationManager(app, "example-key");
		// This asks for a minimum interval of 60000 ms and a minimum distance of 0.
		manager.requestLocationUpdates("lbs_provider", 60000, 0, listener);
		// If no location arrives within 10 seconds, the wait ends anyway and the listener is still
		// removed.
		located.await(10, TimeUnit.SECONDS);
		manager.removeUpdates(listener);
	}
}
