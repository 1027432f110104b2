/*
 * Checks what WifiScanner and CellTracker record as the stubbed Wi-Fi scans and cells change, and
 * the change level each reports. Every test starts from Phone.reset(), which drops the singletons
 * that an earlier test made, so getInstance hands each test new objects bound to that test's
 * Robolectric services. Scans and refreshes read whatever Phone last set, so each test sets the
 * phone's state before calling scan or refresh.
 */
package com.quarivio.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the Wi-Fi scanner and the cell tracker gather for each request, and the change levels that
 * the client's timer reacts to (job 12).
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	private static final String A = "00:00:00:00:00:0a";
	private static final String B = "00:00:00:00:00:0b";
	private static final String C = "00:00:00:00:00:0c";

	private WifiScanner scanner;
	private CellTracker tracker;

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		this.scanner = WifiScanner.getInstance(Phone.context());
		this.tracker = CellTracker.getInstance(Phone.context(), Phone.KEY);
	}

	/**
	 * Takes a raw list and casts each item to AccessPoint, keeping the list's order so that the
	 * assertions also check the order.
	 */
	private static List<String> bssids(ArrayList aps) {
		List<String> bssids = new ArrayList<>();
		for (Object ap : aps)
			bssids.add(((AccessPoint) ap).getBssid());
		return bssids;
	}

	/**
	 * Calling reset(-1) before the scan makes the returned level describe this one scan against
	 * the scan before it.
	 */
	private int roamAfter(android.net.wifi.ScanResult... results) {
		this.scanner.reset(-1);
		Phone.setScan(results);
		this.scanner.scan();
		return this.scanner.getChangeLevel();
	}

	@Test
	public void batchesHoldTheAddedAndRemovedAccessPoints() {
		Phone.setScan(Phone.ap(A, -50), Phone.ap(B, -60));
		this.scanner.scan();
		// B stays, A goes and C comes, so the second batch should add only C and remove only A.
		Phone.setScan(Phone.ap(B, -50), Phone.ap(C, -60));
		this.scanner.scan();

		ScanBatch first = (ScanBatch) this.scanner.getBatches().get(0);
		ScanBatch second = (ScanBatch) this.scanner.getBatches().get(1);
		assertEquals(List.of(A, B), bssids(first.getAddedEntries()));
		assertEquals(List.of(C), bssids(second.getAddedEntries()));
		assertEquals(List.of(A), bssids(second.getRemovedEntries()));
		assertEquals(List.of(A, B, C), bssids(this.scanner.getKnownAps()));
		// Index 1 is C, the second result of the second scan; its RSSI of -60 should read back as
		// a strength of 60, and its WPA2 capabilities as security 1.
		AccessPoint c = (AccessPoint) second.getEntries().get(1);
		assertEquals(60, c.getSignalStrength());
		assertEquals(1, c.getSecurity());
	}

	@Test
	public void roamStateGrowsWithHowFarTheOldStrongestFell() {
		String d = "00:00:00:00:00:0d", e = "00:00:00:00:00:0e", f = "00:00:00:00:00:0f";
		// Gives the first scan to compare against; its own level is not checked.
		roamAfter(Phone.ap(A, -50), Phone.ap(B, -60));
		assertEquals(-1, roamAfter(Phone.ap(A, -40), Phone.ap(B, -60)));
		// A was the strongest; B is now, and A stays in the top three.
		assertEquals(0, roamAfter(Phone.ap(B, -40), Phone.ap(A, -50)));
		// B falls to fourth of four.
		assertEquals(1, roamAfter(Phone.ap(C, -40), Phone.ap(d, -50), Phone.ap(e, -60), Phone.ap(B, -70)));
		// C falls out of the top five.
		assertEquals(2, roamAfter(Phone.ap(d, -40), Phone.ap(e, -50), Phone.ap(f, -60), Phone.ap(A, -70),
				Phone.ap(B, -80), Phone.ap(C, -90)));
	}

	@Test
	public void refreshesKeepTheCellsSeenAndTheKnownOnes() {
		Phone.setCell("46000", 4566, 12345);
		this.tracker.refresh();
		Phone.setNeighbours(20001, 20002);
		Phone.setCell("46000", 4566, 12346);
		this.tracker.refresh();
		Phone.setCell("46000", 4566, 12345);
		this.tracker.refresh();

		// The cells set across the three refreshes are 12345, 12346 and the neighbours 20001 and
		// 20002.
		assertEquals(3, this.tracker.getCellEntries().size());
		assertEquals(2, this.tracker.getKnownCellEntries().size());
		assertEquals(4, this.tracker.getCellRecords().size());
		assertEquals(2, this.tracker.getKnownCellRecords().size());

		// Without a whole operator code the serving cell is not taken.
		shadowOf(Phone.telephony()).setNetworkOperator("460");
		this.tracker.refresh();
		assertEquals(3, this.tracker.getCellEntries().size());

		this.tracker.clearEntries();
		this.tracker.clearRecords();
		assertTrue(this.tracker.getKnownCellEntries().isEmpty());
		assertTrue(this.tracker.getKnownCellRecords().isEmpty());
	}

	/**
	 * The same reset-then-read pattern as roamAfter, applied to the cell tracker.
	 */
	private int levelAfter(String operator, int lac, int cid) {
		this.tracker.reset(-1);
		Phone.setCell(operator, lac, cid);
		this.tracker.refresh();
		return this.tracker.getChangeLevel();
	}

	@Test
	public void changeLevelsTellHowFarTheCellsMoved() {
		// Repeating the same serving cell with no neighbours should report no change (-1).
		assertEquals(-1, levelAfter("46000", 4566, 12345));
		assertEquals(-1, levelAfter("46000", 4566, 12345));
		Phone.setNeighbours(20001);
		// A new neighbour gives 0, a new CID in the same LAC gives 1, and a new LAC gives 2. A new
		// operator in the same LAC also gives 2.
		assertEquals(0, levelAfter("46000", 4566, 12345));
		assertEquals(1, levelAfter("46000", 4566, 12346));
		assertEquals(2, levelAfter("46000", 4600, 12346));
		assertEquals(2, levelAfter("46001", 4600, 12346));
		// A level holds until the reset: a smaller change after it leaves it as it is.
		Phone.setCell("46001", 4601, 12346);
		// This refresh, without a reset, moves to LAC 4601. The next refresh only changes the
		// neighbours.
		this.tracker.refresh();
		Phone.setNeighbours(20002);
		this.tracker.refresh();
		assertEquals(2, this.tracker.getChangeLevel());
	}
}
