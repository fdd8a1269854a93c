/*
 * Shows the detail screen for one paid movie and runs its purchase, download, redownload and
 * playback. The screen shows a thumbnail, the validity span, the price in points, the play time
 * and an embedded web page. The movie arrives as a serialized intent extra; when that extra is
 * absent, AsyncLoadXMLTask fetches it from an XML document, and initializeView then fills the
 * views. While the activity is resumed, a background thread posts switchUiByMovieState to the main
 * thread every 300 ms, so the single button's label and listener follow the database row and the
 * application-wide movie in task. A download tap chains two server checks: AsyncCheckUserMovieTask
 * picks a free redownload or a paid purchase, and AsyncCheckUserPointTask checks the balance
 * before the confirm dialog, the purchase-log sync and startDownload.
 */
package k.k.zerob.nailzerob;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.renrivel.common.ExceptionWithNotify;
import jp.co.renrivel.common.Identifier;
import jp.co.renrivel.common.Logger;

import k.k.zerob.nailzerob.db.EntityMovie;
import k.k.zerob.nailzerob.db.ModelMovie;

import org.xmlpull.v1.XmlPullParser;

public class MovieDownloadActivity extends NailMovieBaseActivity
{
	//-------------------------------------------------------------------
	// constants
	//-------------------------------------------------------------------

	/*
	 * エラーメッセージ
	 */
	public static final String MESSAGE_DOWNLOAD_FAILED = "ダウンロードに失敗しました。" +
			"サーバーが混み合っている可能性があります。しばらくしてからもう一度お試しください。\n\n" +
			"何度もこのメッセージが表示される場合、お手数ですがアプリ作成者へご連絡ください。";

	/**
	 * Shown when the purchase-log sync after a confirmed purchase returns null or an empty list;
	 * MESSAGE_DOWNLOAD_FAILED covers the other unexpected failures.
	 */
	public static final String MESSAGE_CONNECTION_FAILED = "サーバへの接続に失敗しました。" +
			"混み合っている可能性があります。しばらくしてからもう一度お試しください。\n\n" +
			"何度もこのメッセージが表示される場合、お手数ですがアプリ作成者へご連絡ください。";

	/**
	 * タグ
	 */
	public static final String TAG = "MovieDownloadActivity";

	//-------------------------------------------------------------------
	// fields
	//-------------------------------------------------------------------

	/**
	 * Application
	 */
	private NailMovieApplication mApp = null;

	/**
	 * 前画面からの返り値URL（起動時指定）
	 */
	public String mArgReturnUrl = null;

	/**
	 * 動画タイトル（起動時指定）
	 */
	public String mArgTitle = null;

	/**
	 * 動画のXMLファイル名(XMLファイルをロードする場合のみ)
	 */
	public String mArgResourceXml = null;

	/**
	 * リファラ
	 */
	public String mArgReferer = null;

	/**
	 * WebView
	 */
	private WebView mWebView;

	/**
	 * 表示Url
	 */
	private String mLoadUrl = "http://app-host.example/nailmovie/newrelease.html";

	/**
	 * サムネイル画像
	 */
	private ImageView mImageThumbnail;

	/**
	 * 動画Movieオブジェクト
	 */
	private Movie mMovie = null;

	/**
	 * 動画エンティティ
	 */
	private EntityMovie mEntityMovie = null;

	/**
	 * 有効期限の表示
	 */
	private TextView mTxtSpan;

	/**
	 * ポイント数の表示
	 */
	private TextView mTxtPoint;

	/**
	 * 再生時間の表示
	 */
	private TextView mTxtPlayTime;

	/**
	 * ダウンロード／再生ボタン
	 */
	private Button mBtnDownload;

	/**
	 * 動画を保存するファイル名
	 */
	public static String MOVIE_FILE_NAME = null;

	/**
	 * プログレスダイアログ
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * ダイアログを閉じるためのメッセージハンドラ
	 */
	@SuppressLint("HandlerLeak")
	private Handler mProgressHandler = new Handler()
	{
		// A Handler built with no Looper argument binds to the thread that creates it, here the
		// activity's main thread, so stopWaitScreen can close the dialog from any thread. It
		// dismisses whichever dialog mProgressDialog refers to when the message arrives.
		@Override
		public void handleMessage(Message msg)
		{
			mProgressDialog.dismiss();
		}
	};

