/*
 * Screen for buying points. On creation it shows a spinner and loads the point list. When the list
 * arrives, it consumes outstanding purchases, which leads to a server check of the user's balance,
 * and it fetches prices to build the list. Tapping an item starts a store purchase with a fixed
 * payload, and success goes through the same consume step, so the balance is refreshed after each
 * purchase. Buttons open account registration and inheritance; inheritance refreshes the balance
 * through a callback held by the application.
 */
package k.k.zerob.nailzerob;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.renrivel.common.Encryption;
import jp.co.renrivel.common.Identifier;
import jp.co.renrivel.common.Logger;

import k.k.zerob.nailzerob.billing.IabHelper;
import k.k.zerob.nailzerob.billing.IabResult;
import k.k.zerob.nailzerob.billing.Purchase;

/**
 * ポイント購入画面
 *
 */
public class PointListActivity extends NailMovieBaseActivity
{
    public static final String TAG = "PointListActivity";

    private ProgressDialog mProgressDialog;
    private TextView mTxtPoint;
    public ListAdapter mListAdapter;
    public ListView mListView;

    /**
     * Filled once from the point list; the consumer, the price lookup and the adapter all work on
     * this same list.
     */
    private ArrayList<Point> mPoints = new ArrayList<Point>();
    private IabHelper mBillingHelper = null;
    /**
     * The payload PurchaseConsumer checks: the same hash of the same fixed string.
     */
    private String mPayload = new Encryption("SHA-256").encrypt("moviebynailzerob");
    /**
     * Created on the main thread, so runnables posted to it run there and may touch views.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // レイアウトを設定
        setContentView(R.layout.point_list);

        // アクションバーの戻るボタンを表示
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTxtPoint = (TextView) findViewById(R.id.txt_point);

        // ID・パスワード登録画面へ
        findViewById(R.id.btn_registration).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(PointListActivity.this, AccountRegistrationActivity.class));
            }
        });

        // 引き継ぎ画面へ（引き継ぎ後はポイントを再取得）
        findViewById(R.id.btn_inheritance).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The callback is stored on the application because the inheritance screen is a
                // separate activity; it holds a reference to this screen until another callback
                // replaces it.
                NailMovieApplication.getInstance().setInheritCallback(
                        new AccountInheritanceActivity.OnPostInheritCallback()
                        {
                            @Override
                            public void postInherit()
                            {
                                checkUserPoint();
                            }
                        });
                startActivity(new Intent(PointListActivity.this, AccountInheritanceActivity.class));
            }
        });

        // Created before any task starts, because consumePurchases and purchase both use it and
        // onDestroy disposes it.
        mBillingHelper = new IabHelper();

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("ページ読み込み中");
        mProgressDialog.setMessage("しばらくお待ちください...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Stays up until the price list is shown, or until the point list turns out empty; the
        // balance check does not affect it.
        mProgressDialog.show();

        // 販売ポイント一覧を取得
        AsyncGetSkuTask skuTask = new AsyncGetSkuTask();
        skuTask.setCallback(new AsyncGetSkuTask.AsyncGetSkuTaskCallback()
        {
            @Override
            public void postExecute(ArrayList<Point> points)
            {
                // The task gives an empty list when point.xml could not be read.
                if (points.size() == 0)
                {
                    // With no points, neither the consume step nor the price lookup runs, so the
                    // list and the balance stay empty.
                    mProgressDialog.dismiss();
                    notifyMessage(MovieDownloadActivity.MESSAGE_CONNECTION_FAILED);
                    return;
                }
                mPoints.addAll(points);

                // 未消費の購入を消費し、保有ポイントを取得
                consumePurchases();

                // 価格を取得してリストを表示
                getPrices();
            }
        });
        skuTask.execute(new Uri.Builder());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;

        // Back is consumed here so it goes through back(), the same as the up arrow.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // 戻るボタンで戻る
            back();
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;

        switch (item.getItemId())
        {
            // 左上の戻るマークが選択された場合
            case android.R.id.home:
                back();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Later billing requests of a consumer still running fail instead of reaching the store.
        mBillingHelper.dispose();

        // mListView is set only once prices arrive, so it is null if the screen closes before
        // then.
        if (mListView != null)
        {
            mListView.setAdapter(null);
        }

        // Viewを解放
        cleanupView(findViewById(R.id.linear_layout_base));
    }

    @Override
    protected void back()
    {
        finish();
    }

    /**
     * 価格一覧を取得し、各ポイントに価格ティアの価格を設定してリストを表示する.
     */
    protected void getPrices()
    {
        AsyncGetPriceTask priceTask = new AsyncGetPriceTask();
        priceTask.setCallback(new AsyncGetPriceTask.AsyncGetPriceTaskCallback()
        {
            @Override
            public void postExecute(Map<Integer, String> prices)
            {
                try
                {
                    for (Point point : mPoints)
                    {
                        // Prices are keyed by price tier, so points in the same tier share a
                        // price; a tier with no entry leaves price null, which shows as an empty
                        // price cell.
                        String price = prices.get(point.priceTier);
                        if (price != null)
                        {
                            // A non-numeric price throws and ends the loop, leaving later points
                            // without a price, but the list is still shown.
                            point.price = Integer.valueOf(price);
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, e.getMessage(), e);
                }

                // リストビューにリストを表示
                mListAdapter = new ListAdapter(getApplicationContext(), mPoints);
                mListView = (ListView) findViewById(R.id.list_view_points);
                mListView.setAdapter(mListAdapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                    {
                        // getItem returns the Point at the tapped position in mPoints.
                        purchase(mListAdapter.getItem(position));
                    }
                });

                // The spinner is dismissed here, after the list is attached.
                mProgressDialog.dismiss();
            }
        });
        priceTask.execute(new Uri.Builder());
    }

