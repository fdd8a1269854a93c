/*
 * Exercises MovieDownloadActivity end to end: reaching a movie's page from the main web view's XML
 * link or from the bought-movie list, buying with points, downloading to movieData.<id>, and
 * playing. It also covers the refusals that stop a download before it starts. buyPoints obtains
 * points by placing a purchase in IabHelper and letting PointListActivity consume and credit it.
 * bought records and syncs a purchase without the page. open keeps the page's controller in a
 * field so text can read its views and tearDown can pause it. yes and message work on whatever
 * alert dialog is latest.
 */
package k.k.zerob.nailzerob;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.renrivel.common.Encryption;
import k.k.zerob.nailzerob.billing.IabHelper;
import k.k.zerob.nailzerob.billing.Purchase;
import k.k.zerob.nailzerob.db.EntityMovie;
import k.k.zerob.nailzerob.db.ModelMovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: a movie's page, buy it with points, download it, play it (MovieDownloadActivity, issue 7). */
@RunWith(RobolectricTestRunner.class)
public class MovieDownloadJobTest {

    private NailMovieApplication app;
    /**
     * Replaced by each open call; text and tearDown always act on the most recently opened page.
     */
    private ActivityController<MovieDownloadActivity> page;

    @Before
    public void setUp() {
        Jobs.freshBackend();
        app = NailMovieApplication.getInstance();
    }

    @After
    public void tearDown() {
        // The movie in task is static application state; clearing it stops one test's download
        // from blocking the next test's page.
        NailMovieApplication.setMovieInTask(null);
        // the page's checker thread polls until the page pauses
        if (page != null) page.pause();
    }

    @Test
    public void buysTwoMoviesWithPointsDownloadsAndPlaysThem() {
        buyPoints();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] expected = {"フレンチネイルの基本 無期限 30 pt 4分", "グラデーションネイル 7日間 50 pt 7分"};
        Intent play = null;
        for (int id = 1; id <= 2; id++) {
            WebView web = main.findViewById(R.id.web_view);
            // Feeds the web view client a movie XML URL, as a tap in the web page would, so
            // MainActivity starts the movie page.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, MainActivity.MOVIE_XML_URL_PREFIX + "movie" + id + ".xml");
            Button button = open(shadowOf(main).getNextStartedActivity());
            MovieDownloadActivity activity = page.get();
            // Title, span, point cost and play time are read off the page to match each expected
            // line.
            assertEquals(expected[id - 1], activity.getTitle() + " " + text(R.id.txt_span) + " " + text(R.id.txt_point) + " " + text(R.id.txt_play_time));
            assertEquals("ダウンロード", button.getText().toString());
            button.performClick();
            // The prompt's cost is the movie's payPoint: 30 then 50, so 80 of the 100 bought
            // points are spent.
            yes("購入", "この動画には" + (id == 1 ? 30 : 50) + "ポイント必要です。ダウンロードしますか？");
            // The button turns to 再生 only once the background download has finished.
            Jobs.waitFor(() -> "再生".contentEquals(button.getText()));
            File file = new File(app.getPackageFilesPath() + "movieData." + id);
            assertTrue(file.length() > 0);

            button.performClick();
            // Pressing 再生 starts MoviePlayerActivity with the file path and title as extras.
            play = shadowOf(activity).getNextStartedActivity();
            assertEquals(MoviePlayerActivity.class.getName(), play.getComponent().getClassName());
            assertEquals(file.getPath(), play.getStringExtra("file_path"));
            assertEquals(activity.getTitle(), play.getStringExtra("file_title"));
            // back to the page it came from
            page.pause();
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            main = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        }
        // Movie 2 has a 7-day span, so its page shows today plus 7 days, formatted yyyy/MM/dd.
        assertEquals(LocalDate.now().plusDays(7).format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " まで", text(R.id.txt_span));
        // Index 0 holds the second movie's notification, so it has replaced the first one's.
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("グラデーションネイル ダウンロードが完了しました。", done.extras.getString(Notification.EXTRA_TITLE) + " " + done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("グラデーションネイル", Robolectric.buildActivity(MoviePlayerActivity.class, play).setup().get().getTitle());
        // 100 - 30 - 50 = 20 points left.
        points("保有ポイント: 20ポイント");
    }

    @Test
    public void refusesWithoutUidWhileDownloadingAndWithTooFewPoints() {
        Button button = open(xml(1));
        // No points have been bought yet, so there is no uid and the page refuses at once.
        button.performClick();
        assertEquals("ポイントが購入されていません。\nまず、ポイントをご購入ください。", message());

        Movie other = new Movie();
        other.id = 3;
        // Any other movie marked as in task blocks this page's download.
        NailMovieApplication.setMovieInTask(other);
        button.performClick();
        assertEquals("現在別の動画をダウンロード中です。ダウンロードが終わるまでお待ちください。", message());
        NailMovieApplication.setMovieInTask(null);

        buyPoints();
        // Buying movie 3 for 80 leaves 20 points, fewer than movie 1's 30.
        bought(3, 30, 80);
        button.performClick();
        // message() returns null until a dialog exists, so polling can start before the server
        // answers.
        Jobs.waitFor(() -> "ポイントが不足しています。".equals(message()));
        // The refused purchase left no local row for movie 1.
        assertEquals(null, new ModelMovie(app).findRow(1));
        points("保有ポイント: 20ポイント");
    }

