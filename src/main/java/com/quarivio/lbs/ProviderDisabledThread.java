package com.quarivio.lbs;

/**
 * Reports the provider named "lbs_provider" as disabled. LocationClient.listener is read when the
 * thread runs and must not be null then.
 */
final class ProviderDisabledThread extends Thread {
	@Override
	public final void run() {
		// Being a Thread, this runs off the caller's thread once started.
		LocationClient.listener.onProviderDisabled(LocationBackend.PROVIDER);
	}
}
