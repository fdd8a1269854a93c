/*
 * Shows the movies the user has bought. On creation it opens a progress dialog that cannot be
 * dismissed by keys, and downloads the full movie catalogue XML asynchronously. Each catalogue
 * movie whose id matches a row in the local movie database goes into a list. Each list row loads
 * two thumbnails asynchronously and shows a play period built from the database row. Tapping a row
 * cancels the thumbnail loads and opens the download screen for that movie. Back keys finish the
 * activity, and onDestroy cancels the load, releases bitmaps and drops the lists and adapter.
 */
package k.k.zerob.nailzerob;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.renrivel.common.image.AsyncGetImageByUrlTask;

import k.k.zerob.nailzerob.db.EntityMovie;
import k.k.zerob.nailzerob.db.ModelMovie;

public class PurchaseListActivity extends NailMovieBaseActivity
{
    public static final String TAG = "PurchaseListActivity";

    private ProgressDialog mProgressDialog;
    private AsyncLoadMoviesXmlTask mLoadTask;
    private NailMovieApplication mApp = null;

    @SuppressLint("UseSparseArrays")
    private Map<Integer, EntityMovie> mDbMovies = new HashMap<Integer, EntityMovie>();
    private ArrayList<Movie> mPurchasedMovies = new ArrayList<Movie>();
    public ListAdapter mListAdapter;
    public ListView mListView;

    /**
     * Thumbnail tasks keyed by image URL. A later task for the same URL replaces the earlier
     * entry, so only the latest one per URL can be cancelled by cancelAllTask.
     */
    private Map<String, AsyncGetImageByUrlTask> mTasks = new HashMap<String, AsyncGetImageByUrlTask>();

    private ModelMovie mModelMovie = null;

    @SuppressLint("HandlerLeak")
    final private Handler mProgressHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            mProgressDialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // レイアウトを設定
        setContentView(R.layout.purchase_list);

