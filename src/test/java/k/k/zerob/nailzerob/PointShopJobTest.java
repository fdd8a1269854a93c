/*
 * Tests PointListActivity and PurchaseConsumer against purchases held in IabHelper's static test
 * store. It covers listing point packs, consuming and crediting a bought pack, refusing a purchase
 * with a different developer payload, and keeping everything when the inventory query fails. It
 * also checks that an unsynced purchase is retried without a duplicate row. setUp and tearDown
 * both run emptyStore, which finds each pack's purchase through stored and consumes it, because
 * purchases left by one test would otherwise carry into the next. consume builds the two packs by
 * hand and runs a PurchaseConsumer until its callback fires.
 */
package k.k.zerob.nailzerob;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.renrivel.common.Encryption;
import k.k.zerob.nailzerob.billing.IabHelper;
import k.k.zerob.nailzerob.billing.Purchase;
import k.k.zerob.nailzerob.db.EntityPurchase;
import k.k.zerob.nailzerob.db.ModelPurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the point shop and buying points (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class PointShopJobTest {

    private static final String P100 = "k.k.zerob.nailzerob.point100";
    /**
     * The two SKUs the tests use; consume maps them to 100 and 300 points, with price tiers 1 and
     * 2.
     */
    private static final String P300 = "k.k.zerob.nailzerob.point300";
    /** the developer payload that PurchaseConsumer checks */
    private static final String PAYLOAD = new Encryption("SHA-256").encrypt("moviebynailzerob");

    private NailMovieApplication app;

    @Before
    public void setUp() {
        Jobs.freshBackend();
        app = NailMovieApplication.getInstance();
        // Clears purchases that an earlier test class may have left in the static store.
        emptyStore();
    }

    @After
    public void tearDown() {
        emptyStore();
        // The unsynced purchase is static application state; clearing it keeps one test's purchase
        // from being retried in the next.
        NailMovieApplication.setUnsyncedPurchase(null);
    }

    @Test
    public void listsPacksConsumesBoughtPackCreditsItAndAnswersUnpaidTap() {
        // A 300-point pack is already bought before the shop opens.
        IabHelper.addPurchaseForTest(new Purchase(P300, PAYLOAD, 1400000000000L));

        PointListActivity shop = open();
        TextView points = shop.findViewById(R.id.txt_point);
        // Opening the shop consumes the held purchase and credits 300 points; both the list and
        // the display must be ready first.
        Jobs.waitFor(() -> shop.mListView != null && points.getText().toString().equals("保有ポイント: 300ポイント"));
        assertEquals(Arrays.asList("100ポイント 100円", "300ポイント 250円"), rows(shop.mListView));
        assertNull(stored(P300));
        // The first credit on the empty backend creates account uid 1.
        assertEquals(1, (int) NailMovieApplication.getUid());

        // nothing is bought in the billing stand-in: the tap is answered unpaid
        shadowOf(shop.mListView).performItemClick(0);
        Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "ポイントの購入が完了しませんでした。".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("保有ポイント: 300ポイント", points.getText().toString());

        // paid at the store this time: the tap's payload is the one PurchaseConsumer checks
        IabHelper.addPurchaseForTest(new Purchase(P100, "", 1400000002000L));
        shadowOf(shop.mListView).performItemClick(0);
        Jobs.waitFor(() -> points.getText().toString().equals("保有ポイント: 400ポイント"));
        // The paid pack was consumed, so nothing is left in the store.
        assertNull(stored(P100));
    }

    @Test
    public void leavesForeignPayloadAndEverythingOnQueryFailure() {
        Purchase foreign = new Purchase(P100, "another app's payload", 1400000000000L);
        IabHelper.addPurchaseForTest(foreign);
        consume(new IabHelper());
        // The purchase with a different payload stays unconsumed, and no row is written.
        assertSame(foreign, stored(P100));
        assertTrue(new ModelPurchase(app).findAll().isEmpty());

        // the inventory query fails: nothing consumed, the unsynced purchase kept for a later run
        Purchase mine = new Purchase(P300, PAYLOAD, 1400000001000L);
        IabHelper.addPurchaseForTest(mine);
        NailMovieApplication.setUnsyncedPurchase(mine);
        IabHelper disposed = new IabHelper();
        // A disposed helper makes the inventory query fail.
        disposed.dispose();
        consume(disposed);
        assertSame(mine, stored(P300));
        // The unsynced slot is kept as the same object, so a later run can retry it.
        assertSame(mine, NailMovieApplication.getUnsyncedPurchase());
        assertTrue(new ModelPurchase(app).findAll().isEmpty());
    }

    @Test
    public void retriesUnsyncedPurchaseOnceAndSavesNoDuplicate() {
        Purchase lost = new Purchase(P100, PAYLOAD, 1400000000000L);
        // Set before the shop opens, so opening the shop retries it.
        NailMovieApplication.setUnsyncedPurchase(lost);
        PointListActivity shop = open();
        Jobs.waitFor(() -> ((TextView) shop.findViewById(R.id.txt_point)).getText().toString()
                .equals("保有ポイント: 100ポイント"));
        // The retry clears the slot and stores one row: 100 points at tier 1, with no row left
        // unsynced.
        assertNull(NailMovieApplication.getUnsyncedPurchase());
        List<EntityPurchase> rows = new ModelPurchase(app).findAll();
        assertEquals(1, rows.size());
        assertEquals(100, rows.get(0).getPurchasePoint());
        assertEquals(1, rows.get(0).getPriceTier());
        assertTrue(new ModelPurchase(app).findAll(null, EntityPurchase.SYNC_UNSYNCED).isEmpty());

        // the same purchase (same purchase time) once more: no second row, no second credit
        NailMovieApplication.setUnsyncedPurchase(lost);
        PointListActivity again = open();
        Jobs.waitFor(() -> ((TextView) again.findViewById(R.id.txt_point)).getText().toString()
                .equals("保有ポイント: 100ポイント"));
        assertNull(NailMovieApplication.getUnsyncedPurchase());
        assertEquals(1, new ModelPurchase(app).findAll().size());
    }

    /** The shop as the main menu opens it. */
    private PointListActivity open() {
        return Robolectric.buildActivity(PointListActivity.class, new Intent(app, PointListActivity.class))
                .setup().get();
    }

    /** Runs a PurchaseConsumer over the two packs until its callback and the consumes it started are done. */
    private void consume(IabHelper helper) {
        ArrayList<Point> packs = new ArrayList<Point>();
        // Each pack is SKU, points and price tier, set under the tags the shop's own pack data
        // uses.
        for (String[] p : new String[][] {{P100, "100", "1"}, {P300, "300", "2"}}) {
            Point point = new Point();
            point.setContentByTag("bundleID", p[0]);
            point.setContentByTag("getPoint", p[1]);
            point.setContentByTag("priceTier", p[2]);
            packs.add(point);
        }
        // A one-element array so the lambda can set the flag.
        boolean[] called = {false};
        new PurchaseConsumer(helper, packs).setCallback(() -> called[0] = true).execute();
        Jobs.waitFor(() -> called[0]);
        // Lets consumes posted after the callback finish before the test checks the store.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(ListView list) {
        // Rows are created only once the list is measured and laid out; 480x800 gives room for
        // both packs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.txt_get_point)).getText() + " "
                    + ((TextView) row.findViewById(R.id.txt_price)).getText());
        }
        return rows;
    }

    /** The unconsumed purchase of the SKU that the billing stand-in holds, or null. */
    private static Purchase stored(String sku) {
        Purchase[] found = {null};
        // The idle that follows lets the query's answer arrive before found[0] is read.
        new IabHelper().queryInventoryAsync((result, inventory) -> found[0] = inventory.getPurchase(sku));
        shadowOf(Looper.getMainLooper()).idle();
        return found[0];
    }

    /** The billing stand-in's store is static: consume what the tests put there. */
    private static void emptyStore() {
        IabHelper helper = new IabHelper();
        for (String sku : new String[] {P100, P300}) {
            Purchase p = stored(sku);
            if (p != null) {
                // The consume callback is ignored; the idle below lets it complete.
                helper.consumeAsync(p, (purchase, result) -> { });
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
