package com.quarivio.lbs;

/**
 * Queries the server with the request on this thread and passes the result to the fallback
 * listener, which is read when the thread runs.
 */
final class SecondaryLocationThread extends Thread {
	private LocationClient owner;

	private final String request;

	SecondaryLocationThread(LocationClient owner, String request) {
		this.owner = owner;
		this.request = request;
	}

	@Override
	public final void run() {
		LocationClient.fallbackListener.onLocationChanged(this.owner.queryServer(this.request));
	}
}
