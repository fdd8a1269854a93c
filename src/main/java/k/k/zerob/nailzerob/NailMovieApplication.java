/*
 * Application singleton that holds app-wide state. This covers preference-backed account values
 * (uid, inheritance id and password) and in-memory values: the movie being downloaded, the
 * playback position, an unsynced purchase, a shared Gson, and bitmaps to be freed together. It
 * also stores a device id in a private file and records movie and point purchases in the local
 * database, marking them unsynced. Sending those logs and downloading a movie file run in the
 * background; a finished download updates the movie row's state and its notification. The static
 * accessors go through sInstance, so they work only after onCreate has run.
 */
package k.k.zerob.nailzerob;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.co.renrivel.common.Identifier;
import jp.co.renrivel.common.Logger;

import k.k.zerob.nailzerob.billing.Purchase;
import k.k.zerob.nailzerob.db.EntityMovie;
import k.k.zerob.nailzerob.db.EntityPurchase;
import k.k.zerob.nailzerob.db.ModelMovie;
import k.k.zerob.nailzerob.db.ModelPurchase;

/**
 * アプリケーション（アプリ全体で共有する状態と、購入・ダウンロード処理）
 *
 */
public class NailMovieApplication extends Application
{
    public static final String TAG = "NailMovieApplication";

    private static final String PREFERENCES_NAME = "NailMovie";
    private static final String UDID_FILE_NAME = "udid";
    private static final String NOTIFICATION_CHANNEL_ID = "download";
    /**
     * Every download posts under this one id, so a second download running at the same time
     * replaces the first one's notification.
     */
    private static final int NOTIFICATION_ID = 1;

    private static NailMovieApplication sInstance = null;
    private static final Gson sGson = new Gson();

    /**
     * ダウンロード中の動画
     */
    private static volatile Movie sMovieInTask = null;
    /**
     * Milliseconds as VideoView reports them; one value shared by every movie.
     */
    private static int sMovieCurrentPosition = 0;
    private static Purchase sUnsyncedPurchase = null;

