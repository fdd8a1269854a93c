/*
 * Stand-in for Google Play services (the served versions lack this API, and it needs the Play
 * services app and a map renderer): only what AutoLocateSupportMapFragment calls.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	public void onLocationChanged(Location location);
}
