package com.quarivio.lbs;

/**
 * Queries the server for the provider on this thread and passes the result to the main listener,
 * which is read when the thread runs.
 */
final class PrimaryLocationThread extends Thread {
	private LocationClient owner;
	private final String providerName;

	PrimaryLocationThread(LocationClient owner, String provider) {
		this.owner = owner;
		this.providerName = provider;
	}

	@Override
	public final void run() {
		LocationClient.listener.onLocationChanged(this.owner.queryServer(this.providerName));
	}
}
