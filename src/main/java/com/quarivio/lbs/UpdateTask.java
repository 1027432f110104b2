package com.quarivio.lbs;

import java.util.TimerTask;

/**
 * Each run refreshes the cell and Wi-Fi data before checking for listeners. With no listener it
 * marks the client inactive and may reschedule instead of dispatching.
 */
final class UpdateTask extends TimerTask {
	private LocationClient owner;

	UpdateTask(LocationClient owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The value is taken before the increment, so a state of 2 gives 60.
		int i = this.owner.state * 30;
		this.owner.state += 1;
		LocationClient.lastLocateTime = System.currentTimeMillis();
		LocationClient.cellTracker.refresh();
		LocationClient.wifiScanner.scan();
		if ((LocationClient.listener == null) && (LocationClient.fallbackListener == null)) {
			LocationClient.setActive(this.owner, false);
			if (LocationClient.shouldReschedule(this.owner)) {
				LocationClient.reschedule(this.owner);
			}
			return;
		}
		LocationClient.dispatchUpdate(this.owner, i);
	}
}
