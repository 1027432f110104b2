/*
 * Runs on its own thread to tell the client's main listener that the backend provider is enabled.
 */
package com.quarivio.lbs;

final class ProviderEnabledThread extends Thread {
	@Override
	public final void run() {
		LocationClient.listener.onProviderEnabled(LocationBackend.PROVIDER);
	}
}
