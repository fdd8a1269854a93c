/*
 * Stand-in for Google Play services (the served versions lack this API, and it needs the Play
 * services app and a map renderer): only what AutoLocateSupportMapFragment calls.
 */
package com.google.android.gms.maps;

import android.location.Location;

/** Feeds the map's my-location layer */
public interface LocationSource {
	public interface OnLocationChangedListener {
		public void onLocationChanged(Location location);
	}

	public void activate(OnLocationChangedListener listener);
	public void deactivate();
}
