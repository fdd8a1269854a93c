/*
 * A map fragment that centres on the device's position and keeps the camera following it until the
 * user pans away. onAttach requires the host activity to implement FragmentCallbacks.
 * onActivityCreated and onResume both call activate(), which runs setUpMapIfNeeded once per view
 * to check Play Services, place the first camera and install LocationSourceImpl as the map's
 * location source, then starts location updates. onPause stops them, and onDestroyView frees the
 * source and clears the map so the next view sets up again. Setup failures reach the host through
 * catchExceptionFromFragment together with a Japanese message for the user.
 */
package jp.co.renrivel.common.external_service;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import jp.co.renrivel.common.Logger;

public class AutoLocateSupportMapFragment extends SupportMapFragment
							implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMyLocationButtonClickListener
{
	/**
	 * Minimum movement in metres before the fused provider reports a new fix; the LocationManager
	 * GPS feed uses 0 instead.
	 */
	private static final int DISPLACEMENT_SHORTEST_METER = 10;
	/** 更新間隔 (ミリ秒) */
	private static final long UPDATE_DURATION = 1000L * 5;

	/** 生成したFragmentを所有する Activity に実装を要求する通知用インターフェース */
	public interface FragmentCallbacks {
		/**
		 * Receives setup failures; e.getMessageNotified() holds the text intended for the user.
		 */
		public void catchExceptionFromFragment(AutoLocateSupportMapFragmentException e);
	}

	/**
	 * Assigned in onAttach; activate() still checks it for null before calling it.
	 */
	private FragmentCallbacks mCallback;
	/**
	 * Public and not assigned within this class; the Play Services check in setUpMapIfNeeded runs
	 * only when a caller has set it.
	 */
	public Context context;

	/**
	 * Non-null only after a successful setup, so every user of the map checks it first.
	 */
	private GoogleMap mMap = null;
	private CameraPosition.Builder mBuilder;
	private LocationSourceImpl mLocationSource = null;
	/** 現在地にカメラを追従させるか (ユーザーがカメラを現在地から動かすと false) */
	private boolean mDoFollow = true;