    /**
     * 購入済みで未消費のポイントを消費し、その後保有ポイントを取得する.
     */
    protected void consumePurchases()
    {
        // A new consumer is created on each call: once at start and again after each successful
        // purchase.
        PurchaseConsumer consumer = new PurchaseConsumer(mBillingHelper, mPoints);
        consumer.setCallback(new PurchaseConsumer.PurchaseConsumerCallback()
        {
            @Override
            public void postExecute()
            {
                // Called before the consumes finish; posted so the point check is started after
                // them, and runs after the purchase logs they send (AsyncTasks run one at a time).
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkUserPoint();
                    }
                });
            }
        });
        consumer.execute();
    }

    /**
     * ポイントの購入を要求する.
     */
    protected void purchase(final Point point)
    {
        mBillingHelper.launchPurchaseFlow(point.itemId, mPayload, new IabHelper.OnIabPurchaseFinishedListener()
        {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase)
            {
                // Cancellation also counts as failure, so the user sees the same message in both
                // cases and nothing is consumed.
                if (result.isFailure())
                {
                    // 購入の失敗またはキャンセル
                    Logger.i(TAG, "Purchase failed: " + result);
                    notifyMessage("ポイントの購入が完了しませんでした。");
                    return;
                }

                // 購入したポイントを消費してサーバに送信
                consumePurchases();
            }
        });
    }

    /**
     * 保有ポイントを取得して表示する.
     */
    protected void checkUserPoint()
    {
        try
        {
            AsyncCheckUserPointTask task = new AsyncCheckUserPointTask();
            // The stored uid is 0 when none exists; if the device id cannot be read, the exception
            // below skips the task entirely.
            AsyncCheckUserPointTask.PostParam postParam = task.new PostParam(
                    NailMovieApplication.getUid(),
                    Identifier.getUDID(getApplicationContext()));
            task.setCallback(new AsyncCheckUserPointTask.AsyncCheckUserPointTaskCallback()
            {
                @Override
                public void postExecute(AsyncCheckUserPointTask.Result result)
                {
                    // A null result or a null point counts as a connection failure, and the
                    // balance shown stays unchanged.
                    if (result == null || result.point == null)
                    {
                        notifyMessage(MovieDownloadActivity.MESSAGE_CONNECTION_FAILED);
                        return;
                    }

                    // サーバーより取得したUidを保存する
                    if (result.serverUid != null && result.serverUid > 0)
                    {
                        // Only a positive uid replaces the stored one, so 0 or a missing value
                        // never clears it.
                        NailMovieApplication.setUid(result.serverUid);
                    }

                    // -1: the device has no account yet, so it holds no points.
                    Integer point = (result.point == -1) ? 0 : result.point;
                    // Example: a point value of -1 shows as 0, and 150 shows as 150.
                    mTxtPoint.setText("保有ポイント: " + point + "ポイント");
                }
            });
            task.execute(postParam);
        }
        catch (Identifier.IdentifierException e)
        {
            Logger.e(TAG, e.getMessage(), e);
            notifyMessage("お使いのAndroid端末を識別することができません。");
        }
    }

    /**
     * リストビューに渡すアダプター
     *
     */
    protected class ListAdapter extends ArrayAdapter<Point>
    {
        private LayoutInflater mInflater;

        public ListAdapter(Context context, List<Point> points)
        {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the ArrayAdapter default.
            super(context, 0, points);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            View view = convertView;
            // A recycled row is reused as is; all three text fields are overwritten below, so no
            // value from the previous item remains.
            if (view == null)
            {
                view = mInflater.inflate(R.layout.point_list_item, parent, false);
            }

            // A null price, as when no tier price was found, leaves the price cell empty.
            Point point = getItem(position);
            ((TextView) view.findViewById(R.id.txt_get_point)).setText(point.getPoint + "ポイント");
            ((TextView) view.findViewById(R.id.txt_memo)).setText(point.memo);
            ((TextView) view.findViewById(R.id.txt_price)).setText(
                    (point.price != null) ? point.price + "円" : "");

            return view;
        }
    }
}
