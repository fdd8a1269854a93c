/*
 * Stand-in for Google Play services (the served versions lack this API, and it needs the Play
 * services app and a map renderer): only what AutoLocateSupportMapFragment calls.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	/** Play services are taken as installed and up to date */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
