/*
 * Stand-in for Google Play services (the served versions lack this API, and it needs the Play
 * services app and a map renderer): only what AutoLocateSupportMapFragment calls.
 * Priorities are the platform's location request qualities.
 */
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = android.location.LocationRequest.QUALITY_HIGH_ACCURACY;

	/**
	 * Play services default to one hour and ten minutes; here both start at 0.
	 */
	long interval = 0;
	long fastestInterval = 0;
	float smallestDisplacement = 0;
	int priority = android.location.LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public void setInterval(long millis) {
		interval = millis;
	}

	public void setFastestInterval(long millis) {
		fastestInterval = millis;
	}

	public void setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
