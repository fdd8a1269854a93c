/*
 * Stand-in for IabHelper, Google Play's in-app billing helper, which the app keeps in this package
 * but which talks to the Play Store's billing service: that service, its app and a signed store
 * listing are absent here, so this speaks to no store. Written from the app's calls
 * (PurchaseConsumer, PointListActivity). It answers unpaid: a purchase request fails as not
 * bought and the inventory holds nothing, unless a test has put a purchase in its in-memory store
 * (addPurchaseForTest); consuming removes it. Results reach the listeners through the main
 * looper after the call has returned (PurchaseConsumer counts on that: a consume result that came
 * within consumeAsync would close it while its inventory callback is still running).
 */
package k.k.zerob.nailzerob.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the helper's class, no startSetup call is needed before use.
 */
public class IabHelper
{
    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_BOUGHT = 1;
    public static final int RESULT_DISPOSED = 2;

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** Bought and unconsumed purchases by SKU; only a test's call fills it. */
    private static final Map<String, Purchase> sStore = new HashMap<String, Purchase>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed = false;

    /**
     * For tests only: records the purchase as bought and not yet consumed, in place of any of the
     * same SKU.
     */
    public static void addPurchaseForTest(final Purchase purchase)
    {
        sStore.put(purchase.getSku(), purchase);
    }

    /**
     * Asks for the SKU to be bought with the developer payload. With no store to pay in, it is
     * bought only when a test has recorded a purchase of it (that purchase is handed back, carrying
     * the payload of this request); otherwise the result is a failure.
     */
    public void launchPurchaseFlow(final String sku, final String developerPayload,
            final OnIabPurchaseFinishedListener listener)
    {
        // No activity opens and no handleActivityResult call is needed, unlike the helper's flow.
        final Purchase recorded = mDisposed ? null : sStore.get(sku);
        final Purchase purchase = (recorded == null) ? null
                : new Purchase(sku, developerPayload, recorded.getPurchaseTime());
        if (purchase != null)
        {
            sStore.put(sku, purchase);
        }
        final IabResult result = mDisposed ? disposed()
                : purchase == null ? new IabResult(RESULT_NOT_BOUGHT, "Item not bought: " + sku)
                : new IabResult(RESULT_OK, "Bought: " + sku);
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
    {
        final Inventory inventory = mDisposed ? null : new Inventory(sStore);
        final IabResult result = mDisposed ? disposed()
                : new IabResult(RESULT_OK, "Inventory refresh successful.");
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /**
     * Consumes the purchase: it leaves the store, so its SKU can be bought again. Fails when the
     * store does not hold it.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        final IabResult result = mDisposed ? disposed()
                : sStore.remove(purchase.getSku(), purchase)
                ? new IabResult(RESULT_OK, "Consumed: " + purchase.getSku())
                : new IabResult(RESULT_NOT_BOUGHT, "Item not owned: " + purchase.getSku());
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Ends this helper's use; its later requests fail.
     */
    public void dispose()
    {
        // The helper's class throws IllegalStateException on later use; here requests answer
        // RESULT_DISPOSED instead.
        mDisposed = true;
    }

    private IabResult disposed()
    {
        return new IabResult(RESULT_DISPOSED, "Billing helper was disposed.");
    }
}
