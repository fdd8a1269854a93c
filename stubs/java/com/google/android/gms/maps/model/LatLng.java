/*
 * Stand-in for Google Play services (the served versions lack this API, and it needs the Play
 * services app and a map renderer): only what AutoLocateSupportMapFragment calls.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	/**
	 * Play services clamp latitude and wrap longitude; here both stay as given.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
