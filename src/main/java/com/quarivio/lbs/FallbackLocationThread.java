package com.quarivio.lbs;

/**
 * Queries the server for the provider on this thread and passes the result to the fallback
 * listener, which is read when the thread runs.
 */
final class FallbackLocationThread extends Thread {
	private LocationClient owner;

	private final String providerName;

	FallbackLocationThread(LocationClient owner, String provider) {
		this.owner = owner;
		this.providerName = provider;
	}

	@Override
	public final void run() {
		LocationClient.fallbackListener.onLocationChanged(this.owner.queryServer(this.providerName));
	}
}
