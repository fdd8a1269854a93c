/*
 * Unit tests, run against the application context, for the common library's small helpers:
 * Identifier's device id, Encryption's hex digests, FileLogger's line format and its dropping of
 * empty messages, FitTextView's one-time scaling to the screen, and ImageCache's handling of
 * recycled bitmaps. The FileLogger test counts the lines already in the log before writing,
 * because the file is shared with anything else that logged in the same sandbox.
 */
package jp.co.renrivel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import jp.co.renrivel.common.image.ImageCache;
import jp.co.renrivel.common.view.FitTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonLibraryTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void udidIsStableFixedLengthHashAndEmptyForNullContext() throws Exception {
		String udid = Identifier.getUDID(context);
		assertEquals(udid, Identifier.getUDID(context));
		// Forty lowercase hex digits is the length of a SHA-1 digest, the same Encryption("SHA-1")
		// form the next test builds its expected value with.
		assertTrue(udid, udid.matches("[0-9a-f]{40}"));
		assertEquals("", Identifier.getUDID(null));
	}

	@Test
	public void udidFallsBackToStoredUuidWithoutMacOrImei() throws Exception {
		// Robolectric gives no IMEI and no ANDROID_ID; a host's wlan0 MAC takes the UUID's place
		String mac = Network.getMACAddress("wlan0");
		// commit writes synchronously, so getUDID below can already read the stored UUID.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ApplicationUUID", "uuid-1").commit();
		assertEquals(new Encryption("SHA-1").encrypt(mac.isEmpty() ? "uuid-1" : mac), Identifier.getUDID(context));
	}

	@Test
	public void encryptionHashesUtf8Text() {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new Encryption("SHA-1").encrypt("abc"));
		assertEquals("95230bdb127e1fdb9c231cbb414e57ed875f46340a288d5cee9707614dca2875", new Encryption("SHA-256").encrypt("ネイル"));
	}

	@Test
	public void fileLoggerWritesCallersLocationAndDropsEmptyMessages() throws Exception {
		// The log path is fixed when FileLogger loads, possibly in an earlier test of this sandbox
		Field path = FileLogger.class.getDeclaredField("LOG_FILE_PATH");
		// setAccessible allows reading a field that is not public, and get(null) works because the
		// field is static.
		path.setAccessible(true);
		File log = new File((String) path.get(null));
		int before = log.exists() ? Files.readAllLines(log.toPath()).size() : 0;

		// The stack frame is taken on the same line as the log call, so its method and line number
		// are the ones FileLogger should record for the caller.
		FileLogger.w("tag", "first"); StackTraceElement here = new Throwable().getStackTrace()[0];
		FileLogger.d("");
		FileLogger.e("tag", null);

		List<String> lines = Files.readAllLines(log.toPath());
		// Only the first call adds a line; the empty and the null message are both dropped, so the
		// count grows by exactly one.
		assertEquals(before + 1, lines.size());
		// The line has to end with a tab, the calling method, the file and line in parentheses,
		// and the message; whatever comes before the tab is not checked.
		String expected = "\t" + here.getMethodName() + "(CommonLibraryTest.java:" + here.getLineNumber() + ") first";
		assertTrue(lines.get(before), lines.get(before).endsWith(expected));
	}

	@Test
	public void fitTextViewScalesItsTextOnceHoweverOftenItIsLaidOut() {
		FitTextView view = new FitTextView(context);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
		view.layout(0, 0, 100, 50);
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		// The expected size is 30 px times the smaller screen side, divided by 768 and by the
		// density; for example, a 320x470 screen at density 1 gives 30 * 320 / 768 = 12.5 px.
		float fitted = 30 * Math.min(m.widthPixels, m.heightPixels) / 768f / m.density;
		assertEquals(fitted, view.getTextSize(), 0.01f);
		// A second layout with other bounds must leave the size alone; scaling again would shrink
		// the text a second time.
		view.layout(0, 0, 200, 60);
		assertEquals(fitted, view.getTextSize(), 0.01f);
	}

	@Test
	public void imageCacheDropsRecycledBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		ImageCache.setImage("http://static.example/a.png", bitmap);
		assertSame(bitmap, ImageCache.getImage("http://static.example/a.png"));
		bitmap.recycle();
		// Once the bitmap is recycled, the cache no longer returns the entry for its URL.
		assertNull(ImageCache.getImage("http://static.example/a.png"));
	}
}