    @Test
    public void boughtMoviesDownloadAgainFreeAndPassedLimitDeletesTheFile() throws Exception {
        buyPoints();
        // Both are synced to the server as bought, with spans of 0 and 7 days, so fetching them
        // again costs nothing.
        bought(1, 0, 30);
        bought(2, 7, 50);
        // movie 1's row is gone (as on a fresh install); movie 2's local limit has passed
        ModelMovie model = new ModelMovie(app);
        model.delete(model.findRow(1));
        EntityMovie row = model.findRow(2);
        // Sets a limit one day (86400 seconds) in the past, in epoch seconds, and marks the movie
        // downloaded.
        row.setLimitDate((double) (System.currentTimeMillis() / 1000 - 86400));
        row.setFlagDownload(EntityMovie.STATE_PURCHASED_AND_DOWNLOADED);
        model.save(row);
        File file = new File(app.getPackageFilesPath() + "movieData.2");
        // An empty file takes the place of an earlier download of movie 2, so its removal can be
        // observed.
        new FileOutputStream(file).close();

        for (int id = 1; id <= 2; id++) {
            // movie 1 from the main page's link, movie 2 from the bought-movie list (second, after movie 1)
            Button button = open(id == 1 ? xml(1) : fromList(1));
            // The file still exists before movie 2's page opens; once that page opens, the passed
            // limit has caused it to be deleted.
            assertEquals(id == 1, file.exists());
            assertEquals("ダウンロード", button.getText().toString());
            button.performClick();
            yes("再ダウンロード", "ダウンロードしますか？\n（無料での再ダウンロード）");
            Jobs.waitFor(() -> "再生".contentEquals(button.getText()));
            page.pause();
        }
        assertTrue(file.length() > 0);
        // The free re-download takes the 7-day limit from the server again, counted from today.
        assertEquals(LocalDate.now().plusDays(7).format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " まで", text(R.id.txt_span));

        // the file gone: download again, free
        page.resume();
        file.delete();
        Button button = page.get().findViewById(R.id.btn_download);
        Jobs.waitFor(() -> "再ダウンロード".contentEquals(button.getText()));
        button.performClick();
        // A movie that is still valid but whose file is missing gets a different prompt from the
        // first-time re-download.
        yes("再ダウンロード", "ダウンロードを開始してよろしいですか？");
        Jobs.waitFor(() -> "再生".contentEquals(button.getText()));
        assertTrue(file.length() > 0);
        // No free re-download charged points; 100 - 80 = 20 still holds.
        points("保有ポイント: 20ポイント");
    }

    /** Points bought as the shop does it: the store holds a purchase; the shop consumes, sends it and stores the uid. */
    private void buyPoints() {
        IabHelper.addPurchaseForTest(new Purchase("k.k.zerob.nailzerob.point100",
                new Encryption("SHA-256").encrypt("moviebynailzerob"), System.currentTimeMillis()));
        points("保有ポイント: 100ポイント");
        // A positive uid shows the shop's sync created the account.
        assertTrue(NailMovieApplication.getUid() > 0);
    }

    /** The shop's point display (checkPoint). */
    private static void points(String expected) {
        PointListActivity shop = Robolectric.buildActivity(PointListActivity.class).setup().get();
        // Polls because the shop fetches the point balance in the background.
        Jobs.waitFor(() -> expected.contentEquals(((TextView) shop.findViewById(R.id.txt_point)).getText()));
    }

    /** A movie bought as the page does on "はい": the local row and its log, sent to the server. */
    private void bought(int id, int span, int payPoint) {
        app.saveMovieToDb(Jobs.movie(id, span, payPoint), null, true);
        AtomicReference<Object> done = new AtomicReference<>();
        // The wait ends on a non-null result; a callback with null would make waitFor time out.
        app.syncPurchases(r -> done.set(r));
        Jobs.waitFor(() -> done.get() != null);
    }

    private static Intent fromList(int position) {
        PurchaseListActivity list = Robolectric.buildActivity(PurchaseListActivity.class).setup().get();
        // The list view is set only after the list has loaded; position 1 is the second row.
        Jobs.waitFor(() -> list.mListView != null);
        list.mListView.performItemClick(null, position, position);
        return shadowOf(list).getNextStartedActivity();
    }

    private Intent xml(int id) {
        // The page loads the movie by this resource XML name, as it does from the main page's
        // link.
        return new Intent(app, MovieDownloadActivity.class).putExtra("argResourceXml", "movie" + id + ".xml");
    }

    /** Starts the page and waits until its button follows the movie's state. */
    private Button open(Intent intent) {
        page = Robolectric.buildActivity(MovieDownloadActivity.class, intent).setup();
        Button button = page.get().findViewById(R.id.btn_download);
        // The click listener is set only after the page has worked out the movie's state, so
        // clicking earlier would do nothing.
        Jobs.waitFor(button::hasOnClickListeners);
        return button;
    }

    private String text(int id) {
        return ((TextView) page.get().findViewById(id)).getText().toString();
    }

    private static void yes(String title, String message) {
        // Waits on the title because the dialog appears only after the page's background check.
        Jobs.waitFor(() -> title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals(message, message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown yet.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
