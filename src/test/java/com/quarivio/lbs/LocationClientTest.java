/*
 * Tests LocationClient without the manager in front of it. One test decrypts a built request and
 * checks its fields, and another checks how queryServer reads answers from a small local HTTP
 * server. Others drive onTimer and UpdateTask to see when the client locates. setUp resets the
 * phone, sets a serving cell, and fresh LocationSettings and an empty listener replace the
 * client's shared static ones. Some timer tests depend on the state left by earlier calls within
 * the same test.
 */
package com.quarivio.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Looper;

import com.quarivio.lbs.stub.LocationServerStub;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The request and the answer (job 11), and when the client locates (job 12).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationClientTest {
	/**
	 * This BSSID is the access point that the roaming scans start from as the strongest, at -30.
	 */
	private static final String A = "00:1a:2b:3c:4d:01";

	private LocationClient client;
	/**
	 * Each change makes a cell ID that has not been seen before by adding one to this counter.
	 */
	private int cid = 30000;

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		Phone.setCell("46000", 4566, 12345);
		this.client = LocationClient.getInstance(Phone.context(), Phone.KEY);
		LocationClient.config = new LocationSettings();
		LocationClient.listener = new LocationCallback() {
			public void onLocationChanged(Location location) {
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}
		};
	}

	/**
	 * Builds four chars, most significant byte first, the same way the request stores a 32-bit
	 * number. For example, 460 is 0x000001CC, which gives the chars 0, 0, 1 and 0xCC.
	 */
	private static String int32(int v) {
		return new String(new char[] { (char) (v >>> 24), (char) (v >> 16 & 0xff),
				(char) (v >> 8 & 0xff), (char) (v & 0xff) });
	}

	@Test
	public void requestCarriesTheNeighboursTheFixAndThePhoneThenTheScanIsCleared() throws Exception {
		Phone.setTablePlace();
		Phone.setNeighbours(20001);
		shadowOf(Phone.telephony()).setDeviceId("356938035643809");
		LocationClient.startGps();
		// The second call must not add a second GPS listener, as the assertion on the "gps"
		// listener count shows.
		LocationClient.startGps();
		android.location.LocationManager platform = (android.location.LocationManager) Phone.context()
				.getSystemService(Context.LOCATION_SERVICE);
		assertEquals(1, shadowOf(platform).getLocationUpdateListeners("gps").size());
		shadowOf(platform).simulateLocation(Phone.fix(39.5, 116.25));
		// Running the main looper delivers the simulated fix before the request is built, so the
		// request can carry it.
		shadowOf(Looper.getMainLooper()).idle();
		// The neighbouring cell set by Phone.setNeighbours is picked up only by this refresh.
		LocationClient.cellTracker.refresh();

		String request = new String(LocationServerStub.decrypt(this.client.locate()),
				StandardCharsets.ISO_8859_1);
		// The cipher works on whole 16-byte blocks without padding, so the decrypted request has a
		// length that is a multiple of 16.
		assertEquals(0, request.length() % 16);
		// A neighbouring cell: its label, MCC, MNC and signal in asu.
		assertTrue(request.contains("\2\0" + int32(20001) + int32(460) + int32(0) + int32(20)));
		// The GPS fix, longitude then latitude in millionths of a degree.
		assertTrue(request.contains("\4\0\0\1\0" + int32(116250000) + int32(39500000)));
		assertTrue(request.contains("\5\4\1\6\2\0\0\0\0\0"));
		// The octal escape \17 is 15, the length of the 15-digit device ID that follows it.
		assertTrue(request.contains("\2\17" + "356938035643809"));
		// The octal escape \27 is 23, which is the length of the string that follows.
		assertTrue(request.contains("\4\27" + "ver:2.0.0build:20101111"));
		String model = "os:android" + Build.VERSION.RELEASE + ":model:" + Build.MODEL;
		// The model string follows a one-char prefix that holds its length.
		assertTrue(request.contains("\5" + (char) model.length() + model + "\27\5LBS32"));

		// After locate, what was gathered for this request is empty again, so the next request
		// carries only what is seen after it.
		assertTrue(LocationClient.cellTracker.getCellEntries().isEmpty());
		assertTrue(LocationClient.cellTracker.getKnownCellRecords().isEmpty());
		assertTrue(LocationClient.wifiScanner.getKnownAps().isEmpty());
	}

	/**
	 * The HTTP handler runs on the server's own thread, and volatile lets it see the values that
	 * the test thread sets before each query.
	 */
	private static volatile int status;
	private static volatile String page;
	private static volatile String posted;
	private static volatile boolean chunked;
	/**
	 * One server is started for the whole test class and reused on every call.
	 */
	private static String cannedUrl;

	// What queryServer makes of the answer of a server that gives this status and page.
	private Location answer(int status, String page) throws Exception {
		if (cannedUrl == null) {
			HttpServer server = HttpServer.create(
					new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				byte[] body = LocationClientTest.page.getBytes(StandardCharsets.UTF_8);
				// Passing a length of 0 makes the server send the body in chunks, so the client
				// has to read it without a Content-Length.
				exchange.sendResponseHeaders(LocationClientTest.status, chunked ? 0 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
			cannedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}
		// The lbs.url property points queryServer at this server, and the posted body checked
		// below shows the request did arrive here.
		System.setProperty("lbs.url", cannedUrl);
		LocationClientTest.status = status;
		LocationClientTest.page = page;
		return this.client.queryServer("00ff");
	}

	@Test
	public void onlyAWholeLocationAnswerGivesALocation() throws Exception {
		Location location = answer(200, "<html><h1>你的位置，116.41,39.91,200.0,3</h1></html>");
		// The hex string is sent inside the starter element together with the key.
		assertEquals("<starter ver='2.0' key='test-key' ><locate hex='00ff'/></starter>", posted);
		// The page gives longitude, latitude, accuracy and a fourth field in that order, so 116.41
		// becomes the longitude and 39.91 the latitude.
		assertEquals(39.91, location.getLatitude(), 1e-9);
		assertEquals(116.41, location.getLongitude(), 1e-9);
		assertEquals(200, location.getAccuracy(), 1e-3);
		chunked = true;
		assertEquals(39.91, answer(200, "<h1>你的位置，116.41,39.91,200.0,3</h1>").getLatitude(), 1e-9);
		chunked = false;

		// Each null case breaks one rule: a non-200 status, text outside h1, a different lead-in,
		// only three fields, and a latitude that is not a number.
		assertNull(answer(500, "<h1>你的位置，116.41,39.91,200.0,3</h1>"));
		assertNull(answer(200, "<p>你的位置，116.41,39.91,200.0,3</p>"));
		assertNull(answer(200, "<h1>他的位置，116.41,39.91,200.0,3</h1>"));
		assertNull(answer(200, "<h1>你的位置，116.41,39.91,200.0</h1>"));
		assertNull(answer(200, "<h1>你的位置，116.41,north,200.0,3</h1>"));
	}

	// Whether the timer's run after the given seconds locates.
	private boolean locates(int elapsedSeconds) {
		// ticks is set to 9 first, so finding it at 1 afterwards shows that onTimer took the
		// locating branch.
		this.client.ticks = 9;
		this.client.onTimer(elapsedSeconds);
		return this.client.ticks == 1;
	}

	@Test
	public void onTimerLocatesOnTheFirstRunAndPastTheMaximumInterval() {
		assertTrue(locates(0));
		// With no change, an elapsed time of 600 seconds does not locate but 630 does.
		assertFalse(locates(600));
		assertTrue(locates(630));
	}

	@Test
	public void onTimerWaitsForTheMinimumIntervalAfterAChange() {
		locates(0);
		Phone.setCell("46000", 4600, ++this.cid);
		// After a serving-cell change, 150 seconds is still too soon and 180 is enough.
		assertFalse(locates(150));
		assertTrue(locates(180));
	}

	// Whether a change locates at the minimum interval under the given sensitivity.
	private boolean locatesAfter(int sensitivity, Runnable change) throws Exception {
		// Reflection sets the sensitivity field of the shared config directly.
		Phone.field(LocationSettings.class, "sensitivity").set(LocationClient.config, sensitivity);
		// Both change levels go back to -1, so only the change made by the runnable can trigger
		// the locate at 180 seconds.
		LocationClient.cellTracker.reset(-1);
		LocationClient.wifiScanner.reset(-1);
		change.run();
		return locates(180);
	}

	// The strongest access point A moves to the given scan.
	private static Runnable roam(android.net.wifi.ScanResult... after) {
		return () -> {
			LocationClient.wifiScanner.clear();
			Phone.setScan(Phone.ap(A, -30));
			LocationClient.wifiScanner.scan();
			Phone.setScan(after);
			LocationClient.wifiScanner.scan();
		};
	}

	@Test
	public void sensitivityDecidesWhichChangeLevelsLocate() throws Exception {
		Runnable neighbours = () -> {
			Phone.setNeighbours(++this.cid);
			LocationClient.cellTracker.refresh();
		};
		Runnable sameArea = () -> Phone.setCell("46000", 4566, ++this.cid);
		// The arguments are evaluated left to right, so the LAC uses the new ID: if cid was 30004,
		// the cell gets LAC 35005 and ID 30005.
		Runnable newArea = () -> Phone.setCell("46000", 5000 + ++this.cid, this.cid);
		Runnable roam0 = roam(Phone.ap("00:00:00:00:00:0b", -20), Phone.ap(A, -30));
		Runnable roam1 = roam(Phone.ap("00:00:00:00:00:0b", -20), Phone.ap("00:00:00:00:00:0c", -30),
				Phone.ap("00:00:00:00:00:0d", -40));
		Runnable roam2 = roam(Phone.ap("00:00:00:00:00:0b", -20), Phone.ap("00:00:00:00:00:0c", -30),
				Phone.ap("00:00:00:00:00:0d", -40), Phone.ap("00:00:00:00:00:0e", -50));
		locates(0);

		// The table shows that sensitivity 0 locates for a neighbour change or roam0, 1 for a
		// same-area change or roam1, and 2 for a new area or roam2. With no change at all, nothing
		// locates.
		assertFalse(locatesAfter(0, () -> { }));
		assertTrue(locatesAfter(0, neighbours));
		assertTrue(locatesAfter(0, roam0));
		assertFalse(locatesAfter(1, neighbours));
		assertFalse(locatesAfter(1, roam0));
		assertTrue(locatesAfter(1, sameArea));
		assertTrue(locatesAfter(1, roam1));
		assertFalse(locatesAfter(2, sameArea));
		assertFalse(locatesAfter(2, roam1));
		assertTrue(locatesAfter(2, newArea));
		assertTrue(locatesAfter(2, roam2));
	}

	@Test
	public void withoutListenersATickResetsTheScanOnceTheBatchesOverflow() {
		LocationClient.listener = null;
		Phone.setScan(Phone.ap(A, -50));
		// The 254 scans here plus the batch added by the first run give the 255 batches asserted
		// below.
		for (int i = 0; i < 254; i++)
			LocationClient.wifiScanner.scan();
		UpdateTask task = new UpdateTask(this.client);
		// firstRun is cleared so the assertion below shows that this run set it again.
		this.client.firstRun = false;
		task.run();
		assertTrue(this.client.firstRun);
		assertEquals(255, LocationClient.wifiScanner.getBatches().size());
		// The second run clears the known access points and sets ticks back to 1.
		task.run();
		assertTrue(LocationClient.wifiScanner.getKnownAps().isEmpty());
		assertEquals(1, this.client.ticks);
	}
}
