package com.quarivio.lbs;

/**
 * A location provider, known by its name.
 */
public class LocationProviderLBS {
	private final String name;

	/**
	 * getProvider makes a new instance on each call, so compare instances by name, not by
	 * identity.
	 */
	LocationProviderLBS(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
