/*
 * Holds one serving cell as four fixed strings. CellTracker builds it from the operator code and
 * the GSM location, and compares cells by joining these fields.
 */
package com.quarivio.lbs;

/**
 * One serving cell, its codes kept as text.
 */
final class CellEntry {
	private final String mcc;
	private final String mnc;
	private final String lac;
	private final String cellId;

	CellEntry(String mcc, String mnc, String lac, String cellId) {
		this.mcc = mcc;
		this.mnc = mnc;
		this.lac = lac;
		this.cellId = cellId;
	}

	public final String getMcc() {
		return this.mcc;
	}

	public final String getMnc() {
		return this.mnc;
	}

	public final String getLac() {
		return this.lac;
	}

	public final String getCellId() {
		return this.cellId;
	}
}
