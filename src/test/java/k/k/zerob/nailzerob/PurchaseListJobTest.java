/*
 * Checks PurchaseListActivity: which stored movies it lists, each row's period text, row contents
 * and image sizes, opening a row, caching of decoded images, and leaving while the list loads.
 * bought writes a movie row through NailMovieApplication.saveMovieToDb with an explicit limit.
 * open starts the screen, lays out its ListView and polls until no row's progress bar is visible,
 * so row, images and size read finished rows.
 */
package k.k.zerob.nailzerob;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the bought-movie list from the menu (PurchaseListActivity, issue 8). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseListJobTest {

    private NailMovieApplication app;
    /**
     * Captured once per test in epoch seconds, so relative limits such as now - 60 are fixed.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() {
        Jobs.freshBackend();
        app = NailMovieApplication.getInstance();
    }

    @Test
    public void listsBoughtMoviesFromTheMenuAndOpensOne() {
        bought(1, 0, null);
        // Noon local time on 2100/01/01 in epoch seconds, which the row shows as that date.
        long limit = LocalDate.of(2100, 1, 1).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
        bought(2, 7, (double) limit);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu item is how users reach the list, so the test follows the intent it starts.
        shadowOf(main).clickMenuItem(R.id.action_purchase_list);
        ListView list = open(shadowOf(main).getNextStartedActivity());

        // Only the two stored movies are listed, in id order.
        assertEquals(2, list.getChildCount());
        assertEquals("フレンチネイルの基本|無期限|ネイリスト|佐藤 花子", row(list, 0));
        assertEquals("グラデーションネイル|再生可能期間 2100/01/01まで|講師|鈴木 愛", row(list, 1));
        // 60x40 thumbnails are read at a sample size of 2, the 32x32 person ones whole
        assertEquals("30x20 32x32", images(list, 1));

        list.performItemClick(list.getChildAt(1), 1, 1);
        // The row tap starts the download page from the list's own activity.
        Intent next = shadowOf((PurchaseListActivity) list.getContext()).getNextStartedActivity();
        assertEquals(MovieDownloadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, (int) ((Movie) next.getSerializableExtra("argMovie")).id);
        // The movie travels as a serialized extra, and the referer marks the list as where it came
        // from.
        assertEquals("PurchaseList", next.getStringExtra("referer"));
    }

    @Test
    public void periodTextsAndOnlyCatalogMoviesStoredInTheDatabase() {
        // no limit wins over a passed date; movie 2 is not stored; 99 is not in the catalog
        bought(1, 0, (double) (now - 86400));
        bought(3, 30, (double) (now - 60));
        // Movie 99's limit is a day ahead, yet it is still absent, so the catalog check applies
        // whatever the limit.
        bought(99, 30, (double) (now + 86400));
        ListView list = open(new Intent(app, PurchaseListActivity.class));

        // Two rows remain: movie 1 as 無期限 and movie 3 as 期限切れ, since its limit passed a minute
        // ago.
        assertEquals(2, list.getChildCount());
        assertEquals("フレンチネイルの基本|無期限|ネイリスト|佐藤 花子", row(list, 0));
        assertEquals("3Dアートネイル|期限切れ|トップネイリスト|高橋 美咲", row(list, 1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagesAreCachedAsFilesNamedWithTheSampleSizeAndReadBackFromThem() throws Exception {
        bought(1, 0, null);
        open(new Intent(app, PurchaseListActivity.class));
        String cache = app.getImageCachePath();
        // The thumbnail's file name carries its sample size, 2; the person image has no suffix.
        assertEquals(new HashSet<>(Arrays.asList("movie1s_2.png", "person1.png")),
                new HashSet<>(Arrays.asList(new File(cache).list())));

        // the next visit shows what the file holds, not the server's image
        Files.copy(Paths.get("stubs/server/data/movie1.png"), Paths.get(cache, "movie1s_2.png"),
                StandardCopyOption.REPLACE_EXISTING);
        // The row shows 120x80, the copied file's size, so it read the cached file instead of
        // fetching the server's thumbnail.
        assertEquals("120x80 32x32", images(open(new Intent(app, PurchaseListActivity.class)), 0));
    }

    @Test
    public void leavingWhileTheListLoadsClosesTheWaitAndDropsTheLoad() {
        bought(1, 0, null);
        // the app's tasks run one at a time: this one holds the list's load back until the screen is gone
        CountDownLatch hold = new CountDownLatch(1);
        // Starting this task first makes the list's load wait behind it until hold is released.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        ActivityController<PurchaseListActivity> screen =
                Robolectric.buildActivity(PurchaseListActivity.class, new Intent(app, PurchaseListActivity.class)).setup();
        // The latest dialog is the list's wait dialog, shown while the load is held.
        Dialog wait = ShadowDialog.getLatestDialog();
        screen.pause().stop().destroy();
        // Destroying the screen must have dismissed the wait dialog.
        assertFalse(wait.isShowing());
        // Lets the held task end so the list's load can run after the screen is gone.
        hold.countDown();
        long end = System.currentTimeMillis() + 1000;
        // Idles the main looper for one second of real time so any result from the load is
        // delivered.
        Jobs.waitFor(() -> System.currentTimeMillis() > end);
        // mListView is still null, so the finished load was dropped.
        assertNull(screen.get().mListView);
    }

    private void bought(int id, int span, Double limit) {
        // Saved with payPoint 0 and the limit given; a null limit leaves the movie with none.
        app.saveMovieToDb(Jobs.movie(id, span, 0), limit, false);
    }

    /** Starts the list, lays it out and waits until every row's images are in. */
    private static ListView open(Intent intent) {
        PurchaseListActivity activity = Robolectric.buildActivity(PurchaseListActivity.class, intent).setup().get();
        Jobs.waitFor(() -> activity.mListView != null);
        ListView list = activity.mListView;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        Jobs.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // A row is finished only when both its thumbnail and person image bars are hidden.
                if (list.getChildAt(i).findViewById(R.id.wait_bar_main).getVisibility() == View.VISIBLE
                        || list.getChildAt(i).findViewById(R.id.wait_bar_person).getVisibility() == View.VISIBLE) {
                    return false;
                }
            }
            return true;
        });
        return list;
    }

    private static String row(ListView list, int i) {
        View v = list.getChildAt(i);
        // Joins title, period, position and name with "|" for a single comparison.
        return text(v, R.id.title) + "|" + text(v, R.id.date) + "|" + text(v, R.id.person_posit) + "|"
                + text(v, R.id.person_name);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String images(ListView list, int i) {
        return size(list.getChildAt(i), R.id.thumbnail) + " " + size(list.getChildAt(i), R.id.person_thumbnail);
    }

    private static String size(View v, int id) {
        ImageView image = v.findViewById(id);
        // A visible image view means the row replaced its progress bar with the decoded bitmap.
        assertTrue(image.getVisibility() == View.VISIBLE);
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Reports the bitmap's own size, which shows the sample size used when it was decoded.
        return b.getWidth() + "x" + b.getHeight();
    }
}
