/*
 * Stand-in for Google Play services (the served versions lack this API, and it needs the Play
 * services app and a map renderer): only what AutoLocateSupportMapFragment calls.
 * Location updates are handed on to Android's LocationManager, from its best enabled provider.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
	/**
	 * The client is not checked for a connection, unlike Play services, which throw
	 * IllegalStateException.
	 */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		Context context = client.getContext();
		LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		if(request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
		}
		String provider = mgr.getBestProvider(criteria, true);
		if(provider == null) {
			// No provider is on: there is no location to report
			return;
		}

		android.location.LocationListener update = listener::onLocationChanged;
		mgr.requestLocationUpdates(provider,
				new android.location.LocationRequest.Builder(request.interval)
						.setMinUpdateIntervalMillis(request.fastestInterval)
						.setMinUpdateDistanceMeters(request.smallestDisplacement)
						.setQuality(request.priority)
						.build(),
				context.getMainExecutor(), update);
		client.addLocationUpdates(update);
	}
}
