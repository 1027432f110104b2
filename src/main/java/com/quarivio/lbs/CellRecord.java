/*
 * Holds one cell tower reading: a text label, an accuracy value and the cell ID, LAC, MCC and MNC
 * numbers, each behind a plain getter and setter with no checks on the values.
 */
package com.quarivio.lbs;

final class CellRecord {
	private String label = "";

	/**
	 * Every numeric field starts at -1, and its getter returns -1 until the matching setter runs.
	 */
	private int accuracy = -1;

	private int cellId = -1;
	private int lac = -1;
	private int mcc = -1;
	private int mnc = -1;

	public CellRecord(CellTracker tracker) {
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getLabel() {
		return this.label;
	}

	public final void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public final int getAccuracy() {
		return this.accuracy;
	}

	public final void setCellId(int cellId) {
		this.cellId = cellId;
	}

	public final int getCellId() {
		return this.cellId;
	}

	public final void setLac(int lac) {
		this.lac = lac;
	}

	public final int getLac() {
		return this.lac;
	}

	public final void setMcc(int mcc) {
		this.mcc = mcc;
	}

	public final int getMcc() {
		return this.mcc;
	}

	public final void setMnc(int mnc) {
		this.mnc = mnc;
	}

	public final int getMnc() {
		return this.mnc;
	}
}
