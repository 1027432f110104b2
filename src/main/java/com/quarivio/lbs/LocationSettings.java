package com.quarivio.lbs;

/**
 * Holds the retry count, update interval and timeout. The interval starts at 180 seconds and never
 * drops below 30 seconds through the setter.
 */
final class LocationSettings {
	private int retryCount = 1;
	
	private long intervalSeconds = 180L;
	
	private int timeout = 600;

	protected LocationSettings() {
	}

	protected final int getRetryCount() {
		return this.retryCount;
	}

	protected final int getTimeout() {
		return this.timeout;
	}

	// Intervals shorter than 30 seconds are ignored.
	protected final void setIntervalMs(long interval) {
		// Whole seconds are taken first, so 29999 ms becomes 29 and is rejected, while 30000 ms
		// gives 30.
		interval /= 1000L;
		if (interval < 30L)
			return;
		this.intervalSeconds = interval;
	}

	protected final long getIntervalSeconds() {
		return this.intervalSeconds;
	}
}
