/*
 * Drives the public LocationManager just as an app does, with Robolectric as the phone and
 * LocationServerStub's server answering for "lbs_provider". LBS tests set the cell and access
 * points with Phone.setTablePlace, make a manager and wait for listener events or broadcasts. They
 * then remove the request and run one more UpdateTask to show nothing else arrives. Platform tests
 * check that other provider names and calls reach the Robolectric LocationManager unchanged,
 * including the exceptions it throws. setUp calls Phone.reset before each test.
 */
package com.quarivio.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationProvider;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Jobs 1 to 10 of the library, each as an app calls it: new LocationManager(context, key), then the
 * call, with the stand-in location server behind the provider "lbs_provider".
 */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
	private Context context;
	private LocationManager manager;

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		this.context = Phone.context();
	}

	private LocationManager start() {
		this.manager = new LocationManager(this.context, Phone.KEY);
		return this.manager;
	}

	private ShadowLocationManager platform() {
		return shadowOf((android.location.LocationManager) this.context
				.getSystemService(Context.LOCATION_SERVICE));
	}

	private PendingIntent intent(int flags) {
		return PendingIntent.getBroadcast(this.context, flags, new Intent("lbs.test.LOCATION"), flags);
	}

	private List<Intent> broadcasts() {
		return shadowOf((Application) this.context).getBroadcastIntents();
	}

	// The mean of the cell and the two access points of Phone.setTablePlace in stubs/locations.txt.
	private static void assertTablePlace(Object fix) {
		Location location = (Location) fix;
		assertEquals("lbs_provider", location.getProvider());
		// The expected values are the ones assertTablePlace checks for every "lbs_provider"
		// location, whether it reaches a listener, a broadcast or getLastKnownLocation.
		assertEquals(39.91, location.getLatitude(), 1e-6);
		assertEquals(116.41, location.getLongitude(), 1e-6);
		assertEquals(200, location.getAccuracy(), 1e-3);
	}

	private static Location locationIn(List<Object> events) {
		// Events arrive as strings such as "enabled lbs_provider" and as Location objects. This
		// returns the first Location, or null if there is none.
		for (Object event : events)
			if (event instanceof Location)
				return (Location) event;
		return null;
	}

	// One more timer tick, as the client's Timer would run it.
	private void tick() {
		// Running the task directly makes the tick happen at once on the test thread, without
		// waiting for a timer.
		new UpdateTask(LocationClient.getInstance(this.context, Phone.KEY)).run();
	}

	@Test
	public void lbsUpdatesReachTheListenerUntilItIsRemoved() throws Exception {
		Phone.setTablePlace();
		Phone.Listener listener = new Phone.Listener();
		start().requestLocationUpdates("lbs_provider", 60000, 0, listener);
		// The first two events are expected to hold both the enabled report and a location, in
		// either order.
		List<Object> events = listener.next(2);
		assertTrue(events.contains("enabled lbs_provider"));
		assertTablePlace(locationIn(events));

		this.manager.removeUpdates(listener);
		// Removing the listener reports the provider as disabled to that listener once.
		assertEquals(List.of("disabled lbs_provider"), listener.next(1));
		tick();
		// After removal, an extra tick must not reach the listener within two seconds.
		assertNull(listener.events.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void lbsUpdatesReachThePendingIntentUntilItIsRemoved() throws Exception {
		Phone.setTablePlace();
		PendingIntent intent = intent(PendingIntent.FLAG_MUTABLE);
		start().requestLocationUpdates("lbs_provider", 60000, 0, intent);
		// The broadcast comes from another thread, so this polls for up to 100 times 100 ms.
		for (int i = 0; i < 100 && broadcasts().isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(1, broadcasts().size());
		assertTablePlace(broadcasts().get(0).getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED));

		this.manager.removeUpdates(intent);
		tick();
		Thread.sleep(2000);
		// The count stays at one, which shows that the removed intent got nothing from the extra
		// tick.
		assertEquals(1, broadcasts().size());
	}

	@Test
	public void lbsUpdatesRunOnTheGivenLooper() throws Exception {
		Phone.setTablePlace();
		HandlerThread thread = new HandlerThread("app");
		thread.start();
		Phone.Listener listener = new Phone.Listener();
		start().requestLocationUpdates("lbs_provider", 60000, 0, listener, thread.getLooper());
		List<Object> events = listener.next(2);
		assertTrue(events.contains("enabled lbs_provider"));
		assertTablePlace(locationIn(events));
		// Listener records the thread it was called on, and that must be the HandlerThread whose
		// looper was given.
		assertSame(thread, listener.thread);
		thread.quit();
	}

	@Test
	public void lastKnownLocationComesFromTheServerOrThePlatform() {
		Phone.setTablePlace();
		start();
		// No request has been built yet at this point, so this call locates first and then asks
		// the server.
		assertTablePlace(this.manager.getLastKnownLocation("lbs_provider"));

		platform().simulateLocation(Phone.fix(31.2, 121.5));
		assertEquals(31.2, this.manager.getLastKnownLocation("gps").getLatitude(), 0);
	}

	@Test
	public void platformProvidersServeEachOverloadUntilRemoved() throws Exception {
		start();
		Phone.Listener listener = new Phone.Listener();
		Phone.Listener looperListener = new Phone.Listener();
		HandlerThread thread = new HandlerThread("app");
		thread.start();
		PendingIntent intent = intent(PendingIntent.FLAG_MUTABLE);
		this.manager.requestLocationUpdates("gps", 0, 0, listener);
		this.manager.requestLocationUpdates("gps", 0, 0, intent);
		this.manager.requestLocationUpdates("gps", 0, 0, looperListener, thread.getLooper());

		platform().simulateLocation(Phone.fix(31.2, 121.5));
		// Listeners given without a looper are called through the main looper, which Robolectric
		// runs only when it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(31.2, ((Location) listener.next(1).get(0)).getLatitude(), 0);
		assertEquals(31.2, ((Location) looperListener.next(1).get(0)).getLatitude(), 0);
		assertSame(thread, looperListener.thread);
		assertEquals(31.2, ((Location) broadcasts().get(0)
				.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED)).getLatitude(), 0);

		this.manager.removeUpdates(listener);
		this.manager.removeUpdates(intent);
		this.manager.removeUpdates(looperListener);
		platform().simulateLocation(Phone.fix(31.3, 121.6));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(listener.events.poll(1, TimeUnit.SECONDS));
		assertNull(looperListener.events.poll(1, TimeUnit.SECONDS));
		// The count stays at one, so the second fix reached none of the three removed requests.
		assertEquals(1, broadcasts().size());
		thread.quit();
	}

	@Test
	public void providerQueriesAddTheLbsProvider() {
		start();
		Criteria criteria = new Criteria();
		assertTrue(this.manager.getAllProviders().containsAll(List.of("gps", "network", "lbs_provider")));
		assertTrue(this.manager.getProviders(true).containsAll(List.of("gps", "lbs_provider")));
		assertTrue(this.manager.getProviders(criteria, true).contains("lbs_provider"));
		// With empty criteria the platform has an answer, so "gps" comes back instead of
		// "lbs_provider".
		assertEquals("gps", this.manager.getBestProvider(criteria, true));
		assertEquals("lbs_provider", this.manager.getProvider("lbs_provider").getName());
		assertEquals("gps", this.manager.getProvider("gps").getName());
		// A name that is neither "lbs_provider" nor known to the platform gives null.
		assertNull(this.manager.getProvider("nowhere"));
		assertTrue(this.manager.isProviderEnabled("lbs_provider"));

		// With every platform provider off, the library's own is the only enabled one and the best.
		for (String name : List.of("gps", "network", "passive"))
			platform().setProviderEnabled(name, false);
		assertFalse(this.manager.isProviderEnabled("gps"));
		assertEquals(List.of("lbs_provider"), this.manager.getProviders(true));
		assertEquals("lbs_provider", this.manager.getBestProvider(criteria, true));
	}

	@Test
	public void gpsStatusCallsGetThePlatformsRefusal() {
		start();
		// The exceptions come from the platform, and the manager passes them on unchanged.
		assertThrows(UnsupportedOperationException.class,
				() -> this.manager.addGpsStatusListener(event -> { }));
		assertThrows(UnsupportedOperationException.class, () -> this.manager.getGpsStatus(null));
	}

	@Test
	public void proximityAlertsGoToThePlatform() {
		start();
		PendingIntent intent = intent(PendingIntent.FLAG_MUTABLE);
		this.manager.addProximityAlert(39.91, 116.41, 100, -1, intent);
		this.manager.removeProximityAlert(intent);
		// The platform itself refuses an immutable intent on SDK 35.
		assertThrows(IllegalArgumentException.class, () -> this.manager.addProximityAlert(39.91,
				116.41, 100, -1, intent(PendingIntent.FLAG_IMMUTABLE)));
	}

	@Test
	public void testProviderCallsGoToThePlatform() {
		start();
		this.manager.addTestProvider("test", false, false, false, false, true, true, true,
				Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
		this.manager.setTestProviderEnabled("test", true);
		this.manager.setTestProviderLocation("test", Phone.fix(31.2, 121.5));
		this.manager.setTestProviderStatus("test", LocationProvider.AVAILABLE, null, 0);
		// The platform itself refuses a location without a time or an accuracy.
		assertThrows(IllegalArgumentException.class,
				() -> this.manager.setTestProviderLocation("test", new Location("test")));
		this.manager.clearTestProviderLocation("test");
		this.manager.clearTestProviderEnabled("test");
		this.manager.clearTestProviderStatus("test");
		this.manager.removeTestProvider("test");
	}

	@Test
	public void extraCommandsGoToThePlatform() {
		start();
		assertTrue(this.manager.sendExtraCommand("gps", "delete_aiding_data", null));
		// The platform rejects a null provider name, and the exception reaches the caller
		// unchanged.
		assertThrows(IllegalArgumentException.class,
				() -> this.manager.sendExtraCommand(null, "delete_aiding_data", null));
	}
}
