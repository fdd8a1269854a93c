/*
 * Shows the shared library's parts working together inside Robolectric. An activity stacks a
 * FitTextView headline over a frame that hosts an AutoLocateSupportMapFragment. The test reports
 * one GPS fix and prints where the map camera moved and how the headline's size changed. It then
 * logs one line through FileLogger and prints the log file back. The main looper is idled after
 * setup and again after the simulated fix, so the fragment's posted work and location callbacks
 * run before the camera is read.
 */
package jp.co.renrivel.common.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.renrivel.common.FileLogger;
import jp.co.renrivel.common.external_service.AutoLocateSupportMapFragment;
import jp.co.renrivel.common.external_service.AutoLocateSupportMapFragmentException;
import jp.co.renrivel.common.view.FitTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * jp.co.renrivel.common の使用例 (Robolectric 上で動かす):
 * 地図の Fragment が現在地へカメラを動かし、FitTextView が画面に合わせて文字を縮め、FileLogger がファイルに1行書く
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
	/** 地図と見出しを表示する Activity */
	public static class MapActivity extends Activity implements AutoLocateSupportMapFragment.FragmentCallbacks {
		AutoLocateSupportMapFragment mMapFragment;
		FitTextView mTitle;
		float mTitleSizeBefore;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			mTitle = new FitTextView(this);
			mTitle.setText("現在地");
			// The size is read before any layout, so it can be compared with the size FitTextView
			// holds once the view has been laid out.
			mTitleSizeBefore = mTitle.getTextSize();
			layout.addView(mTitle);
			LinearLayout mapFrame = new LinearLayout(this);
			// The transaction below adds the map into a container found by id, so the frame needs
			// one; no other view in this layout sets an id, so 1 cannot clash.
			mapFrame.setId(1);
			layout.addView(mapFrame);
			setContentView(layout);

			mMapFragment = new AutoLocateSupportMapFragment();
			mMapFragment.context = this;
			getFragmentManager().beginTransaction().add(mapFrame.getId(), mMapFragment).commit();
		}

		@Override
		public void catchExceptionFromFragment(AutoLocateSupportMapFragmentException e) {
			// Map errors are only printed here, so a missing provider shows up in the output
			// instead of failing the run.
			System.out.println("map error: " + e.getMessageNotified());
		}
	}

	@Test
	public void run() throws Exception {
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		// Runs the fragment commit and whatever else setup posted to the main thread, so getMap
		// returns a set-up map and its starting camera target.
		shadowOf(Looper.getMainLooper()).idle();
		LatLng start = activity.mMapFragment.getMap().getCameraPosition().target;

		// 東京駅の位置を GPS から報告する
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.681236);
		here.setLongitude(139.767125);
		// The fix gets an elapsed-realtime stamp from the current clock, which makes it the newest
		// fix reported in this run.
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Delivers the simulated fix to listeners on the main looper, so the fragment can move the
		// camera before it is read below.
		shadowOf(Looper.getMainLooper()).idle();

		CameraPosition camera = activity.mMapFragment.getMap().getCameraPosition();
		System.out.println("map camera: " + start.latitude + ", " + start.longitude + " -> " + camera.target.latitude + ", " + camera.target.longitude + " (zoom " + camera.zoom + ")");
		System.out.println("FitTextView: " + activity.mTitleSizeBefore + "px -> " + activity.mTitle.getTextSize() + "px on a "
				+ activity.getResources().getDisplayMetrics().widthPixels + "x" + activity.getResources().getDisplayMetrics().heightPixels + " screen");

		FileLogger.i("example", "camera at " + camera.target.latitude + ", " + camera.target.longitude);
		// This path is built by hand from the external storage directory and has to match where
		// FileLogger writes, or readAllBytes throws.
		File log = new File(Environment.getExternalStorageDirectory(), ".jp.co.renrivel.common/log.txt");
		System.out.println("FileLogger " + log + ": " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim());
	}
}