	/** 地図を表示するカメラの中心座標(latitude) */
	private double cameraTargetLat = 35.128499;
	/** 地図を表示するカメラの中心座標(longitude) */
	private double cameraTargetLon = 136.097956;
	/** 地図を表示するカメラの向き */
	private float cameraBearing = 0;
	/** 地図を表示するカメラのズームレベル */
	private float cameraZoom = 9;
	/** 地図を表示するカメラの傾き */
	private float cameraTilt = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(false);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Clearing these fields makes the next activate() run the full setup again for the new
		// view.
		mBuilder = null;
		if(mLocationSource != null) {
			// free() drops the map listener and the GPS listener; stop() has already run from
			// onPause by this point in the fragment lifecycle.
			mLocationSource.free();
			mLocationSource = null;
		}
		mMap = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// activate() also runs from onActivityCreated, so it can run twice on first display; the
		// mMap null check keeps setup to a single run, and start() does not reconnect a client
		// that is already connecting.
		activate();
	}

	@Override
	public void onPause() {
		// Hides the my-location layer and stops both GPS and fused updates while the fragment is
		// paused.
		onInactivated();

		super.onPause();
	}

	/** 地図表示のための初期化 */
	private void setUpMapIfNeeded() throws AutoLocateSupportMapFragmentException {
		// Setup runs only while mMap is null: on the first activate() for a view, after
		// onDestroyView, or after a failed attempt.
		if(this.mMap == null) {
			if(this.context != null) {
				/* Google Play Services 起動を確認 */
				int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);
				// When Play Services is unavailable, setup stops here before getMap() is called.
				if(resultCode != ConnectionResult.SUCCESS) {
					throw new AutoLocateSupportMapFragmentException("Failed to connect Google Play Services.",
										"Google Playサービスへの接続に失敗しました。");
				}
			}

			// getMap() can return null while the map is not ready; mMap then stays null and the
			// next activate() tries again.
			this.mMap = getMap();

			if (this.mMap != null) {
				// The source is created before the location checks, so it already exists if one of
				// the exceptions below is thrown.
				mLocationSource = new LocationSourceImpl();

				// 初期座標位置決め
				// LocationManager を生成
				LocationManager mgr = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
				if(mgr == null) {
					throw new AutoLocateSupportMapFragmentException("Failed to instantiate Location Manager.",
										"ご利用の端末から現在地を検出することができませんでした。\n位置情報機能の有効な端末でご利用ください。");
				}
				// 条件を満たす Location Provider をひとつ取得
				String provider = mgr.getBestProvider(new Criteria(), true);
				if(provider == null) {
					throw new AutoLocateSupportMapFragmentException("Failed to get Location Provider.",
										"ご利用の端末は位置情報設定がオフになっています。\n" +
										"次のように設定すると、正確に現在地を検出できるようになります:" +
										"\n\n" +
										"● 位置情報の設定でGPSとワイヤレスネットワークをオンにする" +
										"\n\n" +
										"● Wi-Fiをオンにする");
				}
				else {
					// 現在位置の取得
					Location loc = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);

					// 取れてなかったら パッシブプロバイダー
					if(loc == null) {
						// The last GPS fix is preferred, then the passive provider's; with
						// neither, the default coordinates and zoom 9 remain.
						loc = mgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
					}
					
					// 取得できたら地図表示時のカメラの位置を現在地に指定
					if(loc != null) {
						cameraTargetLat = loc.getLatitude();
						cameraTargetLon = loc.getLongitude();
					}
				}

				// 地図表示設定
				mBuilder = new CameraPosition.Builder()
								// カメラの向き
								.bearing(cameraBearing)
								// カメラの角度
								.tilt(cameraTilt)
								// ズーム率
								.zoom(cameraZoom)
								// カメラの中心座標
								.target(new LatLng(cameraTargetLat, cameraTargetLon));

				// 地図表示
				this.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mBuilder.build()));

				// マップUIの表示設定
				this.mMap.getUiSettings().setCompassEnabled(true);			// コンパス表示
				this.mMap.getUiSettings().setZoomControlsEnabled(true);		// ズームインボタン/ズームアウトボタン
				this.mMap.getUiSettings().setMyLocationButtonEnabled(true);	// 現在地ボタン
				// The source is set before the my-location layer is enabled, so the map calls its
				// activate() and draws fixes from it rather than from its own provider.
				this.mMap.setLocationSource(mLocationSource);
				this.mMap.setMyLocationEnabled(true);
				this.mMap.setOnMyLocationButtonClickListener(this);
				// Every camera move reaches onCameraChange, which decides whether new fixes keep
				// moving the camera.
				this.mMap.setOnCameraChangeListener(this);
			}
		}
	}

	/** Google Maps 動作開始 (位置情報LOG開始) */
	private void activate() {
		try {
			setUpMapIfNeeded();
		}
		catch(AutoLocateSupportMapFragmentException e) {
			// the map is set up again on the next activate()
			mMap = null;
			Logger.e(e.getMessage());
			if(mCallback != null) {
				// The host receives the exception and its user message; the fragment carries on
				// without a map.
				mCallback.catchExceptionFromFragment(e);
			}
		}

		// start() runs even after a failed setup, as long as the source was created before the
		// exception.
		if(mLocationSource != null) {
			mLocationSource.start();
		}
		if(mMap != null) {
			// Turns the layer back on after onInactivated turned it off during pause.
			mMap.setMyLocationEnabled(true);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activate();
	}

	/** Google Maps 動作停止 (位置情報LOG停止) */
	private void onInactivated() {
		if(mMap != null) {
			mMap.setMyLocationEnabled(false);
		}
		if(mLocationSource != null) {
			mLocationSource.stop();
		}
	}
	
	/** カメラが動いたとき */
	@Override
	public void onCameraChange(CameraPosition position) {
		if(mMap != null) {
			Location myloc = mMap.getMyLocation();
			if(myloc != null) {
				double deltalat = Math.abs(myloc.getLatitude() - position.target.latitude);
				double deltalon = Math.abs(myloc.getLongitude() - position.target.longitude);
				// Following stays on only when the camera target is within 0.000005 degrees of the
				// current fix in both latitude and longitude (about 0.56 m of latitude); a pan of
				// 0.001 degrees sets mDoFollow false, while animations that centre on the fix keep
				// it true.
				mDoFollow = (deltalat <= 0.000005 && deltalon <= 0.000005);
			}
		}
	}

	/** 現在位置ボタンが押されたとき */
	@Override
	public boolean onMyLocationButtonClick() {
		if(mMap != null) {
			// Any running camera animation is stopped, so the move to the fix starts from the
			// camera's current position.
			mMap.stopAnimation();
			
			Location myloc = mMap.getMyLocation();
			if(myloc != null) {
				mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(
											myloc.getLatitude(), myloc.getLongitude())));
			}
			mDoFollow = true;
		}
		// Returning true tells the map the click was handled, so its own centring does not also
		// run.
		return true;
	}
	
	/** 緯度経度から距離を(km)単位で求める */
	public double calcDistanceByLatLng(double lat1, double lon1, double lat2, double lon2) {
	    // Spherical law of cosines on an equatorial radius in km; the argument is held at 1 so
	    // rounding on identical points gives 0, not NaN.
	    double er = 6378.137;
	    // All four inputs are converted from degrees to radians.
	    lat1 = Math.PI * lat1 / 180;
	    lat2 = Math.PI * lat2 / 180;
	    lon1 = Math.PI * lon1 / 180;
	    lon2 = Math.PI * lon2 / 180;
	    
	    // Example: (0, 0) to (0, 1) gives acos(cos 1°) = 0.017453 rad, and 0.017453 × 6378.137 ≈
	    // 111.32 km.
	    return er * Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) 
	            + (Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1))));
	}

	/** Fragment と自分を所有する Activity を結び付ける */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
            // If the host activity does not implement FragmentCallbacks, attaching fails with an
            // IllegalStateException that wraps the ClassCastException.
            mCallback = (FragmentCallbacks) activity;
        }
        catch (ClassCastException e) {
            throw new IllegalStateException("activity should implement FragmentCallbacks", e);
        }
	}

	/**
	 * LocationSource 実装継承クラス<br>
	 * 外部から現在地情報を取得し、マップ側に更新通知する<br>
	 */
	private class LocationSourceImpl
			implements LocationSource, LocationListener,
			GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
		/** 現在位置を取得するためのクライアント */
		private GoogleApiClient mLocClient = null;
		/**
		 * Fused fixes are requested through this API with mLocClient once onConnected has run.
		 */
		private FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;
		/** 通常の位置情報取得管理 */
		private LocationManager mLocMgr = null;
		/* Playサービスによる位置情報取得通知に失敗した時に、
		 * 改めて再接続をするか否か */
		private boolean mReconnect = false;
		/** 前回に取得した位置 (時刻) */
		private long mLastLocMsec = 0L;
		
		/** マップへの現在地更新通知リスナ */
		private LocationSource.OnLocationChangedListener mSourceListener = null;
		/** 通常の方法での位置情報更新通知を受け取るためのリスナ */
		private android.location.LocationListener mGpsListener = new android.location.LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				// Plain LocationManager fixes pass through the same throttled handler as fused
				// fixes.
				LocationSourceImpl.this.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {}
		};
		
		/**
		 * コンストラクタ
		 */
		LocationSourceImpl() {
			// クライアントを生成
			this.mLocClient = new GoogleApiClient.Builder(getActivity())
						.addApi(LocationServices.API)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.build();

			// 通常の位置情報取得管理を準備
			this.mLocMgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		}

		/**
		 * Google Play Services による位置情報取得を開始<br>
		 */
		void start() {
			// 所定時間ごとの位置情報を GPS でも取得
			this.mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_DURATION, 0, this.mGpsListener);
			
			// 未接続かつ接続中でない場合のみ接続する
			if(!(this.mLocClient.isConnected()) && !(this.mLocClient.isConnecting())) {
				this.mReconnect = false;
				// connect() returns before the connection is made; fused updates are requested
				// only later, in onConnected.
				this.mLocClient.connect();
			}
		}
		
		/** Google Play Services による位置情報取得を終了 */
		void stop() {
			this.mReconnect = false;
			// Disconnecting ends the fused updates requested in onConnected; the next start()
			// reconnects and requests them again.
			this.mLocClient.disconnect();
			try {
				// removeUpdates can throw IllegalArgumentException for a listener that is not
				// registered; ignoring it lets a repeated stop() complete.
				this.mLocMgr.removeUpdates(this.mGpsListener);
			}
			catch(IllegalArgumentException e) {
				// すでにGPSの位置情報取得リスナが登録されていない場合は例外扱い
			}
		}
		
		/**
		 * The map calls activate when its my-location layer is enabled with this source and
		 * deactivate when the layer is disabled; fixes reach the map only in between.
		 */
		@Override
		public void activate(LocationSource.OnLocationChangedListener listener) {
			// マップからの現在地更新通知リスナを登録
			this.mSourceListener = listener;
		}

		@Override
		public void deactivate() {
			// 現在地更新通知リスナを破棄
			this.mSourceListener = null;
		}

		/** (コールバック) Google Play Services への接続成功 */
		@Override
		public void onConnected(Bundle connectionHint) {
			// mReconnect is set here and cleared by start and stop, but nothing reads it.
			this.mReconnect = true;
			
			// 各種設定を持つリクエスト (更新時にも時間判定をしている)
			LocationRequest request = LocationRequest.create();
			// 最短の更新間隔
			request.setFastestInterval(AutoLocateSupportMapFragment.UPDATE_DURATION);
			// 更新リクエストを送る間隔
			request.setInterval(AutoLocateSupportMapFragment.UPDATE_DURATION);
			// 最短の移動差分、メートル
			request.setSmallestDisplacement(DISPLACEMENT_SHORTEST_METER);
			// 位置情報取得の精度についての設定
			request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

			// Requests high-accuracy fused fixes every 5 s, sent only after 10 m of movement and
			// delivered to this object's onLocationChanged.
			this.fusedLocationProviderApi.requestLocationUpdates(
						 this.mLocClient,
						 request,
						 this);
		}

		/**
		 * Failed or suspended connections are not handled here; the LocationManager GPS feed
		 * registered in start() keeps delivering fixes.
		 */
		@Override
		public void onConnectionFailed(ConnectionResult result) {
		}

		/** (コールバック) Google Play Services への接続を切断された */
		@Override
		public void onConnectionSuspended(int cause) {
		}

		/** (コールバック) Google Maps への位置情報更新依頼 */
		@Override
		public void onLocationChanged(Location loc) {
			// プロバイダ種別取得
			boolean is_gps = LocationManager.GPS_PROVIDER.equals(loc.getProvider());
			// 現時刻取得
			long curMsec = System.currentTimeMillis();

			// プロバイダが GPS か、所定時間以上前回から経過した場合のみ通知する
			if(is_gps || ((curMsec - this.mLastLocMsec) >= (UPDATE_DURATION * 0.96))) {
				// 取得時刻更新
				this.mLastLocMsec = curMsec;

				// マップに位置変更通知
				if(this.mSourceListener != null) {
					// Reached for every GPS-provider fix, and for other fixes only when at least
					// 4800 ms (5000 × 0.96) have passed since the last accepted one: accepted at 0
					// ms, dropped at 4000 ms, accepted at 4850 ms; every accepted fix, GPS
					// included, resets that timer.
					this.mSourceListener.onLocationChanged(loc);
				}

				// 更新された位置にカメラを移動
				if(AutoLocateSupportMapFragment.this.mMap != null && mDoFollow) {
					// The camera moves only while mDoFollow is true; a user pan clears it through
					// onCameraChange and the my-location button sets it again.
					mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(loc.getLatitude(), loc.getLongitude())));
				}
			}
		}
		
		/**
		 * Called from onDestroyView; it only clears the listener references, since stop() has
		 * already disconnected during onPause.
		 */
		public void free() {
			this.mSourceListener = null;
			this.mGpsListener = null;
		}
	}
}
