/*
 * Holds one wifi scan: the full access-point list, set through setEntries and null until then,
 * plus the lists of points added and removed, which start empty. The removed list has no setter,
 * so it is filled through the list that getRemovedEntries returns.
 */
package com.quarivio.lbs;

import java.util.ArrayList;

final class ScanBatch {
	
	private ArrayList entries;
	private ArrayList addedEntries;
	private ArrayList removedEntries;

	public ScanBatch(final WifiScanner scanner) {
		addedEntries = new ArrayList();
		removedEntries = new ArrayList();
	}
	
	public final void setEntries(final ArrayList entries) {
		this.entries = entries;
	}

	public final ArrayList getEntries() {
		return entries;
	}
	
	public final void setAddedEntries(final ArrayList entries) {
		this.addedEntries = entries;
	}

	public final ArrayList getAddedEntries() {
		return addedEntries;
	}

	public final ArrayList getRemovedEntries() {
		return removedEntries;
	}
}
