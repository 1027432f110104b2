package com.quarivio.lbs;

import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Collects the serving cell and the neighbouring cells on each refresh, and how much they changed
 * since the last reset: -1 nothing, 0 only the neighbouring cells, 1 the serving cell within its
 * area, 2 the area or the operator.
 */
final class CellTracker {
	// The platform part of the model string that each request sends.
	static String deviceInfo = "os:android" + Build.VERSION.RELEASE;

	/**
	 * Set once by the first getInstance, and shared by the whole process from then on.
	 */
	private static CellTracker instance;
	private static TelephonyManager telephonyManager;
	/**
	 * Math.max only ever raises the level, and only reset brings it back to -1.
	 */
	private int changeLevel = -1;
	private CellEntry servingCell;
	/**
	 * This stays null until the first refresh, so the first scan of neighbours never counts as a
	 * change.
	 */
	private HashSet neighbours;
	/**
	 * Every serving cell read is added, repeats included. knownCellEntries holds one entry per
	 * distinct key; the two record lists follow the same rule for neighbouring cells.
	 */
	private ArrayList cellEntries = new ArrayList();
	private ArrayList knownCellEntries = new ArrayList();
	private ArrayList cellRecords = new ArrayList();
	private ArrayList knownCellRecords = new ArrayList();

	private CellTracker() {
	}

	/**
	 * The first call fixes the TelephonyManager; contexts passed later are ignored.
	 */
	protected static CellTracker getInstance(Context context, String key) {
		if (instance == null) {
			instance = new CellTracker();
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return instance;
	}

	protected final void setListenEvents(int events) {
		// Each call registers one more listener, so calling it twice makes every cell change
		// refresh twice.
		telephonyManager.listen(new PhoneStateListener() {
			@Override
			public void onCellLocationChanged(CellLocation location) {
				refresh();
			}
		}, events);
	}

	/**
	 * Synchronized so that a refresh from the phone-state callback and one from another thread do
	 * not interleave their changes to the lists and the level.
	 */
	protected final synchronized void refresh() {
		CellLocation location = telephonyManager.getCellLocation();
		String operator = telephonyManager.getNetworkOperator();
		// Without a GSM cell or a full operator code (three digits of MCC, then the MNC) no entry
		// is added.
		if (location instanceof GsmCellLocation && operator != null && operator.length() >= 5) {
			GsmCellLocation gsm = (GsmCellLocation) location;
			// For example, operator "46000" gives MCC "460" and MNC "00".
			CellEntry entry = new CellEntry(operator.substring(0, 3), operator.substring(3),
					String.valueOf(gsm.getLac()), String.valueOf(gsm.getCid()));
			// The first entry (no servingCell yet) and an unchanged key leave the level as it is.
			// A new cell with the same MCC, MNC and LAC gives 1; any other difference gives 2.
			if (this.servingCell != null && !key(this.servingCell).equals(key(entry))) {
				this.changeLevel = Math.max(this.changeLevel,
						area(this.servingCell).equals(area(entry)) ? 1 : 2);
			}
			this.servingCell = entry;
			this.cellEntries.add(entry);
			if (!contains(this.knownCellEntries, key(entry))) {
				this.knownCellEntries.add(entry);
			}
		}
		// The neighbouring cells are the GSM cells that the phone is not registered to.
		HashSet seen = new HashSet();
		List infos = telephonyManager.getAllCellInfo();
		for (int i = 0; infos != null && i < infos.size(); i++) {
			CellInfo info = (CellInfo) infos.get(i);
			// Cells that are not GSM, and the registered (serving) cell, are skipped.
			if (!(info instanceof CellInfoGsm) || info.isRegistered())
				continue;
			CellIdentityGsm identity = ((CellInfoGsm) info).getCellIdentity();
			CellRecord record = new CellRecord(this);
			record.setLabel(String.valueOf(identity.getCid()));
			record.setMcc(identity.getMcc());
			record.setMnc(identity.getMnc());
			record.setLac(identity.getLac());
			record.setCellId(identity.getCid());
			// The accuracy field carries the asu level; the test expects 20 here.
			record.setAccuracy(((CellInfoGsm) info).getCellSignalStrength().getAsuLevel());
			this.cellRecords.add(record);
			if (!contains(this.knownCellRecords, key(record))) {
				this.knownCellRecords.add(record);
			}
			seen.add(key(record));
		}
		// Only the set of keys is compared, so a change in order or signal alone is not a change.
		if (this.neighbours != null && !this.neighbours.equals(seen)) {
			this.changeLevel = Math.max(this.changeLevel, 0);
		}
		this.neighbours = seen;
	}

	private static String area(CellEntry entry) {
		return entry.getMcc() + "," + entry.getMnc() + "," + entry.getLac();
	}

	/**
	 * Anything other than a CellEntry is cast to CellRecord, so any other type throws
	 * ClassCastException.
	 */
	private static String key(Object cell) {
		if (cell instanceof CellEntry) {
			return area((CellEntry) cell) + "," + ((CellEntry) cell).getCellId();
		}
		CellRecord record = (CellRecord) cell;
		return record.getMcc() + "," + record.getMnc() + "," + record.getLac() + ","
				+ record.getCellId();
	}

	private static boolean contains(ArrayList cells, String key) {
		for (int i = 0; i < cells.size(); i++) {
			if (key(cells.get(i)).equals(key))
				return true;
		}
		return false;
	}

	protected final int getChangeLevel() {
		return this.changeLevel;
	}

	/**
	 * The level always returns to -1, which means no change was recorded.
	 */
	protected final void reset(int level) {
		this.changeLevel = -1;
	}

	/**
	 * These getters return the live lists, not copies, so callers see later refreshes and clears.
	 */
	protected final ArrayList getCellEntries() {
		return this.cellEntries;
	}

	protected final ArrayList getKnownCellEntries() {
		return this.knownCellEntries;
	}

	protected final ArrayList getCellRecords() {
		return this.cellRecords;
	}

	protected final ArrayList getKnownCellRecords() {
		return this.knownCellRecords;
	}

	/**
	 * After this, a cell already seen is added to the known list again as new.
	 */
	protected final void clearEntries() {
		this.cellEntries.clear();
		this.knownCellEntries.clear();
	}

	protected final void clearRecords() {
		this.cellRecords.clear();
		this.knownCellRecords.clear();
	}

	protected static String getDeviceId() {
		return telephonyManager.getDeviceId();
	}
}
