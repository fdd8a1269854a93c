/*
 * Stand-in for the Purchase class of Google Play's in-app billing helper, which the app keeps in
 * this package but which talks to the Play Store's billing service, absent here. Written from the
 * app's calls (PurchaseConsumer, NailMovieApplication.savePurchaseToDb): one bought item, its SKU,
 * the developer payload sent with the purchase request, and the purchase time.
 */
package k.k.zerob.nailzerob.billing;

public class Purchase
{
    private final String mSku;
    private final String mDeveloperPayload;
    private final long mPurchaseTime;

    /**
     * @param purchaseTime milliseconds since the epoch
     */
    public Purchase(final String sku, final String developerPayload, final long purchaseTime)
    {
        // The helper's Purchase parses these from the store's JSON; here they are given directly.
        mSku = sku;
        mDeveloperPayload = developerPayload;
        mPurchaseTime = purchaseTime;
    }

    public String getSku()
    {
        return mSku;
    }

    public String getDeveloperPayload()
    {
        return mDeveloperPayload;
    }

    public long getPurchaseTime()
    {
        return mPurchaseTime;
    }

    @Override
    public String toString()
    {
        return "Purchase(sku: " + mSku + ", time: " + mPurchaseTime + ")";
    }
}
