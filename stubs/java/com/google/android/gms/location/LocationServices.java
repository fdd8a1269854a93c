/*
 * Stand-in for Google Play services (the served versions lack this API, and it needs the Play
 * services app and a map renderer): only what AutoLocateSupportMapFragment calls.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
	public static final Api API = new Api();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
