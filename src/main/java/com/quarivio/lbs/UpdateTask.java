package com.quarivio.lbs;

import java.util.TimerTask;

/**
 * Each run refreshes the cell and Wi-Fi data before checking for listeners. With no listener it
 * sets the client back to its first run, and resets the scan once the Wi-Fi batches no longer fit
 * a request, instead of dispatching.
 */
final class UpdateTask extends TimerTask {
	private LocationClient owner;

	UpdateTask(LocationClient owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The value is taken before the increment, so 2 ticks give 60.
		int elapsedSeconds = this.owner.ticks * 30;
		this.owner.ticks += 1;
		LocationClient.lastLocateTime = System.currentTimeMillis();
		LocationClient.cellTracker.refresh();
		LocationClient.wifiScanner.scan();
		if ((LocationClient.listener == null) && (LocationClient.fallbackListener == null)) {
			this.owner.firstRun = true;
			if (this.owner.hasTooManyBatches()) {
				this.owner.resetScan();
			}
			return;
		}
		this.owner.onTimer(elapsedSeconds);
	}
}
