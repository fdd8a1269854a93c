/*
 * Stand-in for the Inventory class of Google Play's in-app billing helper, which the app keeps in
 * this package but which talks to the Play Store's billing service, absent here. Written from the
 * app's calls (PurchaseConsumer): the purchases bought and not yet consumed, by SKU, as IabHelper
 * held them when the inventory was queried.
 */
package k.k.zerob.nailzerob.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
    private final Map<String, Purchase> mPurchases;

    Inventory(final Map<String, Purchase> purchases)
    {
        mPurchases = new HashMap<String, Purchase>(purchases);
    }

    /**
     * @return the unconsumed purchase of the SKU, or null when there is none
     */
    public Purchase getPurchase(final String sku)
    {
        return mPurchases.get(sku);
    }
}