	/**
	 * 動画状態監視Thread
	 */
	private Handler mHandler = new Handler();
	/**
	 * volatile so that the checker thread sees the false written by onPause on the main thread and
	 * leaves its loop.
	 */
	private volatile boolean mCheckerFlag = true;
	/**
	 * A new thread is created on every onResume; after onPause has joined it, the reference points
	 * at a finished thread.
	 */
	private Thread mCompleteChecker = null;
	/**
	 * Polls the movie state without blocking the main thread; the only way out of the loop is
	 * mCheckerFlag turning false.
	 */
	private Runnable mCheckerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The flag is read once per pass, after each sleep, so the loop ends within roughly
			// one 300 ms interval after it is cleared.
			while (mCheckerFlag)
			{

				// Views may only be touched on the main thread, so each poll posts the UI update
				// instead of calling switchUiByMovieState directly.
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// ボタンの表示を監視
						switchUiByMovieState();
					}
				});

				// Sleepの挿入
				try
				{
					// Polling interval: the button can lag the real download state by up to about
					// 300 ms.
					Thread.sleep(300);
				}
				catch (Exception e)
				{
					// An interrupt only prints the trace and the loop continues; only mCheckerFlag
					// stops it.
					e.printStackTrace();
				}
			}
		}
	};

	//-------------------------------------------------------------------
	// Async callbacks
	//-------------------------------------------------------------------

	/**
	 * ポイント取得の非同期処理
	 */
	protected AsyncCheckUserPointTask.AsyncCheckUserPointTaskCallback mUserPointCallback = new AsyncCheckUserPointTask.AsyncCheckUserPointTaskCallback()
	{

		// Second server check on the paid path. A null result or a point value of -1 (device not
		// registered) aborts with an error. For example, with payPoint 300 and a returned balance
		// of 250, 300 > 250 throws the not-enough-points message. A balance of 300 or more goes on
		// to the price confirmation.
		@Override
		public void postExecute(AsyncCheckUserPointTask.Result result) {

			// The empty string means no error; each catch below sets it, and the check at the end
			// shows the dialog.
			String errorDialogMessage = "";
			try
			{
				// サーバーから返却されたポイントを検査
				if (result == null)
				{
					// サーバーから返却されない
					throw new Exception("Server returned invalid results.");
				}
				else if (result.point.intValue() == -1)
				{
					// 端末がDBに未登録
					throw new ExceptionWithNotify(
							"Server returned -1. This device may not be registered yet in database.",
							"ポイントが購入されていません。\nまずポイントをご購入ください。");
				}

				// サーバーからUidが返却された場合
				if (result.serverUid != null && result.serverUid > 0)
				{
					// サーバーより取得したUidを保存する
					NailMovieApplication.setUid(result.serverUid);
				}

				// ポイントが不足しているか調査
				if (mMovie.payPoint > result.point)
				{
					// ポイント不足
					throw new ExceptionWithNotify(
							"user do not have enough point to download.",
							"ポイントが不足しています。");
				}

				// ポップアップで課金を確認
				stopWaitScreen();
				// The dialog is not cancelable, so the user must pick yes or no. Yes records the
				// purchase locally first, then syncs purchase logs with the server, and starts the
				// download only if that sync reports at least one result.
				new AlertDialog.Builder(MovieDownloadActivity.this)
						.setTitle("購入")
						.setMessage("この動画には" + mMovie.payPoint.toString() + "ポイント必要です。ダウンロードしますか？")
						.setCancelable(false)
						.setPositiveButton("はい", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which)
							{
								// ダウンロードを決定した場合

								//動画の課金進捗をDBに登録
								mApp = NailMovieApplication.getInstance();
								// Passes a null limit date and true, unlike the free-redownload
								// path in mUserMovieCallback, which passes the server's limit date
								// and false. The returned entity is kept because
								// switchUiByMovieState and checkMovieState read mEntityMovie.
								mEntityMovie =  mApp.saveMovieToDb(mMovie, null, true);

								// サーバーと購入状態を同期する
								mApp.syncPurchases(new AsyncSendPurchaseLogTask.AsyncSendPurchaseLogTaskCallback() {

									@Override
									public void postExecute(ArrayList<AsyncSendPurchaseLogTask.Result> results) {
										// A null result list is treated as a timeout and an empty
										// list as nothing synced. Either one stops the download
										// even though the purchase row was already saved above.
										try
										{
											// 同期タスクの結果の検証
											if (results == null)
											{
												// 結果が返却されない場合
												throw new ExceptionWithNotify(
														"http timeout",
														MovieDownloadActivity.MESSAGE_CONNECTION_FAILED);
											}
											else if (results.size() < 1)
											{
												// 同期の必要なログが無い場合
												throw new ExceptionWithNotify(
														"no log which should be synced found",
														MovieDownloadActivity.MESSAGE_CONNECTION_FAILED);
											}

											// 問題がなければダウンロードを開始する
											startDownload();

											// ダウンロード開始を知らせるトーストメッセージを表示させる
											Toast.makeText(getApplicationContext(), "ご購入ありがとうございます。ダウンロードを開始します。進捗状況は画面上部の通知エリアに表示されます。", Toast.LENGTH_LONG).show();

										}
										catch (ExceptionWithNotify ex)
										{
											// Errors here come after the progress dialog has
											// closed, so they go to notifyMessage rather than
											// showErrorDialog.
											Logger.e(TAG, ex.getMessage(), ex);
											notifyMessage(ex.getMessageNotified());
										}
										catch (Exception ex)
										{
											Logger.e(TAG, ex.getMessage(), ex);
											notifyMessage(MESSAGE_DOWNLOAD_FAILED);
										}
									}
								});
							}
						})
						.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which)
							{
								stopWaitScreen();
							}
						})
						.show();
			}
			catch (ExceptionWithNotify ex)
			{
				// Logged at info level because these are expected user conditions, such as an
				// unregistered device or too few points, rather than faults.
				Logger.i(TAG, ex.getMessage(), ex);
				errorDialogMessage = ex.getMessageNotified();
			}
			catch(Exception ex)
			{
				Logger.e(TAG, ex.getMessage(), ex);
				errorDialogMessage = MESSAGE_DOWNLOAD_FAILED;
			}

			// エラーが発生していたらダイアログでエラーを表示
			if (errorDialogMessage.length() > 0)
			{
				// Closes the wait screen before the error dialog so the two dialogs are not shown
				// together.
				stopWaitScreen();
				showErrorDialog(errorDialogMessage);
			}
		}
    };

   /**
    * ユーザープレミアム取得の非同期処理
    */
   protected AsyncCheckUserMovieTask.AsyncCheckUserMovieTaskCallback mUserMovieCallback = new AsyncCheckUserMovieTask.AsyncCheckUserMovieTaskCallback()
   {
		// First server check after a download tap. When stt is 1, the server says the user already
		// owns the movie, so the local row is updated and a free redownload is offered. Any other
		// value falls through to the paid path, which checks points through
		// AsyncCheckUserPointTask.
		@Override
		public void postExecute(AsyncCheckUserMovieTask.Result result) {

			String errorDialogMessage = "";
			try
			{
				// サーバーから返却された購入不要フラグを検査
				if (result == null)
				{
					// サーバーから返却されない
					throw new Exception("Server returned invalid results.");
				}
				else if (result.stt.intValue() == 1)
				{
					// 再ダウンロードの場合
					if (checkMovieState() == EntityMovie.STATE_LIMIT_DATE_OVER)
					{
						// 期限切れの場合はDBの結果だけを再設定する
						ModelMovie modelMovie = new ModelMovie(MovieDownloadActivity.this.getApplicationContext());
						// An expired movie already has a row, so only its limit date is refreshed
						// from the server; mEntityMovie is left as checkMovieState last read it.
						EntityMovie entityMovie = modelMovie.findRow(mMovie.id);
						entityMovie.setLimitDate(result.getLimitDateByUnixTime());
						modelMovie.save(entityMovie);
					}
					else
					{
						//動画の課金進捗をDBに登録
						mApp = NailMovieApplication.getInstance();
						// Unexpired case: saves the movie with the server's limit date and false,
						// creating or replacing the row that checkMovieState reads.
						mEntityMovie = mApp.saveMovieToDb(mMovie, result.getLimitDateByUnixTime(), false);
					}

					// ポップアップで再ダウンロードを確認
					stopWaitScreen();
					// Closes the wait screen and then asks for confirmation; startRedownload makes
					// no further server calls.
					startRedownload("ダウンロードしますか？\n（無料での再ダウンロード）");
				}
				else
				{
					// 購入時と同じ処理を行う

					// ポイントでの購入
					AsyncCheckUserPointTask task = new AsyncCheckUserPointTask();

					// Uid
					Integer serverUid = NailMovieApplication.getUid();

					// デバイス情報
					String deviceInfo = Identifier.getUDID(getApplicationContext());

					// アクセス開始
					AsyncCheckUserPointTask.PostParam postParam = task.new PostParam(
							serverUid,
							deviceInfo);
					// The wait screen stays open across this second request and is closed by
					// mUserPointCallback on every outcome.
					task.setCallback(mUserPointCallback);
					task.execute(postParam);
				}
			}
			catch (Identifier.IdentifierException ex)
			{
				// Identifier.getUDID throws this when it cannot identify the device; the user sees
				// a device-identification message.
				Logger.e(TAG, ex.getMessage(), ex);
				errorDialogMessage = "お使いのAndroid端末を識別することができません。";
			}
			catch (ExceptionWithNotify ex)
			{
				Logger.i(TAG, ex.getMessage(), ex);
				errorDialogMessage = ex.getMessageNotified();
			}
			catch (Exception ex)
			{
				Logger.e(TAG, ex.getMessage(), ex);
				errorDialogMessage = MESSAGE_DOWNLOAD_FAILED;
			}

			// エラーが発生していたらダイアログでエラーを表示
			if (errorDialogMessage.length() > 0)
			{
				stopWaitScreen();
				showErrorDialog(errorDialogMessage);
			}
		}
   };

   /**
    * ダウンロードボタンのクリックリスナ
    */
   protected View.OnClickListener mClickListenerNormalDownload = new View.OnClickListener()
   {
		// Entry point of the purchase flow, attached while the movie is not downloaded or has
		// expired.
		@Override
		public void onClick(View v) {

			// 現在ダウンロードを行っているかチェック
			Movie taskingMovie = NailMovieApplication.getMovieInTask();
			// Only one download may run at a time across the app; any movie in task blocks a new
			// one, including this same movie.
			if (taskingMovie != null)
			{
				showErrorDialog("現在別の動画をダウンロード中です。ダウンロードが終わるまでお待ちください。");
				return;
			}

			// Uidをチェック
			Integer serverUid = NailMovieApplication.getUid();
			// A uid of 0 is treated as "no points bought yet", so no server request is made.
			if (serverUid == 0)
			{
				// 購入されていない場合
				showErrorDialog("ポイントが購入されていません。\nまず、ポイントをご購入ください。");
			}
			else
			{
				// 購入状態をサーバーに確認
				startWaitScreen("ダウンロード準備中");

				String errorDialogMessage = "";
				try
				{
					// 購入結果をサーバーに問い合わせ
					AsyncCheckUserMovieTask task = new AsyncCheckUserMovieTask();
					// Read before the task starts, so an identification failure is caught here and
					// the task never runs.
					String deviceInfo = Identifier.getUDID(getApplicationContext());
					AsyncCheckUserMovieTask.PostParam postParam = task.new PostParam(
							serverUid,
							mMovie.id,
							deviceInfo);
					task.setCallback(mUserMovieCallback);
					// The reply arrives in mUserMovieCallback on the main thread, which also
					// closes the wait screen opened above.
					task.execute(postParam);
				}
				catch (Identifier.IdentifierException ex)
				{
					Logger.e(TAG, ex.getMessage(), ex);
					errorDialogMessage = "お使いのAndroid端末を識別することができません。";
				}
				catch (Exception ex)
				{
					Logger.e(TAG, ex.getMessage(), ex);
					// Any other failure while building or starting the request ends with a generic
					// error message.
					errorDialogMessage = "エラーが発生しました。";
				}

				// エラーが発生していたらダイアログでエラーを表示
				if (errorDialogMessage.length() > 0)
				{
					stopWaitScreen();
					showErrorDialog(errorDialogMessage);
				}
			}
		}
   };

   /**
    * リダウンロードボタンのクリックリスナ
    */
	protected View.OnClickListener mClickListenerRedownload = new View.OnClickListener()
	{
		// Attached when the movie is owned but its file is missing, or when the download is
		// pending or has failed. It skips all server and point checks.
		@Override
		public void onClick(View v) {

			// 現在ダウンロードを行っているかチェック
			Movie taskingMovie = NailMovieApplication.getMovieInTask();
			if (taskingMovie != null)
			{
				showErrorDialog("現在別の動画をダウンロード中です。ダウンロードが終わるまでお待ちください。");
				return;
			}

			// 再ダウンロードのポップアップ
			startRedownload("ダウンロードを開始してよろしいですか？");
		}
	};

  /**
   * 再生ボタンのクリックリスナ
   */
	protected View.OnClickListener mClickListenerPlayMovie = new View.OnClickListener()
	{
		// Attached only when the row says downloaded and the file existed at the last poll.
		@Override
		public void onClick(View v)
		{
		    // 待ち受け画面の表示開始
			startWaitScreen("動画の読み込み中");

			try
			{
				String filePath = "";
				Intent playMovieIntent = null;

				// 動画の格納場所をチェック
				if (NailMovieConfig.IS_MOVIES_IN_STORAGE)
				{
					// ストレージの格納場所からファイルを読み出す
					mApp = NailMovieApplication.getInstance();
					// The file path is built the same way here, in switchUiByMovieState and in
					// deleteMovieFileIfLimitOver; all three must agree or the button and the
					// player will look at different files.
					filePath = mApp.getPackageFilesPath() + MOVIE_FILE_NAME;
					playMovieIntent = new Intent(MovieDownloadActivity.this, MoviePlayerActivity.class);
					playMovieIntent.putExtra("file_path", filePath);
					playMovieIntent.putExtra("file_title", mMovie.title);
				}
				else
				{
					// 内部ストレージの格納場所からファイルを読み出す
					filePath = getFilesDir().getPath() + "/" + "movie" + "/" + MOVIE_FILE_NAME;
					playMovieIntent = new Intent(MovieDownloadActivity.this, MoviePlayerActivity.class);
					playMovieIntent.putExtra("file_path", filePath);
					playMovieIntent.putExtra("file_title", mMovie.title);
				}

				// 待ち受け画面の終了
				stopWaitScreen();

				// 再生を実行
				File playMovieFile = new File(filePath);
				// Existence is checked again at tap time; a missing file shows the playback-failed
				// message instead of opening the player.
				if (playMovieFile.exists())
				{
					startActivity(playMovieIntent);
				}
				else
				{
					notifyMessage("動画の再生に失敗しました。");
				}
			}
			catch (ActivityNotFoundException ex)
			{
				// Thrown by startActivity when no activity can handle the intent.
				stopWaitScreen();
				notifyMessage("動画を再生するアプリが見つかりませんでした。アプリをインストールしてからもう一度再生してください。");
			}
			catch (Exception ex)
			{
				stopWaitScreen();
				notifyMessage("動画の再生に失敗しました。");
			}
		}
	};

	//-------------------------------------------------------------------
	// Override Methods
	//-------------------------------------------------------------------
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// スーパークラスのメソッドを実行
		super.onCreate(savedInstanceState);

		// レイアウトXMLを設定
		setContentView(R.layout.movie_download);

		// 動画の再生位置をリセット
		NailMovieApplication.setMovieCurrentPosition(0);

		// バンドルから情報を取得
		try
		{
			// 画面遷移時に渡される動画Movieを取得
			mMovie = (Movie)getIntent().getSerializableExtra("argMovie");

			// リファラを取得
			mArgReferer = getIntent().getStringExtra("referer");

			// Two launch modes: a Movie extra fills the screen at once; otherwise the movie is
			// loaded from XML, and the return URL, title and XML name extras are read for that
			// mode.
			if (mMovie != null)
			{
				// 画面の初期化を実行
				initializeView();
			}
			else
			{
				// 動画の詳細をXMLファイルから読み込んで表示する

				// 前画面からの返り値URL（起動時指定）
				mArgReturnUrl = getIntent().getStringExtra("argReturnUrl");

				// 動画タイトル（起動時指定）
				mArgTitle = getIntent().getStringExtra("argTitle");

				// 動画XML（起動時指定）
				mArgResourceXml = getIntent().getStringExtra("argResourceXml");

				// プログレスダイアログの設定
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setTitle("ページ読み込み中");
				mProgressDialog.setMessage("しばらくお待ちください...");
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Consumes Search and Back while the dialog is shown; together with
				// setCanceledOnTouchOutside(false), the user cannot close it until loading ends.
				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						 boolean keyDownHandled = false;

						 // 検索、backキーボタンが押されたときは何もしない
						 if ((KeyEvent.KEYCODE_SEARCH == keyCode) || (KeyEvent.KEYCODE_BACK == keyCode))
						 {
							 keyDownHandled =  true;
						 }

						 return keyDownHandled;
					}
				});
				mProgressDialog.show();

				// XMLファイルを読み込んで画面を表示
				Uri.Builder builder = new Uri.Builder();
				AsyncLoadXMLTask asyncTask = new AsyncLoadXMLTask();
				// The empty builder is not read; doInBackground builds its URL from
				// mArgResourceXml.
				asyncTask.execute(builder);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Any failure while reading extras or building the view, including initializeView
			// throwing on a missing movie, ends the activity.
			notifyMessageAndFinish(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The flag is set to true before the thread starts, so the new thread enters its loop even
		// after an earlier onPause.
		mCheckerFlag = true;

		mCompleteChecker = new Thread(mCheckerRunnable);

		// Starts polling on each resume, so the button reflects downloads that finished while the
		// screen was hidden.
		mCompleteChecker.start();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mCompleteChecker != null)
		{
			synchronized (mCompleteChecker)
			{
				// Clearing the flag lets the checker leave its loop after its current sleep.
				mCheckerFlag = false;
			}

			try
			{
				// Blocks the main thread until the checker exits, for up to about one 300 ms
				// sleep. Runnables it already posted may still run afterwards.
				mCompleteChecker.join();
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * backキーが押された場合は前の画面へ戻る
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean keyDownHandled = false;

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Back goes through back() so that XML-mode launches return to MainActivity with their
			// return URL.
			back();
			keyDownHandled = true;
			break;
		default:
			// Other keys return false without calling super, so the activity does not handle them
			// here.
			keyDownHandled = false;
			break;
		}

		return keyDownHandled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean menuHandled = true;
		Intent intent = null;

		switch (item.getItemId())
		{
		// The action-bar up arrow behaves exactly like the Back key.
		case android.R.id.home:
			back();
			break;
		case R.id.action_point_list:
			intent = new Intent(this, PointListActivity.class);
			startActivity(intent);
			break;
		case R.id.action_purchase_list:
			intent = new Intent(this, PurchaseListActivity.class);
			startActivity(intent);
			break;
		default:
			// Unknown items go to the base class, which decides whether they were handled.
			menuHandled = super.onOptionsItemSelected(item);
			break;
		}

		return menuHandled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// リファラが指定されている場合はメニューを表示しない
		if (mArgReferer == null)
		{
	        // The point-list and purchase-list menu appears only when no referer extra was given.
	        getMenuInflater().inflate(R.menu.action_bar, menu);
	        return super.onCreateOptionsMenu(menu);
		}
		else
		{
			return super.onCreateOptionsMenu(menu);
		}
	}

	@Override
	public void onDestroy()
	{
		// WebViewの解放
		if (mWebView != null)
		{
			// ベースレイアウトの取得
			LinearLayout baseLayout = (LinearLayout)this.findViewById(R.id.linear_layout_base);

			// Teardown order: stop loading, detach both clients so no callbacks reach this
			// activity, remove the WebView from its parent, then destroy it.
			mWebView.stopLoading();
			mWebView.setWebChromeClient(null);
			mWebView.setWebViewClient(null);
			baseLayout.removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();

			mWebView = null;
		}

		// 画像キャッシュのクリア（戻り先URLが指定されている場合のみ）
		if (mArgReturnUrl != null && mArgReturnUrl.length() > 0)
		{
			mApp = NailMovieApplication.getInstance();
			// The bitmap cache is cleared only in XML mode, which is the mode where a return URL
			// is passed.
			mApp.clearBitmaps();
		}

		// イベントリスナの解除
		if (mBtnDownload != null)
		{
			mBtnDownload.setOnClickListener(null);

			// Dropping the listeners and the button below turns any late-running
			// switchUiByMovieState into a no-op, because it checks mBtnDownload for null first.
			mClickListenerNormalDownload = null;
			mClickListenerRedownload = null;
			mClickListenerPlayMovie = null;

			mBtnDownload = null;
		}

		// ステータス監視ステータスの解放
		mCompleteChecker = null;
		// Safe to drop here because onPause has already stopped and joined the thread that runs
		// it.
		mCheckerRunnable = null;

		// フィールドの解放
		mMovie = null;
		mImageThumbnail = null;
		mTxtSpan = null;
		mTxtPoint = null;
		mTxtPlayTime = null;
		mApp = null;

		super.onDestroy();

        // Runs after super.onDestroy, on the base layout that still holds the remaining views.
        cleanupView(findViewById(R.id.linear_layout_base));
	}

	//-------------------------------------------------------------------
	// Protected Methods
	//-------------------------------------------------------------------

	@Override
	protected void back()
	{
		// 戻り先URLが指定されている場合は、画面をメインへ戻す
		if (mArgReturnUrl != null && mArgReturnUrl.length() > 0)
		{
			// With a return URL, MainActivity is started and given it as argLoadUrl; in both cases
			// this activity finishes.
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("argLoadUrl", mArgReturnUrl);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * 画面の初期化処理
	 * @throws Exception
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void initializeView() throws Exception
	{
		// 動画の情報をチェック
		if (mMovie == null)
		{
			// onCreate and AsyncLoadXMLTask.onPostExecute catch this and finish the activity.
			throw new Exception("could not get movie data.");
		}

		// 動画を保存するファイル名をセット
		MOVIE_FILE_NAME = "movieData." + mMovie.id.toString();

		// モデルオブジェクトを取得
		ModelMovie modelMovie = new ModelMovie(getApplicationContext());

		// 動画情報を取得
		mEntityMovie = modelMovie.findRow(mMovie.id);

		// 動画タイトル（タイトルバー）を設定
		setTitle(mMovie.title);

		// ActionBarにバックボタンを追加
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// 動画のサムネイルを読み込み
		mImageThumbnail = (ImageView)this.findViewById(R.id.thumbnail);

		// 画像読み込み
		String ref = mMovie.imageUrl;
		// Tags the thumbnail view with the URL before the image task starts; the image task is
		// given the view.
		mImageThumbnail.setTag(ref);

		// 画像読み込みウィンドウを表示させる
		ProgressBar progress = (ProgressBar) findViewById(R.id.wait_bar_main);
		// The spinner is passed to the image task together with the view.
		progress.setVisibility(View.VISIBLE);

		// 画像読み込みを開始
		AsyncGetImageByUrlWithFileCacheTask task = new AsyncGetImageByUrlWithFileCacheTask(
				getApplicationContext(), mImageThumbnail, progress);
		task.execute(ref);

		// 有効期限
		mTxtSpan = (TextView)this.findViewById(R.id.txt_span);
		// A span of 0 means no expiry; for example, 30 displays as "30日間". Once the movie is
		// downloaded and has a limit, switchUiByMovieState replaces this text with the actual end
		// date.
		if (mMovie.span == 0)
		{
			mTxtSpan.setText("無期限");
		}
		else
		{
			mTxtSpan.setText(mMovie.span.toString() + "日間");
		}

		// ポイント数
		mTxtPoint = (TextView)this.findViewById(R.id.txt_point);
		mTxtPoint.setText(mMovie.payPoint.toString() + " pt");

		// 再生時間
		mTxtPlayTime = (TextView)this.findViewById(R.id.txt_play_time);
		// Whole minutes from getPlayMinute are preferred; when that is null, the raw playTime
		// string is shown as is.
		if (mMovie.getPlayMinute() != null)
		{
			String playTimeFormatted = String.format("%d", mMovie.getPlayMinute());

			mTxtPlayTime.setText(playTimeFormatted + "分");
		}
		else
		{
			mTxtPlayTime.setText(mMovie.playTime);
		}

		// ダウンロードボタン
		mBtnDownload = (Button)this.findViewById(R.id.btn_download);

		// 動画の有効期限を過ぎている場合は、動画ファイルを削除
		deleteMovieFileIfLimitOver();

		/*
		 * WebView
		 */
		if (mMovie.contentsUrl != null)
		{
			// A movie-specific contents URL replaces the default page; otherwise the default
			// mLoadUrl field value is loaded.
			mLoadUrl = mMovie.contentsUrl;
		}

		// WebViewを参照
		mWebView = (WebView)this.findViewById(R.id.web_view);

		// WebViewClientを設定
		mWebView.setWebViewClient(new WebViewClient());

		// スクロールバーを表示
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(true);

		// JavaScriptとプラグインを有効化
		mWebView.getSettings().setJavaScriptEnabled(true);
		// JavaScript and plugins are enabled for the embedded detail page.
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

	    // ページを読み込み
	    mWebView.loadUrl(mLoadUrl);

	    // リンクのタップでは画面遷移させず、mailtoリンクのみメールアプリを起動する
	    mWebView.setWebViewClient(new WebViewClient() {
	        // Always returns true, so link taps never navigate inside the WebView. Only mailto
	        // links do anything: they open a mail app and close this screen.
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url)
	        {
	            Intent i = null;
	            try
	            {
	                // Compares the first seven characters with "mailto:". A URL shorter than seven
	                // characters makes substring throw; that is caught and logged, and the tap is
	                // still swallowed.
	                String scheme = url.substring(0,7);
	                if (scheme.equals("mailto:"))
	                {
	                    // メール用 Intentオブジェクト生成
	                    i = new Intent(Intent.ACTION_SENDTO,Uri.parse(url));
	                }

	                if (i != null)
	                {
	                    // 外部アプリ起動
	                    startActivity(i);
	                    // The activity finishes right after handing off to the mail app.
	                    MovieDownloadActivity.this.finish();
	                }
	            } catch (Exception e)
	            {
	                Logger.e(TAG, e.toString());
	            }

	            return true;
	        }
	    });

	    mWebView.setWebChromeClient(new WebChromeClient() {
	        @Override
	        public void onProgressChanged(WebView view, int newProgress)
	        {
	            //プログレスバーの表示
	            final View pBarWrapper = MovieDownloadActivity.this.findViewById(R.id.progress_bar_wrapper);
	            ProgressBar pBar = (ProgressBar)MovieDownloadActivity.this.findViewById(R.id.progress_bar);

	            pBar.setProgress(newProgress);
	            // The bar's wrapper is hidden only at 100 percent and shown again for any lower
	            // value, such as when a new load starts.
	            if (newProgress == 100)
	            {
	                pBarWrapper.setVisibility(View.GONE);
	            }
	            else
	            {
	                pBarWrapper.setVisibility(View.VISIBLE);
	            }
	        }
	    });
	}

	/**
	* エラーメッセージダイアログを表示する。
	* @param errorDialogMessage
	*/
	protected void showErrorDialog(String errorDialogMessage)
	{
		// An empty message shows nothing; most callers also check the length before calling.
		if (errorDialogMessage.length() == 0)
		{
			return;
		}

		AlertDialog.Builder errorDialog = new AlertDialog.Builder(MovieDownloadActivity.this);
		errorDialog.setTitle("お知らせ");
		errorDialog.setMessage(errorDialogMessage);
		errorDialog.setCancelable(false);
		errorDialog.setPositiveButton(
                "OK",
		   	new DialogInterface.OnClickListener() {
		   		// The empty handler just closes the dialog; the dialog is not cancelable, so OK is
		   		// the only way out.
		   		public void onClick(DialogInterface dialog,int which)
		   		{
		   		}
		   	}
		);

		// ダイアログを表示
		errorDialog.show();
	}

	/**
	 * ダウンロードを開始する
	 */
	protected void startDownload()
	{
		// Marks this movie as in task before starting, so polling shows "downloading" and both
		// download listeners refuse a second start.
		try
		{
			// ダウンロード中の動画を設定
			NailMovieApplication.setMovieInTask(mMovie);

			// ダウンロードを開始する
			mApp = NailMovieApplication.getInstance();
			// If this throws, the in-task mark set above stays in place.
			mApp.startDownloadAtOnce(mMovie);
		}
		catch (Exception ex)
		{
			Logger.e(TAG, ex.getMessage(), ex);
			// Same text as MESSAGE_DOWNLOAD_FAILED.
			notifyMessage("ダウンロードに失敗しました。" +
					"サーバーが混み合っている可能性があります。しばらくしてからもう一度お試しください。\n\n" +
					"何度もこのメッセージが表示される場合、お手数ですがアプリ作成者へご連絡ください。");
		}
	}

	/**
	 * 再ダウンロードを開始する
	 */
	protected void startRedownload(String messageNotify)
	{
		// Confirms and then starts a download without any server or point check; reached from
		// mUserMovieCallback and from the redownload button.
		try
		{
			// 再ダウンロードの開始の確認ポップアップ
			new AlertDialog.Builder(MovieDownloadActivity.this)
			.setTitle("再ダウンロード")
			.setMessage(messageNotify)
			.setCancelable(false)
			.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which)
				{
					// ダウンロードを開始する
					startDownload();

					Toast.makeText(getApplicationContext(), "ダウンロードを開始します。進捗状況は画面上部の通知エリアに表示されます。", Toast.LENGTH_LONG).show();
				}
			})
			.setNegativeButton("いいえ", new DialogInterface.OnClickListener()
			{
				// Declining does nothing; the button keeps its redownload listener.
				public void onClick(DialogInterface dialog,int which)
				{
				}
			})
			.show();
		}
		catch (Exception ex)
		{
			showErrorDialog("ダウンロードに失敗しました。" +
					"サーバーが混み合っている可能性があります。しばらくしてからもう一度お試しください。\n\n" +
					"何度もこのメッセージが表示される場合、お手数ですがアプリ作成者へご連絡ください。");
			Logger.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * 待ち受け画面を開始する
	 */
	protected void startWaitScreen(String message)
	{
		// Creates a new dialog on every call and overwrites the field, so stopWaitScreen dismisses
		// only the most recent one.
		mProgressDialog = new ProgressDialog(this);

		mProgressDialog.setTitle(message);
		mProgressDialog.setMessage("しばらくお待ちください...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
	    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Same key rule as the XML-loading dialog in onCreate: Search and Back are consumed.
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				 boolean keyDownHandled = false;

				 // 検索、backキーボタンが押されたときは何もしない
				 if ((KeyEvent.KEYCODE_SEARCH == keyCode) || (KeyEvent.KEYCODE_BACK == keyCode))
				 {
					 keyDownHandled =  true;
				 }

				 return keyDownHandled;
			}
		});
		mProgressDialog.show();
	}

	/**
	 * 待ち受け画面を終了する
	 */
	protected void stopWaitScreen()
	{
		// Dismissal is queued to the main-thread handler, so it happens on a later pass of the
		// message loop rather than inside this call.
		mProgressHandler.sendEmptyMessage(0);
	}

	/**
	 * 動画の状態に従って画面表示を変更する
	 */
	protected void switchUiByMovieState()
	{
	    // ダウンロードボタンが初期化されるまで待つ
		if (mBtnDownload != null)
		{
			// 現在ダウンロードを行っているかチェック
			Movie taskingMovie = NailMovieApplication.getMovieInTask();
			// The movie in task matches by id, so this screen shows the gray, unclickable
			// "downloading" state only for its own movie.
			if (taskingMovie != null
					&& taskingMovie.id != null
					&& taskingMovie.id.equals(mMovie.id))
			{
				// ボタンをダウンロード中の表示にする
				mBtnDownload.setText("ダウンロード中");
				// setClickable(false) leaves the current listener attached; the next poll after
				// the download ends makes the button clickable again.
				mBtnDownload.setTextColor(Color.rgb(147, 147, 147));
				mBtnDownload.setClickable(false);
			}
			else
			{
				mBtnDownload.setTextColor(Color.WHITE);
				mBtnDownload.setClickable(true);

				// 現在の状態を取得
				Integer state = this.checkMovieState();

				// An expired movie gets the full purchase flow again, because
				// mClickListenerNormalDownload asks the server whether it is already owned.
				if (state.equals(EntityMovie.STATE_DID_NOT_DOWNLOAD)
						|| state.equals(EntityMovie.STATE_LIMIT_DATE_OVER))
				{
					// ダウンロードボタンを設置
					mBtnDownload.setOnClickListener(mClickListenerNormalDownload);
					mBtnDownload.setText("ダウンロード");
				}
				else if (state.equals(EntityMovie.STATE_PURCHASED_AND_DOWNLOADED))
				{
					String filePath = "";

					// 動画の格納場所をチェック
					if (NailMovieConfig.IS_MOVIES_IN_STORAGE)
					{
						// ストレージの格納場所のパス
						mApp = NailMovieApplication.getInstance();
						filePath = mApp.getPackageFilesPath() + MOVIE_FILE_NAME;
					}
					else
					{
						// 内部ストレージの格納場所のパス
						filePath = getFilesDir().getPath() + "/" + "movie" + "/" + MOVIE_FILE_NAME;
					}

					// ファイルの存在を確認
					File playMovieFile = new File(filePath);
					// A row can say downloaded while the file is gone; in that case the button
					// offers a redownload instead of playback.
					if (playMovieFile.exists())
					{
						// 再生ボタンを設置
						mBtnDownload.setOnClickListener(mClickListenerPlayMovie);
						mBtnDownload.setText("再生");
					}
					else
					{
						// 再ダウンロードボタンを設置
						mBtnDownload.setOnClickListener(mClickListenerRedownload);
						mBtnDownload.setText("再ダウンロード");
					}

					// 有効期限の表示
					if (mEntityMovie.getFlagNonLimit() == 0)
					{
						// UnixTimestampでの有効期限をyyyy/mm/dd 形式へ変換してから描画
						Date limitDate = new Date(mEntityMovie.getLimitDate() * 1000L);
						// The pattern ends in a quoted-free literal suffix that SimpleDateFormat
						// copies into the output unchanged.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd まで", Locale.getDefault());
						String limitDateExplain = formatter.format(limitDate);
						mTxtSpan.setText(limitDateExplain);
					}
				}
				else
				{
					// 再ダウンロードボタンを設置
					mBtnDownload.setOnClickListener(mClickListenerRedownload);
					// Reached for the pending-download and failed-download states: the movie is
					// paid for, so a redownload is offered.
					mBtnDownload.setText("再ダウンロード");
				}
			}
		}
	}

	/**
	 * 動画の有効期限を過ぎている場合は動画ファイルを削除する
	 */
	public void deleteMovieFileIfLimitOver()
	{
		// ファイルの場所を決定
		String filePath = "";
		// Called once from initializeView, after mEntityMovie has been loaded; it deletes a file
		// only when the row reports an expired limit.
		Integer movieState = checkMovieState();
        if (movieState.equals(EntityMovie.STATE_LIMIT_DATE_OVER))
        {
        	if (NailMovieConfig.IS_MOVIES_IN_STORAGE)
        	{
        		mApp = NailMovieApplication.getInstance();
        		filePath = mApp.getPackageFilesPath() + MOVIE_FILE_NAME;
        	}
        	else
        	{
        		filePath = getFilesDir().getPath() + "/" +
    					"movie" + "/" +
    					MOVIE_FILE_NAME;
        	}

			// インスタンスを生成
			File movieFile = new File(filePath);

			// 動画のファイルが存在する場合は削除する
			if (movieFile.exists())
			{
				movieFile.delete();
			}
        }
	}

	/**
	 * 動画の状態を返す
	 * @return
	 */
	public Integer checkMovieState()
	{
		// Also reloads mEntityMovie from the database as a side effect. It runs on every 300 ms
		// poll, so each poll makes a database read when a row exists.
		Integer state;

		// EntityMovieが無い場合
		if (mEntityMovie == null)
		{
			// No row was loaded or saved for this movie, so no database query is made.
			state = EntityMovie.STATE_DID_NOT_DOWNLOAD;
		}
		else
		{
			// DBから最新の動画情報を取得
			ModelMovie modelMovie = new ModelMovie(getApplicationContext());
			// Re-reads the row on each call so that flag changes written by the download show up
			// on the next poll.
			mEntityMovie = modelMovie.findRow(mMovie.id);

			// 有効期限切れの場合
			if (mEntityMovie.isLimitDateOver())
			{
				// Expiry is checked first, so an expired movie reports expired even if its
				// download flag says downloaded.
				state = EntityMovie.STATE_LIMIT_DATE_OVER;
			}
			// ダウンロード完了の場合
			else if (mEntityMovie.getFlagDownload() == EntityMovie.STATE_PURCHASED_AND_DOWNLOADED)
			{
				state = EntityMovie.STATE_PURCHASED_AND_DOWNLOADED;
			}
			// ダウンロード未完了の場合
			else if (mEntityMovie.getFlagDownload() == EntityMovie.STATE_PURCHASED_BUT_NOT_DOWNLOAD)
			{
				state = EntityMovie.STATE_PURCHASED_BUT_NOT_DOWNLOAD;
			}
			// ダウンロード失敗の場合
			else if (mEntityMovie.getFlagDownload() == EntityMovie.STATE_PURCHASED_BUT_DOWNLOAD_FAILED)
			{
				state = EntityMovie.STATE_PURCHASED_BUT_DOWNLOAD_FAILED;
			}
			// 不明な状態の場合
			else
			{
				// Any unrecognized download flag is treated as not downloaded, which brings back
				// the purchase button.
				state = EntityMovie.STATE_DID_NOT_DOWNLOAD;
			}
		}

		return state;
	}

	//-------------------------------------------------------------------
	// Inner Class
	//-------------------------------------------------------------------

	/**
	 * XMLから動画情報をロードして画面を表示する
	 */
	public class AsyncLoadXMLTask extends AsyncTask<Uri.Builder, Void, Movie>
	{
		/**
		 * Runs on a worker thread. It streams the XML and stops at the end of the first article
		 * element, which is then stored in mMovie and returned.
		 */
		@Override
		protected Movie doInBackground(Uri.Builder... builder)
		{
			Movie movie = null;
			InputStream inputStream = null;

	        try
	        {
		        XmlPullParser xmlPullParser = Xml.newPullParser();
				URL url = new URL("http://app-host.example/nailmovie/xml/" + mArgResourceXml);
				URLConnection urlConnection = url.openConnection();

	    		inputStream = urlConnection.getInputStream();
				// A null encoding lets the parser detect the encoding itself.
				xmlPullParser.setInput(inputStream, null);

				int eventType = xmlPullParser.getEventType();
				String tagName = "";
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					switch(eventType)
					{
						case XmlPullParser.START_DOCUMENT:
							break;

						// 開始タグ
						case XmlPullParser.START_TAG:
							{
								// Tags that appear before the first article have no Movie to fill
								// and are skipped.
								tagName = xmlPullParser.getName();

								// 大枠タグ
								if(tagName.equals("article"))
								{
									movie = new Movie();
								}
								else
								{
									// タグに合った値をセットする
									if (movie != null)
									{
										// nextText reads the element's text and leaves the parser
										// on that element's end tag; the following next() steps
										// past it.
										movie.setContentByTag(tagName, xmlPullParser.nextText());
									}
								}
							}
							break;

						// 終了タグ
						case XmlPullParser.END_TAG:
							tagName = xmlPullParser.getName();

							if (tagName.equals("article"))
							{
								// Writes the activity field directly from the worker thread, and
								// the check below ends the loop as soon as it is set.
								mMovie = movie;
							}
							break;

						default:
							break;
					}

					// Stops at the first complete article, ignoring any articles that follow.
					if (mMovie != null)
					{
						break;
					}

					eventType = xmlPullParser.next();
				}

				inputStream.close();
	        }
	        catch (Exception e)
		    {
		    	e.printStackTrace();
		    	// On failure, closes the loading dialog and calls back() from this worker thread;
		    	// mMovie may then be null when returned.
		    	mProgressHandler.sendEmptyMessage(0);
		    	MovieDownloadActivity.this.back();
		    }
	        finally
	        {
	        	if (inputStream != null) try { inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
	        }

			// 動画を渡す
			return mMovie;
		}

		/**
		 * Runs on the main thread. When no movie was loaded, initializeView throws and the
		 * activity finishes through notifyMessageAndFinish.
		 */
		@Override
		protected void onPostExecute(Movie movie)
		{
			// プログレスダイアログを閉じる
			mProgressHandler.sendEmptyMessage(0);

	        try
	        {
	        	// 画面を初期化する
	        	initializeView();
		    }
		    catch (Exception e)
		    {
		    	e.printStackTrace();
		    	MovieDownloadActivity.this.notifyMessageAndFinish(null);
		    }
		}
	};
}
