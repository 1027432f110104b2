package com.quarivio.lbs;

/**
 * Holds the sensitivity and the minimum and maximum intervals, in seconds. The minimum interval
 * starts at 180 seconds and never drops below 30 seconds through the setter.
 */
final class LocationSettings {
	private int sensitivity = 1;
	
	private long minInterval = 180L;
	
	private int maxInterval = 600;

	protected LocationSettings() {
	}

	protected final int getSensitivity() {
		return this.sensitivity;
	}

	protected final int getMaxInterval() {
		return this.maxInterval;
	}

	// Intervals shorter than 30 seconds are ignored.
	protected final void setMinIntervalMs(long interval) {
		// Whole seconds are taken first, so 29999 ms becomes 29 and is rejected, while 30000 ms
		// gives 30.
		interval /= 1000L;
		if (interval < 30L)
			return;
		this.minInterval = interval;
	}

	protected final long getMinInterval() {
		return this.minInterval;
	}
}
