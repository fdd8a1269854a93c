/*
 * Stand-in for Google Play services (the served versions lack this API, and it needs the Play
 * services app and a map renderer): only what AutoLocateSupportMapFragment calls.
 */
package com.google.android.gms.common;

/** Outcome of reaching Play services */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
