/*
 * Holds one scanned access point as four settable values: BSSID, SSID, signal strength and a
 * security number. A new instance has null strings and zero numbers until its setters run.
 */
package com.quarivio.lbs;

/**
 * One scanned access point. The scanner passed to the constructor is not kept.
 */
final class AccessPoint {
	private String bssid;

	private String ssid;

	private int signalStrength;

	private int security;

	public AccessPoint(WifiScanner scanner) {
	}

	public final String getBssid() {
		return this.bssid;
	}

	public final void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public final String getSsid() {
		return this.ssid;
	}

	public final void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public final int getSignalStrength() {
		return this.signalStrength;
	}

	public final void setSignalStrength(int signalStrength) {
		this.signalStrength = signalStrength;
	}

	public final int getSecurity() {
		return this.security;
	}

	public final void setSecurity(int security) {
		this.security = security;
	}
}
