/*
 * Drives AccountRegistrationActivity under Robolectric against a freshly emptied backend and
 * checks each outcome of the register button. It covers a first registration, a second visit that
 * changes only the password, local validation notices that never reach the server, server
 * refusals, and leaving the screen mid-request. Each test opens the screen with open and fills the
 * fields with submit, which presses 登録 and returns the latest alert dialog. It then confirms with
 * answer, which presses the positive button and polls until a toast appears or a non-progress
 * dialog replaces the confirmation. What was stored is read back from NailMovieApplication's
 * static uid, ID and password.
 */
package k.k.zerob.nailzerob;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: register an ID and password from the point shop's button (AccountRegistrationActivity). */
@RunWith(AppTestRunner.class)
public class AccountRegistrationJobTest {

    /**
     * The toast text expected after both successful submissions in the first test.
     */
    private static final String DONE = "パスワードの登録が完了しました。";

    @Before
    public void setUp() {
        // Runs before every test so the uid, ID and password start empty; the validation test's
        // uid 0 and null ID checks rely on this.
        Jobs.freshBackend();
    }

    @Test
    public void registersIdAndPasswordThenASecondVisitChangesOnlyThePassword() {
        AccountRegistrationActivity reg = open();
        // The first visit sends both ID and password, so the confirmation lists both and marks the
        // ID as unchangeable later.
        AlertDialog confirm = submit(reg, "user01", "pass01", "pass01");
        assertEquals("以下の内容で設定してよろしいですか？\n\nID: user01 (後で変更不可)\n"
                + "パスワード: pass01 (後で変更できます)", message(confirm));
        // A null answer means the progress dialog was still the latest dialog when the toast came,
        // so no error notice was shown.
        assertNull(answer(confirm));
        assertEquals(DONE, ShadowToast.getTextOfLatestToast());
        // Any positive uid is accepted; it is kept to prove the second visit reuses the same
        // account.
        int uid = NailMovieApplication.getUid();
        assertTrue(uid > 0);
        assertEquals("user01", NailMovieApplication.getInheritanceId());
        assertEquals("pass01", NailMovieApplication.getInheritancePassword());
        // After success the ID field can be neither edited nor focused.
        EditText id = reg.findViewById(R.id.edt_id);
        assertFalse(id.isEnabled());
        assertFalse(id.isFocusable());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second visit shows the ID locked and asks only for a new password.
        AccountRegistrationActivity again = open();
        id = again.findViewById(R.id.edt_id);
        assertEquals("user01", id.getText().toString());
        assertFalse(id.isEnabled());
        // A null ID leaves the prefilled, locked field alone, so only the two password fields are
        // typed.
        confirm = submit(again, null, "pass02", "pass02");
        assertEquals("以下の内容で設定してよろしいですか？\n\nパスワード: pass02", message(confirm));
        // Without this reset the first visit's toast would satisfy answer's wait at once, before
        // the server replied.
        ShadowToast.reset();
        assertNull(answer(confirm));
        assertEquals(DONE, ShadowToast.getTextOfLatestToast());
        // The same uid shows the second visit updated the existing account instead of creating
        // one.
        assertEquals(uid, (int) NailMovieApplication.getUid());
        assertEquals("user01", NailMovieApplication.getInheritanceId());
        assertEquals("pass02", NailMovieApplication.getInheritancePassword());
    }