    private AccountInheritanceActivity.OnPostInheritCallback mInheritCallback = null;
    /**
     * Access is synchronized on the list itself, so adding and clearing never interleave.
     */
    private final List<Bitmap> mBitmaps = new ArrayList<Bitmap>();

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Stored before any activity is created, so the static helpers below can reach a Context.
        sInstance = this;
    }

    public static NailMovieApplication getInstance()
    {
        return sInstance;
    }

    //-------------------------------------------------------------------
    // 端末に保存する値
    //-------------------------------------------------------------------

    private static SharedPreferences getPreferences()
    {
        // MODE_PRIVATE keeps the preferences readable only by this app; each getter and setter
        // reopens them by name.
        return sInstance.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static Integer getUid()
    {
        // 0 means no uid has been stored yet.
        return getPreferences().getInt("uid", 0);
    }

    public static void setUid(Integer uid)
    {
        // commit writes synchronously and blocks until the value is on disk; putInt unboxes uid,
        // so a null argument throws NullPointerException.
        getPreferences().edit().putInt("uid", uid).commit();
    }

    public static String getInheritanceId()
    {
        // Returns null when no inheritance id has been saved; the password getter behaves the
        // same.
        return getPreferences().getString("inheritanceId", null);
    }

    public static void setInheritanceId(String id)
    {
        getPreferences().edit().putString("inheritanceId", id).commit();
    }

    public static String getInheritancePassword()
    {
        return getPreferences().getString("inheritancePassword", null);
    }

    public static void setInheritancePassword(String password)
    {
        getPreferences().edit().putString("inheritancePassword", password).commit();
    }

    //-------------------------------------------------------------------
    // メモリ上の値
    //-------------------------------------------------------------------

    public static Movie getMovieInTask()
    {
        return sMovieInTask;
    }

    public static void setMovieInTask(Movie movie)
    {
        sMovieInTask = movie;
    }

    public static int getMovieCurrentPosition()
    {
        return sMovieCurrentPosition;
    }

    public static void setMovieCurrentPosition(int position)
    {
        sMovieCurrentPosition = position;
    }

    public static Purchase getUnsyncedPurchase()
    {
        return sUnsyncedPurchase;
    }

    public static void setUnsyncedPurchase(Purchase purchase)
    {
        sUnsyncedPurchase = purchase;
    }

    public static Gson getGson()
    {
        return sGson;
    }

    public AccountInheritanceActivity.OnPostInheritCallback getInheritCallback()
    {
        return mInheritCallback;
    }

    public void setInheritCallback(AccountInheritanceActivity.OnPostInheritCallback callback)
    {
        mInheritCallback = callback;
    }

    //-------------------------------------------------------------------
    // 画像
    //-------------------------------------------------------------------

    public void addBitmap(Bitmap bitmap)
    {
        synchronized (mBitmaps)
        {
            // Null bitmaps are skipped, so clearBitmaps can recycle every entry without a check.
            if (bitmap != null) mBitmaps.add(bitmap);
        }
    }

    /**
     * 読み込んだ画像を全て解放する
     */
    public void clearBitmaps()
    {
        synchronized (mBitmaps)
        {
            for (Bitmap bitmap : mBitmaps)
            {
                // recycle frees the pixel memory, and a view still drawing one of these bitmaps
                // would then throw, so call this only once none of them are shown.
                bitmap.recycle();
            }
            mBitmaps.clear();
        }
    }

    //-------------------------------------------------------------------
    // ファイル
    //-------------------------------------------------------------------

    /**
     * 画像キャッシュのフォルダ（末尾は/）
     */
    public String getImageCachePath()
    {
        File dir = new File(getCacheDir(), "image");
        // mkdirs returns false when the folder already exists; the result is ignored and the path
        // is returned either way.
        dir.mkdirs();
        return dir.getPath() + "/";
    }

    /**
     * 外部ストレージのアプリ用フォルダ（末尾は/）
     */
    public String getPackageFilesPath()
    {
        // getExternalFilesDir returns null when external storage is unavailable, and this line
        // then throws NullPointerException.
        return getExternalFilesDir(null).getPath() + "/";
    }

    public boolean isUdidFileExists()
    {
        return new File(getFilesDir(), UDID_FILE_NAME).exists();
    }

    public void saveUdidToFile(String udid)
    {
        try
        {
            // Each call overwrites the file; on failure the error is only logged and no id is
            // stored.
            OutputStream out = new FileOutputStream(new File(getFilesDir(), UDID_FILE_NAME));
            out.write(udid.getBytes("UTF-8"));
            out.close();
        }
        catch (Exception e)
        {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * 保存したUDID（無ければnull）
     */
    public String getSavedUdid()
    {
        File file = new File(getFilesDir(), UDID_FILE_NAME);
        if (!file.exists())
        {
            return null;
        }
        try
        {
            InputStream in = new FileInputStream(file);
            // The buffer is sized from the file length, and the loop repeats because one read may
            // return fewer bytes than were asked for.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length)
            {
                read += in.read(data, read, data.length - read);
            }
            in.close();
            // Decoded as UTF-8, the same encoding saveUdidToFile writes.
            return new String(data, "UTF-8");
        }
        catch (Exception e)
        {
            Logger.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    //-------------------------------------------------------------------
    // 購入
    //-------------------------------------------------------------------

    /**
     * 動画の行を作成・更新する。isPurchaseなら未同期の動画購入ログも書く
     */
    public EntityMovie saveMovieToDb(Movie movie, Double limitDate, boolean isPurchase)
    {
        // The existing row for movie.id is reused if present; otherwise a new row is created with
        // that id.
        ModelMovie modelMovie = new ModelMovie(this);
        EntityMovie entity = modelMovie.findRow(movie.id);
        if (entity == null)
        {
            entity = new EntityMovie();
            entity.setId(movie.id);
        }
        // A null limitDate keeps whatever limit the existing row already has.
        if (limitDate != null)
        {
            entity.setLimitDate(limitDate);
        }
        // A span of 0 means unlimited playback; movie.span is unboxed here, so a movie without a
        // span throws NullPointerException.
        entity.setFlagNonLimit(movie.span == 0 ? EntityMovie.NO_LIMIT : 0);
        // The download state is reset to purchased-but-not-downloaded on every call, even for a
        // row that was already downloaded.
        entity.setFlagDownload(EntityMovie.STATE_PURCHASED_BUT_NOT_DOWNLOAD);
        modelMovie.save(entity);

        if (isPurchase)
        {
            EntityPurchase purchase = new EntityPurchase();
            purchase.setType(EntityPurchase.TYPE_MOVIE);
            // A movie purchase is dated with the current time in milliseconds, while a point
            // purchase uses the store's purchase time.
            purchase.setPurchaseDate(System.currentTimeMillis());
            purchase.setPurchasePoint(movie.payPoint);
            purchase.setPlayDays(movie.span);
            purchase.setMovie(entity);
            purchase.setFlagServerSync(EntityPurchase.SYNC_UNSYNCED);
            new ModelPurchase(this).save(purchase);
        }
        return entity;
    }

    /**
     * ポイント購入を未同期のログとして書く（保存済みの購入なら何もしない）
     */
    public void savePurchaseToDb(Purchase purchase, Point point)
    {
        ModelPurchase modelPurchase = new ModelPurchase(this);
        // Purchase time is the duplicate key: if any row already has this time, the purchase
        // counts as saved, so two calls for one purchase write one row.
        List<EntityPurchase> saved = modelPurchase.findByPurchaseTime(purchase.getPurchaseTime());
        if (saved != null && saved.size() > 0)
        {
            Logger.d(TAG, "purchase already saved: " + purchase.getSku());
            return;
        }

        EntityPurchase entity = new EntityPurchase();
        entity.setType(EntityPurchase.TYPE_POINT);
        entity.setPurchaseDate(purchase.getPurchaseTime());
        // getPoint is a field of Point: the number of points the item gives, as shown in the list.
        entity.setPurchasePoint(point.getPoint);
        entity.setPriceTier(point.priceTier);
        entity.setFlagServerSync(EntityPurchase.SYNC_UNSYNCED);
        modelPurchase.save(entity);
    }

    /**
     * 未同期の購入ログをサーバに送信する
     */
    public void syncPurchases(AsyncSendPurchaseLogTask.AsyncSendPurchaseLogTaskCallback callback)
    {
        try
        {
            AsyncSendPurchaseLogTask task = new AsyncSendPurchaseLogTask(this);
            // The device id is read first; if it cannot be read, the task never starts, the
            // callback is never called, and the error is only logged.
            AsyncSendPurchaseLogTask.PostParam param = task.new PostParam(Identifier.getUDID(this));
            task.setCallback(callback);
            task.execute(param);
        }
        catch (Identifier.IdentifierException e)
        {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    //-------------------------------------------------------------------
    // ダウンロード
    //-------------------------------------------------------------------

    /**
     * 動画のダウンロードをバックグラウンドで開始する
     */
    public void startDownloadAtOnce(Movie movie)
    {
        File file;
        // The config constant chooses the folder, the external app folder or internal
        // files/movie/; both name the file movieData.<id>, for example movieData.12.
        if (NailMovieConfig.IS_MOVIES_IN_STORAGE)
        {
            file = new File(getPackageFilesPath() + "movieData." + movie.id);
        }
        else
        {
            file = new File(getFilesDir().getPath() + "/" + "movie" + "/" + "movieData." + movie.id);
        }
        // THREAD_POOL_EXECUTOR runs downloads in parallel, so they do not wait behind other
        // AsyncTasks, which by default run one at a time.
        new DownloadTask(movie, file).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 動画ファイルをダウンロードし、進捗を通知に表示する
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Boolean>
    {
        private final Movie mMovie;
        private final File mFile;
        private final NotificationManager mManager;
        private final Notification.Builder mBuilder;

        DownloadTask(Movie movie, File file)
        {
            mMovie = movie;
            mFile = file;
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Android 8.0 and later need a channel; creating one that already exists does not add
            // a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                mManager.createNotificationChannel(new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID, "ダウンロード", NotificationManager.IMPORTANCE_LOW));
                mBuilder = new Notification.Builder(NailMovieApplication.this, NOTIFICATION_CHANNEL_ID);
            }
            else
            {
                mBuilder = new Notification.Builder(NailMovieApplication.this);
            }
            // The bar starts as indeterminate and ongoing, so the user cannot dismiss it, until a
            // first percentage is published.
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(movie.title)
                    .setContentText("ダウンロード中")
                    .setOngoing(true)
                    .setProgress(100, 0, true);
        }

        @Override
        protected void onPreExecute()
        {
            // onPreExecute runs on the main thread before doInBackground, so the notification
            // appears before any bytes arrive.
            mManager.notify(NOTIFICATION_ID, mBuilder.build());
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                URLConnection con = new URL(mMovie.movieUrl).openConnection();
                // This is -1 when the server sends no length; progress is then never published,
                // and the bar stays indeterminate until the end.
                int length = con.getContentLength();
                // Creates the parent folder, which matters for the internal files/movie/ case; the
                // result of mkdirs is not checked.
                mFile.getParentFile().mkdirs();
                InputStream in = con.getInputStream();
                OutputStream out = new FileOutputStream(mFile);
                try
                {
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    int percent = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, read);
                        total += read;
                        // 進捗が1%進むごとに通知を更新
                        if (length > 0 && total * 100 / length > percent)
                        {
                            // total is a long so total * 100 cannot overflow. Example: length
                            // 200000 and one 8192-byte chunk give 819200/200000 = 4, so percent
                            // jumps to 4 and one update is sent. There is at most one update per
                            // chunk, and only when the whole percent rises.
                            percent = (int) (total * 100 / length);
                            publishProgress(percent);
                        }
                    }
                }
                finally
                {
                    // finally closes both streams even when writing fails, so the catch below can
                    // delete a closed file.
                    out.close();
                    in.close();
                }
                return true;
            }
            catch (Exception e)
            {
                Logger.e(TAG, "download failed: " + mMovie.movieUrl, e);
                // 途中までのファイルは残さない
                mFile.delete();
                // Any exception, from connecting, reading or writing, ends here with false.
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // Runs on the main thread with the value passed to publishProgress; passing false for
            // indeterminate shows the real bar.
            mBuilder.setProgress(100, values[0], false);
            mManager.notify(NOTIFICATION_ID, mBuilder.build());
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            ModelMovie modelMovie = new ModelMovie(NailMovieApplication.this);
            // The row is looked up again at the end, so a row that is gone by then is skipped and
            // only the notification changes.
            EntityMovie entity = modelMovie.findRow(mMovie.id);
            if (entity != null)
            {
                entity.setFlagDownload(success
                        ? EntityMovie.STATE_PURCHASED_AND_DOWNLOADED
                        : EntityMovie.STATE_PURCHASED_BUT_DOWNLOAD_FAILED);
                modelMovie.save(entity);
            }

            mBuilder.setSmallIcon(success ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
                    .setContentText(success ? "ダウンロードが完了しました。" : "ダウンロードに失敗しました。")
                    .setOngoing(false)
                    .setProgress(0, 0, false);
            // With ongoing off and progress 0/0, the bar disappears and the user can dismiss the
            // finished notice.
            mManager.notify(NOTIFICATION_ID, mBuilder.build());

            // Cleared after success and failure alike, so getMovieInTask returns null once any
            // download ends.
            setMovieInTask(null);
        }
    }
}
