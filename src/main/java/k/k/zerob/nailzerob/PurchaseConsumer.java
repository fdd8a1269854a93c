/*
 * Finds owned in-app purchases for a given list of points and consumes them, then records each one
 * locally and on the server through the application object. A caller constructs it with a billing
 * helper and points, may set a callback, then calls execute. The inventory query collects
 * purchases whose developer payload matches a SHA-256 hash made in the constructor, and starts one
 * asynchronous consume per purchase. It also retries one purchase kept in the application's
 * unsynced slot. The caller's callback fires once the inventory step ends, before any consumption
 * completes. close runs once, either right then when nothing is to be consumed, or when every
 * consume callback has arrived.
 */
package k.k.zerob.nailzerob;

import java.util.ArrayList;

import jp.co.renrivel.common.Encryption;
import jp.co.renrivel.common.Logger;

import k.k.zerob.nailzerob.billing.IabHelper;
import k.k.zerob.nailzerob.billing.IabResult;
import k.k.zerob.nailzerob.billing.Inventory;
import k.k.zerob.nailzerob.billing.Purchase;

/**
 * 課金アイテムの消費処理
 *
 */
public class PurchaseConsumer
{
    /**
     * Notified once, after the inventory query has been handled, whether or not it succeeded.
     */
    public static interface PurchaseConsumerCallback
    {
        public void postExecute();
    }

    // Android Runtime objects
    private NailMovieApplication mApp = null;
    private PurchaseConsumerCallback mCallback = null;

