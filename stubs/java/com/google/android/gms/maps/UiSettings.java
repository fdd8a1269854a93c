/*
 * Stand-in for Google Play services (the served versions lack this API, and it needs the Play
 * services app and a map renderer): only what AutoLocateSupportMapFragment calls.
 */
package com.google.android.gms.maps;

/** The map controls shown; the plain map view draws none of them */
public final class UiSettings {
	/**
	 * Play services turn on all three by default; here all start off.
	 */
	private boolean mCompassEnabled = false;
	private boolean mZoomControlsEnabled = false;
	private boolean mMyLocationButtonEnabled = false;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}
}
