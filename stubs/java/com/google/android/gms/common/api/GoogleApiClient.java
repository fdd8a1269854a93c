/*
 * Stand-in for Google Play services (the served versions lack this API, and it needs the Play
 * services app and a map renderer): only what AutoLocateSupportMapFragment calls.
 * The client connects at once and calls back onConnected; the connection never fails.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		public void onConnected(Bundle connectionHint);
		public void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		public void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient mClient;

		public Builder(Context context) {
			mClient = new GoogleApiClient(context);
		}

		/**
		 * The API is not recorded.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mClient.mCallbacks.add(callbacks);
			return this;
		}

		/** Never called back: the connection does not fail */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return mClient;
		}
	}

	private final Context mContext;
	private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
	/** Location updates handed on to LocationManager for this connection (FusedLocationApi) */
	private final List<LocationListener> mLocationUpdates = new ArrayList<LocationListener>();
	private boolean mConnected = false;

	private GoogleApiClient(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/** connect() completes before it returns */
	public boolean isConnecting() {
		return false;
	}

	/**
	 * Play services call onConnected after connect() returns; here it runs within the call.
	 */
	public void connect() {
		mConnected = true;
		for(ConnectionCallbacks callbacks : mCallbacks) {
			callbacks.onConnected(null);
		}
	}

	/** Ends the connection and the location updates requested on it */
	public void disconnect() {
		mConnected = false;
		LocationManager mgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		for(LocationListener listener : mLocationUpdates) {
			mgr.removeUpdates(listener);
		}
		mLocationUpdates.clear();
	}

	/** Keeps a location update to end on disconnect() */
	public void addLocationUpdates(LocationListener listener) {
		mLocationUpdates.add(listener);
	}
}