    @Test
    public void anEmptyOrMismatchedFieldIsToldInsteadOfAskingAndNothingIsSent() {
        AccountRegistrationActivity reg = open();
        // Each row is ID, password, confirmation and the expected notice; only one field is bad
        // per row, so each notice pins one check.
        String[][] cases = {
            {"user!", "pass01", "pass01", "IDが入力されていません。"}, // the filter drops what is not a letter or digit
            {"user01", "", "pass01", "パスワードが入力されていません。"},
            {"user01", "pass01", "", "パスワードが入力されていません。"},
            {"user01", "pass01", "pass02", "パスワードが一致しません。"},
        };
        for (String[] c : cases) {
            AlertDialog notice = submit(reg, c[0], c[1], c[2]);
            assertEquals("お知らせ", shadowOf(notice).getTitle().toString());
            assertEquals(c[3], message(notice));
            // Dismisses the notice so the next row's submit reads its own dialog as the latest.
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Drains the main looper so any request that had started would have posted its progress
        // dialog or toast by now.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(ShadowToast.getTextOfLatestToast());
        // uid 0 and a null ID show that nothing reached the server.
        assertEquals(0, (int) NailMovieApplication.getUid());
        assertNull(NailMovieApplication.getInheritanceId());
    }

    @Test
    public void aTakenIdAndAServerRefusalAreTold() {
        // A full registration as in the first test, binding user01 to this device on the server.
        answer(submit(open(), "user01", "pass01", "pass01"));
        // The app forgets its ID; the server's account of this device keeps user01.
        NailMovieApplication.setInheritanceId(null);
        NailMovieApplication.setInheritancePassword(null);
        // Cleared so the later null-toast check sees only this test's refusals.
        ShadowToast.reset();
        AccountRegistrationActivity reg = open();

        // checkIDExist.aspx: user01 is taken.
        assertEquals("このIDは使用されています。別のIDをご設定ください。",
                message(answer(submit(reg, "user01", "pass02", "pass02"))));
        // The ID is free, but SetPassWord.aspx answers -1: this device's account already has another ID.
        assertEquals("サーバーでエラーが起こりました。恐れ入りますが、再度ご設定ください。",
                message(answer(submit(reg, "user02", "pass02", "pass02"))));
        // Neither refusal produced a toast or stored an ID, and the ID field stays editable so
        // another ID can be tried.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(NailMovieApplication.getInheritanceId());
        assertTrue(reg.findViewById(R.id.edt_id).isEnabled());
    }

    @Test
    public void leavingWhileTheServerAnswersClosesTheWaitAndStillRegisters() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountRegistrationActivity.class);
        // The controller is kept so the activity can be paused, stopped and destroyed while its
        // request is still running.
        ActivityController<AccountRegistrationActivity> screen =
                Robolectric.buildActivity(AccountRegistrationActivity.class, intent).setup();
        // Presses はい directly instead of through answer, so the test does not wait for the
        // server's reply.
        submit(screen.get(), "user01", "pass01", "pass01").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run so the wait dialog is shown and becomes the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog wait = ShadowDialog.getLatestDialog();
        screen.pause().stop().destroy();
        // Destroying the screen must have dismissed the wait dialog.
        assertFalse(wait.isShowing());
        // The request outlives the screen and still stores the ID once the server answers.
        Jobs.waitFor(() -> "user01".equals(NailMovieApplication.getInheritanceId()));
        // Runs callbacks posted for the destroyed activity inside this test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen with the intent PointListActivity's registration button gives. */
    private static AccountRegistrationActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountRegistrationActivity.class);
        // setup() takes the activity through create, start, resume and visible before returning
        // it.
        return Robolectric.buildActivity(AccountRegistrationActivity.class, intent).setup().get();
    }

    /** Types the fields (a null ID is left as it is), presses 登録 and gives the dialog it shows. */
    private static AlertDialog submit(AccountRegistrationActivity reg, String id, String password, String confirm) {
        if (id != null) ((EditText) reg.findViewById(R.id.edt_id)).setText(id);
        ((EditText) reg.findViewById(R.id.edt_password)).setText(password);
        ((EditText) reg.findViewById(R.id.edt_password_confirm)).setText(confirm);
        // The latest alert dialog is either the confirmation or a validation notice; callers tell
        // them apart by title or message.
        reg.findViewById(R.id.btn_register).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers はい and waits for the server's answer: the notice shown, or null after the toast. */
    private static AlertDialog answer(AlertDialog confirm) {
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Stops on a toast (success) or on a dialog that is neither the confirmation nor the
            // progress dialog (an error notice).
            return ShadowToast.getTextOfLatestToast() != null
                    || (latest != confirm && !(latest instanceof ProgressDialog));
        });
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        // Returns null when the progress dialog is still the latest, which happens on success.
        return latest instanceof ProgressDialog ? null : (AlertDialog) latest;
    }

    private static String message(AlertDialog dialog) {
        // Reads the message through the Robolectric shadow.
        return shadowOf(dialog).getMessage().toString();
    }
}
