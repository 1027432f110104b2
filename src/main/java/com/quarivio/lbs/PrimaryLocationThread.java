package com.quarivio.lbs;

/**
 * Queries the server with the request on this thread and passes the result to the main listener,
 * which is read when the thread runs.
 */
final class PrimaryLocationThread extends Thread {
	private LocationClient owner;
	private final String request;

	PrimaryLocationThread(LocationClient owner, String request) {
		this.owner = owner;
		this.request = request;
	}

	@Override
	public final void run() {
		LocationClient.listener.onLocationChanged(this.owner.queryServer(this.request));
	}
}
