/*
 * Runs one server lookup off the calling thread: it sends the prepared hex request through
 * LocationClient.queryServer and passes the result, which may be null, to the shared fallback
 * listener.
 */
package com.quarivio.lbs;

import android.location.Location;

final class LocateThread extends Thread {
    
    private LocationClient locator;
    private final String query;
    
    LocateThread(final LocationClient locator, final String query) {
        super();
        this.locator = locator;
        this.query = query;
    }

    @Override
    public final void run() {
        final Location result = locator.queryServer(query);
        LocationClient.fallbackListener.onLocationChanged(result);
    }

}