    // Data set
    private ArrayList<Point> mPoints = new ArrayList<Point>();
    private String mPayload = "";
    /**
     * Filled by the inventory listener. Its size is the number of consume callbacks that close
     * waits for.
     */
    private ArrayList<Purchase> mPurchasesToConsume = new ArrayList<Purchase>();
    /**
     * Counts consume callbacks, both successes and failures, and is compared with the purchase
     * list size to decide when to close.
     */
    private Integer mItemCountOfPurchaseToConsume = 0;
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory)
        {
            try
            {
                // A null helper means close has already run, so the query result is dropped. The
                // finally block still runs.
                if (mBillingHelper == null || result.isFailure())
                {
                    // Handle failure
                    throw new Exception("Failed to query inventory: " + result);
                }

                Logger.d(this.getClass().getSimpleName(), "Query inventory was successful.");

                // In sandbox mode the given points are replaced by a single test SKU, so only the
                // test purchase is looked for. getPointBySku then maps that SKU to a built-in
                // point.
                if (NailMovieConfig.GOOGLE_PLAY_BILLING_IS_SANDBOX)
                {
                    // サンドボックスアカウントを使う場合は、テスト用のitemIdを注入
                    mPoints = new ArrayList<Point>();
                    final Point dummy = new Point();
                    dummy.itemId = "android.test.purchased";
                    mPoints.add(dummy);
                }

                // 指定されたPointsのSKU毎に未消費を確認
                if (mPoints != null)
                {
                    for (Point point : mPoints)
                    {
                        // アプリ内アイテムの SKU (商品 ID) から購入情報を取得
                        String sku = point.itemId;
                        Purchase purchase = inventory.getPurchase(sku);

                        // Only purchases made with this consumer's payload are consumed. Others
                        // owned under the same SKU are left alone.
                        if (purchase != null && verifyDeveloperPayload(purchase))
                        {
                            mPurchasesToConsume.add(purchase);
                        }
                    }

                    Logger.d(this.getClass().getSimpleName(),
                            mPurchasesToConsume.size() + " purchases to consume found.");

                    // 未消費の商品を消費
                    if (mPurchasesToConsume.size() > 0)
                    {
                        Logger.d(this.getClass().getSimpleName(), " Start consuming.");

                        for (Purchase purchase : mPurchasesToConsume)
                        {
                            // アプリ内アイテムを消費
                            mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        }
                    }
                }

                // 未同期（サーバ処理失敗等）の購入情報を一件だけ同期
                Purchase unsynced = NailMovieApplication.getUnsyncedPurchase();
                // A purchase lands in the unsynced slot when the consume listener sets it and
                // saving or syncing then throws before the slot is cleared. Only that single
                // purchase is retried here.
                if (unsynced != null)
                {
                    mApp = NailMovieApplication.getInstance();
                    mApp.savePurchaseToDb(unsynced, getPointBySku(unsynced.getSku()));
                    mApp.syncPurchases(null);
                    NailMovieApplication.setUnsyncedPurchase(null);
                    mApp = null;
                }
            }
            catch (Exception e)
            {
                Logger.e(this.getClass().getSimpleName(), e.getMessage(), e);
            }
            finally
            {
                // This runs even after an exception, so the caller always gets postExecute,
                // including when the query failed.
                if (mCallback != null)
                {
                    mCallback.postExecute();
                }

                // 消費アイテムが無いときは直ちに終了
                if (mPurchasesToConsume.size() == 0)
                {
                    close();
                }
            }
        }
    };

    // 購入アイテムの消費処理完了レスポンス受信オブジェクト
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        @Override
        public void onConsumeFinished(final Purchase purchase, final IabResult result)
        {
            // Each consumeAsync started by the inventory listener ends here once, with success or
            // failure.
            Logger.d(this.getClass().getSimpleName(),
                    "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            try
            {
                if (mBillingHelper == null)
                {
                    throw new Exception("billing helper is null.");
                }

                if (result.isSuccess())
                {
                    Logger.d(this.getClass().getSimpleName(),
                            "Consumption successful. Provisioning.");

                    // 万一付与に失敗したときのために未付与購入情報とする
                    NailMovieApplication.setUnsyncedPurchase(purchase);
                    mApp = NailMovieApplication.getInstance();

                    // 購入情報をローカルデータベースに保存
                    mApp.savePurchaseToDb(purchase, getPointBySku(purchase.getSku()));

                    // 購入情報をサーバに送信
                    mApp.syncPurchases(null);

                    // 付与処理の成功時は未付与情報をクリア
                    NailMovieApplication.setUnsyncedPurchase(null);
                }
                else
                {
                    Logger.e(this.getClass().getSimpleName(), "Error while consuming: " + result);
                }
            }
            catch (Exception e)
            {
                Logger.e(this.getClass().getSimpleName(), e.getMessage(), e);
            }
            finally
            {
                // Counting in finally makes failed consumptions count too. For example, with 3
                // purchases close runs after the third callback, even if one failed.
                mItemCountOfPurchaseToConsume++;

                if (mItemCountOfPurchaseToConsume == mPurchasesToConsume.size())
                {
                    Logger.d(this.getClass().getSimpleName(), "All consumptions completed.");
                    close();
                }
            }
            Logger.d(this.getClass().getSimpleName(), "End consumption flow.");
        }
    };

    // Shop objects
    private IabHelper mBillingHelper;

    /**
     * コンストラクタ
     *
     * @param billingHelper
     */
    public PurchaseConsumer(final IabHelper billingHelper, final ArrayList<Point> points)
    {
        // The points list is kept by reference. In sandbox mode the inventory listener replaces
        // it.
        this.mBillingHelper = billingHelper;
        this.mPoints = points;

        // PAYLOADを生成
        Encryption enc = new Encryption("SHA-256");
        // This hash is what verifyDeveloperPayload compares against, so it has to equal the
        // payload sent with the purchase request.
        this.mPayload = enc.encrypt("moviebynailzerob");
    }

    /**
     * Sets the callback called after the inventory query.
     */
    public PurchaseConsumer setCallback(final PurchaseConsumerCallback listener)
    {
        mCallback = listener;
        return this;
    }

    /**
     * Starts querying the inventory.
     */
    protected void execute()
    {
        // Starts the flow. It must not be called after close, because close nulls the helper.
        mBillingHelper.queryInventoryAsync(mGotInventoryListener);
    }

    /**
     * Nulls the helper, lists and listeners. Any callback arriving later sees the null helper and
     * stops, and getPointBySku then returns null.
     */
    protected void close()
    {
        // Application context
        mApp = null;

        // Listener of parent thread
        mCallback = null;
        this.setCallback(null);

        // Data set
        mPoints = null;
        mPurchasesToConsume = null;
        mConsumeFinishedListener = null;
        mGotInventoryListener = null;

        // Billing
        mBillingHelper = null;

        Logger.d(this.getClass().getSimpleName(), "Purchase consumer closed.");
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    protected boolean verifyDeveloperPayload(final Purchase p)
    {
        // 購入要求時に送信したPAYLOADと同じか判定
        return p.getDeveloperPayload().equals(this.mPayload);
    }

    /**
     * アイテムのSKUからポイントを取得する.
     *
     * @param sku
     * @return
     */
    protected Point getPointBySku(final String sku)
    {
        // After close, or when built with a null list, no point is found, and null is passed on to
        // savePurchaseToDb.
        if (mPoints == null)
        {
            // Pointが無い
            return null;
        }

        // In sandbox mode the test SKU gets a synthetic point: 500 points, price 3000, tier 30.
        // This point is not taken from the list.
        if (NailMovieConfig.GOOGLE_PLAY_BILLING_IS_SANDBOX &&
                sku.equals("android.test.purchased"))
        {
            // サンドボックスアカウント品であればITEM500を返却
            final Point returnPoint = new Point();
            returnPoint.getPoint = 500;
            returnPoint.itemId = sku;
            returnPoint.price = 3000;
            returnPoint.priceTier = 30;

            return returnPoint;
        }

        // Linear search returning the first point whose itemId exactly equals the SKU, so case
        // matters. It returns null when nothing matches.
        for (Point point : mPoints)
        {
            if (point.itemId.equals(sku))
            {
                return point;
            }
        }
        return null;
    }
}
