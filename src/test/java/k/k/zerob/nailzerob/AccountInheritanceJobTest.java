/*
 * Runs account inheritance end to end. A second device registers an ID and password through the
 * app's own tasks and may also buy points and two movies. This device then starts from an empty
 * database, enters those credentials on AccountInheritanceActivity and confirms. The tests check
 * that the UID, the inherited ID and password, the point balance, the local movie rows and the
 * purchase list reflect the carried account. They also check that empty fields and a wrong
 * password are refused without finishing, and that leaving the screen mid-request closes the wait
 * dialog while the account is still carried. The inherit helper presses the confirmation's
 * positive button only when the latest dialog is that confirmation; otherwise it returns the
 * dialog's message.
 */
package k.k.zerob.nailzerob;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicReference;

import k.k.zerob.nailzerob.billing.Purchase;
import k.k.zerob.nailzerob.db.ModelMovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: carry an account, with its bought movies, from another device to this one (issue 6). */
@RunWith(AppTestRunner.class)
public class AccountInheritanceJobTest {

    private NailMovieApplication app;

    @Before
    public void setUp() {
        // Each test registers the same nail01 ID through otherDevice, so the backend is set up
        // afresh before every test.
        Jobs.freshBackend();
        app = NailMovieApplication.getInstance();
    }

    @Test
    public void carriesAccountAndBoughtMoviesToThisDevice() {
        otherDevice(true);

        PointListActivity shop = Robolectric.buildActivity(PointListActivity.class).setup().get();
        TextView points = shop.findViewById(R.id.txt_point);
        // Waiting for the zero balance first lets the shop's own load finish, so the 20-point text
        // awaited later can only come from the inheritance callback.
        Jobs.waitFor(() -> points.getText().toString().equals("保有ポイント: 0ポイント"));
        shop.findViewById(R.id.btn_inheritance).performClick();
        AccountInheritanceActivity screen = open(shadowOf(shop).getNextStartedActivity());
        inherit(screen, "nail01", "pass01");
        Jobs.waitFor(screen::isFinishing);
        // the shop's callback shows the carried account's points: 100 - 30 - 50
        Jobs.waitFor(() -> points.getText().toString().equals("保有ポイント: 20ポイント"));
        // Both movies bought on the other device are now rows in this device's database, which
        // otherDevice had deleted.
        assertEquals(2, new ModelMovie(app).findAll().size());

        PurchaseListActivity list = Robolectric.buildActivity(PurchaseListActivity.class).setup().get();
        Jobs.waitFor(() -> list.mListAdapter != null);
        assertEquals(2, list.mListAdapter.getCount());
        // Movie 2 was bought with 7 play days, so its limit shows as today plus seven days in
        // yyyy/MM/dd form.
        String limit = LocalDate.now().plusDays(7).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        assertEquals("フレンチネイルの基本 無期限", item(list, 0));
        assertEquals("グラデーションネイル 再生可能期間 " + limit + "まで", item(list, 1));
    }

    @Test
    public void refusesEmptyFieldsAndWrongPasswordThenCarriesAccountWithoutMovies() {
        otherDevice(false);
        int[] callbacks = {0};
        // The callback counts completed inheritances: it has to stay 0 through the refused
        // attempts and be 1 after the good one.
        app.setInheritCallback(() -> callbacks[0]++);
        AccountInheritanceActivity screen = open(new Intent(app, AccountInheritanceActivity.class));

        // An empty ID or password gets a notice straight away instead of the confirmation, so
        // inherit returns that notice.
        assertEquals("IDが入力されていません。", inherit(screen, "", "pass01"));
        assertEquals("パスワードが入力されていません。", inherit(screen, "nail01", ""));
        inherit(screen, "nail01", "wrong");
        // A wrong password gets past the confirmation, so its refusal comes from the server and
        // has to be waited for instead of read at once.
        Jobs.waitFor(() -> "入力されたIDとパスワードは登録されていません。".equals(message()));
        assertFalse(screen.isFinishing());
        assertEquals(0, (int) NailMovieApplication.getUid());

        inherit(screen, "nail01", "pass01");
        Jobs.waitFor(screen::isFinishing);
        assertEquals(1, callbacks[0]);
        assertEquals(1, (int) NailMovieApplication.getUid());
        assertEquals("nail01", NailMovieApplication.getInheritanceId());
        assertEquals("pass01", NailMovieApplication.getInheritancePassword());
        // Without movies on the other device, the inheritance adds no movie rows here.
        assertTrue(new ModelMovie(app).findAll().isEmpty());
    }

