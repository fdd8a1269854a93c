/*
 * Checks how AutoLocateSupportMapFragment drives its map from the device location under
 * Robolectric. Each test adds a new fragment to a bare host activity, which implements the
 * fragment's error callback and keeps the last exception it receives. One test reports fixes and
 * checks that the camera follows the first one but stays where it was moved by hand. The other
 * turns location off and expects a provider error, then turns location back on and runs pause and
 * resume to see the map set up.
 */
package jp.co.renrivel.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import jp.co.renrivel.common.external_service.AutoLocateSupportMapFragment;
import jp.co.renrivel.common.external_service.AutoLocateSupportMapFragmentException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoLocateSupportMapFragmentTest {
	public static class Host extends Activity implements AutoLocateSupportMapFragment.FragmentCallbacks {
		AutoLocateSupportMapFragmentException error;

		@Override
		public void catchExceptionFromFragment(AutoLocateSupportMapFragmentException e) {
			error = e;
		}
	}

	private Host host;
	private LocationManager locationManager;
	private AutoLocateSupportMapFragment fragment;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Host.class).setup().get();
		locationManager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
	}

	private GoogleMap showMap() {
		fragment = new AutoLocateSupportMapFragment();
		// commitNow attaches the fragment synchronously, so getMap can be called straight away; a
		// plain commit would wait for the looper to run.
		host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment.getMap();
	}

	/** A GPS fix, far and long enough after the last one to be delivered */
	private void report(double lat, double lon, long seconds) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		// The stamp is the seconds argument in nanoseconds; callers pass 10 and then 20, so the
		// second fix is ten seconds after the first.
		loc.setElapsedRealtimeNanos(seconds * 1000000000L);
		shadowOf(locationManager).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cameraFollowsLocationUntilMovedAway() {
		GoogleMap map = showMap();
		report(35.681236, 139.767125, 10);
		assertEquals(35.681236, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(139.767125, map.getCameraPosition().target.longitude, 1e-9);

		// Moving the camera by hand is what stops the following: the next fix still updates
		// getMyLocation, but the camera target stays at this point.
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(34.702485, 135.495951)));
		report(43.068661, 141.350755, 20);
		assertEquals(43.068661, map.getMyLocation().getLatitude(), 1e-9);
		assertEquals(34.702485, map.getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void callbackGetsErrorWhenNoProviderIsOnAndTheMapIsSetUpWhenOneIs() {
		shadowOf(locationManager).setLocationEnabled(false);
		GoogleMap map = showMap();
		assertEquals("Failed to get Location Provider.", host.error.getMessage());

		// the user turns location on and comes back: the camera goes to the default place
		shadowOf(locationManager).setLocationEnabled(true);
		// onPause and onResume are called on the fragment directly, not through the activity's
		// lifecycle, so the fragment looks for a provider again now that location is on.
		fragment.onPause();
		fragment.onResume();
		assertEquals(35.128499, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(9, map.getCameraPosition().zoom, 1e-6);
	}
}
