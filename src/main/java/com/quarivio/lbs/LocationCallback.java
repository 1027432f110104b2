/*
 * Receives a new location and notices that a named provider was turned on or off.
 */
package com.quarivio.lbs;

import android.location.Location;

interface LocationCallback
{
  public abstract void onLocationChanged(Location location);

  public abstract void onProviderDisabled(String provider);

  public abstract void onProviderEnabled(String provider);
}