    @Test
    public void leavingWhileTheServerAnswersClosesTheWaitAndStillCarriesTheAccount() {
        otherDevice(false);
        ActivityController<AccountInheritanceActivity> screen = Robolectric.buildActivity(
                AccountInheritanceActivity.class, new Intent(app, AccountInheritanceActivity.class)).setup();
        inherit(screen.get(), "nail01", "pass01");
        // Idling lets the wait dialog appear, so it can be captured before the activity is torn
        // down.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog wait = ShadowDialog.getLatestDialog();
        // Tearing down the activity while the request is in flight has to dismiss the dialog, and
        // the request still finishes and sets the UID.
        screen.pause().stop().destroy();
        assertFalse(wait.isShowing());
        Jobs.waitFor(screen.get()::isFinishing);
        assertEquals(1, (int) NailMovieApplication.getUid());
    }

    /**
     * Another device (its own UDID) registers nail01 / pass01 through the app's tasks and, with movies,
     * buys 100 points and movies 1 (no limit) and 2 (7 days); this device then starts with an empty database.
     */
    private void otherDevice(boolean withMovies) {
        // The other device uses its own UDID, so the backend sees the account registered from a
        // device other than this one.
        String udid = "other-device";
        AtomicReference<Object> done = new AtomicReference<>();
        AsyncRegisterPasswordTask register = new AsyncRegisterPasswordTask();
        register.setCallback(r -> done.set(r.stt));
        register.execute(register.new PostParam("nail01", "pass01", udid));
        Jobs.waitFor(() -> done.get() != null);
        assertEquals(1, done.get());
        if (!withMovies) return;

        Point point = new Point();
        point.getPoint = 100;
        point.priceTier = 1;
        // 100 points are bought at price tier 1, then movie 1 (no limit, 30 points) and movie 2 (7
        // days, 50 points).
        app.savePurchaseToDb(new Purchase("k.k.zerob.nailzerob.point100", "", 1L), point);
        app.saveMovieToDb(Jobs.movie(1, 0, 30), null, true);
        app.saveMovieToDb(Jobs.movie(2, 7, 50), null, true);
        done.set(null);
        AsyncSendPurchaseLogTask send = new AsyncSendPurchaseLogTask(app);
        send.setCallback(r -> done.set(r.size()));
        send.execute(send.new PostParam(udid));
        Jobs.waitFor(() -> done.get() != null);
        // Three logs go to the server: one point purchase and two movie purchases.
        assertEquals(3, done.get());
        // Deleting the database file makes this device start empty, so any movie rows seen later
        // can only come from the inheritance.
        app.deleteDatabase("nailmovie.db");
    }

    private static AccountInheritanceActivity open(Intent intent) {
        return Robolectric.buildActivity(AccountInheritanceActivity.class, intent).setup().get();
    }

    /** Types ID and password and taps the button; says yes to the confirmation, else returns the notice. */
    private static String inherit(AccountInheritanceActivity screen, String id, String password) {
        ((EditText) screen.findViewById(R.id.edt_id)).setText(id);
        ((EditText) screen.findViewById(R.id.edt_password)).setText(password);
        screen.findViewById(R.id.btn_inherit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation is recognised by its title; any other dialog is a notice, and its
        // message is returned without pressing anything.
        if (!"パスワード引き継ぎ".equals(shadowOf(dialog).getTitle().toString())) return message();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return null;
    }

    private static String message() {
        CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        // The latest dialog may have no message, and then null is returned.
        return message == null ? null : message.toString();
    }

    private static String item(PurchaseListActivity list, int position) {
        // Passing a null convertView makes the adapter build a new row view; its title and date
        // are joined with a space, in the form the expected strings use.
        android.view.View view = list.mListAdapter.getView(position, null, list.findViewById(R.id.list_view_movies));
        return ((TextView) view.findViewById(R.id.title)).getText() + " "
                + ((TextView) view.findViewById(R.id.date)).getText();
    }
}
