/*
 * Keeps one process-wide Wi-Fi scanner that turns each platform scan into a ScanBatch of access
 * points. Each batch records which BSSIDs appeared or vanished since the previous scan, and
 * knownAps accumulates every BSSID seen. scan diffs the new results against lastScan and sorts
 * them by signal. It then calls updateCurrentAp before making the strongest entry current.
 * getInstance must run first, because scan uses the WifiManager it stores.
 */
package com.quarivio.lbs;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class WifiScanner {

	private static WifiScanner instance = null;
	private static WifiManager wifiManager = null; 
	/**
	 * -1 means no roam observed; updateCurrentAp sets 0, 1 or 2, and reset puts it back to -1.
	 */
	private int roamState = -1;
	private ArrayList scanBatches = new ArrayList();
	private ArrayList knownAps = new ArrayList();
	private ArrayList lastScan = new ArrayList();
	private AccessPoint currentAp = null;
	private AccessPoint strongestAp = null;
	
	protected static String localMac = "";

	private WifiScanner() {
	}

	/**
	 * Later calls return the same scanner and ignore their context, since the WifiManager is
	 * fetched only on first creation.
	 */
	protected static WifiScanner getInstance(Context context) {
		if (instance == null) {
			instance = new WifiScanner();
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}
		return instance;
	}

	/**
	 * Scans only when no batch exists yet; the list can still be empty if that scan adds nothing.
	 */
	protected final ArrayList getBatches() {
		if (this.scanBatches.size() == 0) {
			scan();
		}
		return this.scanBatches;
	}

	protected final void scan() {
		if ("".equals(localMac)) {
			WifiInfo info = wifiManager.getConnectionInfo();
			localMac = info.getMacAddress();
		}
		if (wifiManager.isWifiEnabled()) {
			ArrayList currentScan = new ArrayList();
			wifiManager.startScan();
			List scanResult = wifiManager.getScanResults();
			Iterator iterator;
			if ((scanResult == null) || (scanResult.size() == 0))
				return;
			iterator = scanResult.iterator();
			while (iterator.hasNext()) {
				ScanResult result = (ScanResult) iterator.next();
				AccessPoint accessPoint = new AccessPoint(this);
				// A BSSID without a colon ends the whole scan at once, discarding the entries
				// gathered so far and adding no batch.
				if (result.BSSID.indexOf(":") == -1)
					return;
				accessPoint.setBssid(result.BSSID);
				accessPoint.setSsid(result.SSID);
				// Shift the signal level into a positive range.
				accessPoint.setSignalStrength(result.level + 120);
				if ((result.capabilities.indexOf("WPA") != -1)
						|| (result.capabilities.indexOf("wpa") != -1)) {
					accessPoint.setSecurity(1);
				} else {
					accessPoint.setSecurity(0);
				}
				currentScan.add(accessPoint);
			}

			ScanBatch batch = new ScanBatch(this); 
			batch.setEntries(currentScan);
			// After the first scan, entries are matched by BSSID against lastScan: new ones go to
			// the added list and missing ones to the removed list.
			if (this.knownAps.size() != 0) {
				boolean flg = false;
				for (int i = 0; i < currentScan.size(); i++) {
					for (int j = 0; j < this.lastScan.size(); j++) {
						if (((AccessPoint) currentScan.get(i)).getBssid()
								.equals(((AccessPoint) this.lastScan.get(j))
										.getBssid())) {
							flg = true;
						}
					}
					if (!flg){
						batch.getAddedEntries().add(
								currentScan.get(i));
					}
					flg = false;
				}
				flg = false;
				for (int i = 0; i < this.lastScan.size(); i++) {
					for (int j = 0; j < currentScan.size(); j++) {
						if (((AccessPoint) this.lastScan.get(i)).getBssid().equals(
								((AccessPoint) currentScan.get(j)).getBssid())) {
							flg = true;
						}
					}
					if (!flg) {
						batch.getRemovedEntries().add(
								this.lastScan.get(i));
					}
					flg = false;
				}
				this.lastScan = currentScan;
				// knownAps is rebuilt as a copy plus each newly added BSSID not already in it, so
				// it holds every distinct access point seen since the last clear.
				ArrayList tmpList = new ArrayList();
				for (int i = 0; i < this.knownAps.size(); i++) {
					tmpList.add(this.knownAps.get(i));
				}
				if (batch.getAddedEntries().size() > 0) {
					for (int i = 0; i < batch.getAddedEntries().size(); i++) {
						boolean flg1 = false;
						for (int j = 0; j < tmpList.size(); j++) {
							if (((AccessPoint) batch.getAddedEntries()
									.get(i)).getBssid().equals(
									((AccessPoint) tmpList.get(j)).getBssid())){
								flg1 = true;
							}
						}
						if (!flg1) {
							tmpList
									.add(batch
											.getAddedEntries().get(i));
						}
					}
				}
				this.knownAps = tmpList;
				// Order the current scan by signal strength, strongest first.
				tmpList = new ArrayList();
				// Insertion sort: each entry goes before the first weaker one, or else at the end.
				// lastScan is the same list as currentScan here, so index i names the same entry.
				// For example, strengths 40, 60, 50 become 60, 50, 40.
				for (int i = 0; i < currentScan.size(); i++) {
					if (i != 0) {
						flg = false;
						for (int j = 0; j < tmpList.size(); j++) {
							if (((AccessPoint) currentScan.get(i)).getSignalStrength() > ((AccessPoint) tmpList
									.get(j)).getSignalStrength()) {
								tmpList.add(j, currentScan
										.get(i));
								flg = true;
								break;
							}
						}
						if (!flg) {
							tmpList.add(this.lastScan.get(i));
						}
					} else {
						tmpList.add(this.lastScan.get(i));
					}
				}
				
				this.strongestAp = (AccessPoint) tmpList.get(0);
				updateCurrentAp(tmpList);
				this.currentAp = this.strongestAp;
				
			} else {
				batch.setAddedEntries(currentScan);
				this.knownAps = currentScan;
				this.lastScan = currentScan;
				// On the first scan every entry counts as added, and the first, unsorted entry
				// becomes current without touching the roam state.
				this.currentAp = ((AccessPoint) currentScan.get(0));
			}
			this.scanBatches.add(batch);
			return;
		}
		this.scanBatches.clear();
	}

	// Sets the roam state when the strongest access point changed and the
	// previous one is no longer among the top entries of the sorted list.
	private void updateCurrentAp(ArrayList list) {
		if (this.strongestAp == null)
			return;

		// If the strongest access point is unchanged, the roam state stays as it is. Otherwise it
		// becomes 0, then 1 if the old point is outside the top three. It becomes 2 if the old
		// point is outside the top four (for a list of four) or the top five (for a longer list).
		// For example, with six entries and the old point at index 3, the result is 1.
		if ((this.currentAp != null)
				&& (this.strongestAp.getBssid().equals(this.currentAp.getBssid())))
			return;

		if (this.currentAp != null){
			this.roamState = 0;
		}
		if(this.currentAp != null){
			if(list.size() >= 3){
				boolean flag = false;
				for (int i = 0; i < 3; i++) {
					if (this.currentAp.getBssid().equals(((AccessPoint)list.get(i)).getBssid())) {
						flag = true;
					}
				}
				if(!flag ){
					this.roamState = 1;
				}
			}
			if(list.size() == 4){
				boolean flag = false;
				for(int i = 0; i < 4; i++){
					if(this.currentAp.getBssid().equals(((AccessPoint)list.get(i)).getBssid())){
						flag = true;
					}
				}
				if(!flag){
					this.roamState = 2;
				}
			}
			if(list.size() > 4){
				boolean flag = false;
				for(int i = 0; i < 5; i++){
					if(this.currentAp.getBssid().equals(((AccessPoint)list.get(i)).getBssid())){
						flag = true;
					}
				}
				if(!flag){
					this.roamState = 2;
				}
				return;
			}
		}
		return;
	}
	protected final ArrayList getKnownAps(){
		return this.knownAps;
	}
	protected final void clear() {
		this.scanBatches.clear();
		this.lastScan.clear();
		this.knownAps.clear();
	}

	protected final int getChangeLevel() {
		return this.roamState;
	}

	/**
	 * Sets the roam state back to -1 whatever the argument is.
	 */
	protected final void reset(int state) {
		this.roamState = -1;
	}
}