        // アクションバーの戻るボタンを表示
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("ページ読み込み中");
        mProgressDialog.setMessage("しばらくお待ちください...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Swallowing back and search, together with setCanceledOnTouchOutside(false), leaves the
        // handler as the only way to close the dialog while loading.
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode)
                {
                    return true;
                }
                return false;
            }
        });
        mProgressDialog.show();

        // The task is kept in a field so onDestroy can cancel it.
        AsyncLoadMoviesXmlTask task = mLoadTask = new AsyncLoadMoviesXmlTask();
        task.setCallback(new AsyncLoadMoviesXmlTask.AsyncLoadMoviesXmlTaskCallback()
        {
            @Override
            public void postExecute(ArrayList<Movie> movies)
            {
                // A null list means the XML load failed. The dialog is closed but no adapter is
                // set, so mListView stays null.
                if (movies != null)
                {
                    mModelMovie = new ModelMovie(getApplicationContext());
                    List<EntityMovie> dbMovies = mModelMovie.findAll();

                    // 購入済みムービーを新たな配列に詰める
                    for (Movie mo : movies)
                    {
                        // Every catalogue movie is compared with every database row. A movie is
                        // added once for each matching row, so duplicate ids in the database would
                        // list it more than once.
                        for (EntityMovie dbmo : dbMovies)
                        {
                            // getId() is an int, so mo.id is unboxed and the values compared.
                            if (mo.id == dbmo.getId())
                            {
                                mPurchasedMovies.add(mo);
                            }
                        }
                    }

                    for (EntityMovie dbmo : dbMovies)
                    {
                        // If two rows share an id, the later one wins.
                        mDbMovies.put(dbmo.getId(), dbmo);
                    }

                    // リストビューにリストを表示
                    mListAdapter = new ListAdapter(getApplicationContext(), mPurchasedMovies);
                    mListView = (ListView) findViewById(R.id.list_view_movies);
                    mListView.setAdapter(mListAdapter);
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                        {
                            // 非同期スレッドを中断
                            cancelAllTask();

                            // ムービー詳細画面に遷移
                            Intent intent = new Intent(PurchaseListActivity.this,
                                    MovieDownloadActivity.class);
                            Movie movie = mListAdapter.getItem(position);
                            intent.putExtra("argMovie", movie);
                            // Tells MovieDownloadActivity that it was opened from this screen.
                            intent.putExtra("referer", "PurchaseList");
                            startActivity(intent);
                        }
                    });

                    // ダイアログを閉じる
                    mProgressHandler.sendEmptyMessage(0);
                }
                else
                {
                    // データの取得に失敗
                    mProgressHandler.sendEmptyMessage(0);
                }
            }
        });

        String url = "http://movies.example/nailmovie/xml/allmovies.xml";
        // The catalogue is fetched on every creation of this activity, and there is no cache here.
        task.execute(url);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only back is handled. Other keys return false without reaching the superclass.
        boolean ret = false;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // 戻るボタンで戻る
            back();
            ret = true;
        }

        return ret;
    }

    /**
     * オプションのアイテムを選択したときの処理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;

        // 選択されたアイテムの取得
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

        // The load callback must not run on the lists nulled below.
        mLoadTask.cancel(true);
        // Dismissing here also covers destruction before the load callback has run.
        mProgressDialog.dismiss();

        // ビットマップを解放
        mApp = NailMovieApplication.getInstance();
        // Releases the bitmaps held by the application.
        mApp.clearBitmaps();
        mApp = null;

        // アダプタを解放
        mListAdapter = null;
        if (mListView != null)
        {
            // Detaching the adapter drops the list view's reference to it before both fields are
            // nulled.
            mListView.setAdapter(null);
        }
        mListView = null;

        mDbMovies = null;
        mPurchasedMovies = null;

        // Viewを解放
        cleanupView(findViewById(R.id.frame_layout_base));
    }

    @Override
    protected void back()
    {
        // バックボタンを押したときの処理
        cancelAllTask();
        finish();
    }

    protected void cancelAllTask()
    {
        // Entries are set to null rather than removed, so the map keeps its keys. getView puts a
        // new task under the same key when a row is drawn again.
        Iterator<Map.Entry<String, AsyncGetImageByUrlTask>> ite = mTasks.entrySet().iterator();
        while (ite.hasNext())
        {
            Map.Entry<String, AsyncGetImageByUrlTask> e = ite.next();
            if (e.getValue() != null)
            {
                e.getValue().cancel(true);
                e.setValue(null);
            }
        }
    }

    /**
     * リストビューに渡すアダプター
     *
     */
    protected class ListAdapter extends ArrayAdapter<Movie>
    {
        private Context mContext;
        private LayoutInflater mInflater;
        /**
         * These view fields are overwritten on every getView call and only point at the row being
         * bound at that moment.
         */
        private ImageView mImageThumbnail;
        private ImageView mImagePersonThumbnail;
        private TextView mTxtDate;
        private TextView mTxtTitle;
        private TextView mTxtPersonPosit;
        private TextView mTxtPersonName;

        public ListAdapter(Context context, List<Movie> movies)
        {
            super(context, 0, movies);
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            // A recycled row is reused. Resetting the progress bars to visible and the images to
            // gone clears the state left by the previous movie before new loads start.
            View view = convertView;
            if (view == null)
            {
                view = mInflater.inflate(R.layout.purchase_list_item, null);
            }

            mImageThumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            mImagePersonThumbnail = (ImageView) view.findViewById(R.id.person_thumbnail);
            final ProgressBar waitBarMain = (ProgressBar) view.findViewById(R.id.wait_bar_main);
            final ProgressBar waitBarPerson = (ProgressBar) view.findViewById(R.id.wait_bar_person);

            waitBarMain.setVisibility(View.VISIBLE);
            waitBarPerson.setVisibility(View.VISIBLE);

            mImageThumbnail.setVisibility(View.GONE);
            mImagePersonThumbnail.setVisibility(View.GONE);

            // ムービー情報を取得
            final Movie movie = getItem(position);
            if (movie != null)
            {
                // 人物のサムネイルを設定
                try
                {
                    String url = movie.personThumbnailUrl;
                    // Tags the image view with the URL requested for this row.
                    mImagePersonThumbnail.setTag(url);

                    AsyncGetImageByUrlWithFileCacheTask task = new AsyncGetImageByUrlWithFileCacheTask(
                            mContext, mImagePersonThumbnail, waitBarPerson);
                    mTasks.put(url, task);
                    task.execute(url);
                }
                catch (Exception exe)
                {
                    mImagePersonThumbnail.setImageDrawable(null);
                    waitBarPerson.setVisibility(View.GONE);
                    mImagePersonThumbnail.setVisibility(View.VISIBLE);
                }

                // メインのサムネイルを設定
                try
                {
                    String url = movie.thumbnailUrl;
                    mImageThumbnail.setTag(url);

                    AsyncGetImageByUrlWithFileCacheTask task = new AsyncGetImageByUrlWithFileCacheTask(
                            mContext, mImageThumbnail, waitBarMain, Integer.valueOf(2));
                    mTasks.put(url, task);
                    task.execute(url);
                }
                catch (Exception exe)
                {
                    mImageThumbnail.setImageDrawable(null);
                    waitBarMain.setVisibility(View.GONE);
                    mImageThumbnail.setVisibility(View.VISIBLE);
                }

                // 期間表示の処理
                mTxtDate = (TextView) view.findViewById(R.id.date);
                // The lookup boxes movie.id as the map key. When no row is found, the date text is
                // left untouched, so a recycled view keeps whatever it showed before.
                EntityMovie entity = mDbMovies.get(movie.id);
                if (entity != null)
                {
                    String txtDate = "";

                    if (entity.getFlagNonLimit() == EntityMovie.NO_LIMIT)
                    {
                        txtDate = "無期限";
                    }
                    else if (entity.isLimitDateOver())
                    {
                        txtDate = "期限切れ";
                    }
                    else
                    {
                        // The limit is stored in seconds and Date takes milliseconds. For example,
                        // 86400 becomes 86,400,000 ms, one day after the epoch.
                        Date limitDate = new Date(entity.getLimitDate() * 1000L);
                        // The Japanese characters are not ASCII letters, so SimpleDateFormat
                        // copies them literally around yyyy/MM/dd.
                        SimpleDateFormat df = new SimpleDateFormat("再生可能期間 yyyy/MM/dd" + "まで",
                                Locale.getDefault());
                        txtDate = df.format(limitDate);
                    }
                    mTxtDate.setText(txtDate);
                }

                // ムービー情報を表示
                mTxtTitle = (TextView) view.findViewById(R.id.title);
                mTxtTitle.setText(movie.title);
                mTxtPersonPosit = (TextView) view.findViewById(R.id.person_posit);
                mTxtPersonPosit.setText(movie.personPosit);
                mTxtPersonName = (TextView) view.findViewById(R.id.person_name);
                mTxtPersonName.setText(movie.personName);
            }

            return view;
        }
    }
}
