/*
 * Stand-in for Google Play services (the served versions lack this API, and it needs the Play
 * services app and a map renderer): only what AutoLocateSupportMapFragment calls.
 * The map keeps its camera, its UI settings and the location its LocationSource last reported;
 * with no renderer, camera animations end at once.
 */
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;

public class GoogleMap {
	public interface OnCameraChangeListener {
		public void onCameraChange(CameraPosition position);
	}

	public interface OnMyLocationButtonClickListener {
		public boolean onMyLocationButtonClick();
	}

	private CameraPosition mCamera = new CameraPosition.Builder().build();
	private final UiSettings mUiSettings = new UiSettings();
	private OnCameraChangeListener mCameraChangeListener = null;
	private LocationSource mLocationSource = null;
	private boolean mMyLocationEnabled = false;
	private Location mMyLocation = null;
	/** The my-location layer: remembers what the source reports */
	private final LocationSource.OnLocationChangedListener mMyLocationListener = location -> mMyLocation = location;

	GoogleMap() {
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.applyTo(mCamera);
		if(mCameraChangeListener != null) {
			mCameraChangeListener.onCameraChange(mCamera);
		}
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** Animations end at once, so none is running */
	public void stopAnimation() {
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setLocationSource(LocationSource source) {
		mLocationSource = source;
	}

	/** Turns the my-location layer on or off, activating or deactivating the location source */
	public void setMyLocationEnabled(boolean enabled) {
		// With no source set, the real map uses its own location provider; here no location ever
		// arrives.
		if(mLocationSource != null && enabled != mMyLocationEnabled) {
			if(enabled) {
				mLocationSource.activate(mMyLocationListener);
			}
			else {
				mLocationSource.deactivate();
			}
		}
		mMyLocationEnabled = enabled;
	}

	public Location getMyLocation() {
		return mMyLocation;
	}

	/** Never called back: the plain map view has no my-location button */
	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}
}
