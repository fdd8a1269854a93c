/*
 * Stand-in for Google Play services (the served versions lack this API, and it needs the Play
 * services app and a map renderer): only what AutoLocateSupportMapFragment calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A change of the camera: a whole new position, or a new target keeping the rest */
public final class CameraUpdate {
	private final CameraPosition mPosition;
	private final LatLng mTarget;

	CameraUpdate(CameraPosition position, LatLng target) {
		mPosition = position;
		mTarget = target;
	}

	/** The camera after this update is applied to the current one */
	CameraPosition applyTo(CameraPosition current) {
		if(mPosition != null) {
			return mPosition;
		}
		return new CameraPosition.Builder().target(mTarget)
				.zoom(current.zoom).tilt(current.tilt).bearing(current.bearing).build();
	}
}
