/*
 * Stand-in for Google Play services (the served versions lack this API, and it needs the Play
 * services app and a map renderer): only what AutoLocateSupportMapFragment calls.
 */
package com.google.android.gms.common.api;

/** Names one Play services API for GoogleApiClient.Builder.addApi; the stand-in serves each at once */
public final class Api {
}
