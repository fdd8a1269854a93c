/*
 * Runs the account hand-over screen: it checks an alphanumeric ID and password, asks for
 * confirmation, then chains three background tasks, each started from the callback of the one
 * before. The server login yields a user number, which is stored on the application and used to
 * fetch the user's movie list. The full movie catalog is then loaded so that listed movies not yet
 * stored as playable can be saved locally. One wait dialog stays up across the chain and is
 * dismissed through a handler; on success, the application's inherit callback fires and the
 * activity finishes.
 */
package k.k.zerob.nailzerob;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrivel.common.ExceptionWithNotify;
import jp.co.renrivel.common.Identifier;
import jp.co.renrivel.common.Logger;

import k.k.zerob.nailzerob.db.EntityMovie;
import k.k.zerob.nailzerob.db.ModelMovie;

public class AccountInheritanceActivity extends NailMovieBaseActivity
{
	public static final String TAG = "AccountInheritanceActivity";
	private Button mBtnInherit;
	private Button mBtnCancel;
	private EditText mEdtId;
	private EditText mEdtPassword;
	private ProgressDialog mProgressDialog;
	private NailMovieApplication mApp = null;
	private String mId = null;
	private String mPassword = null;
	/**
	 * Built on the thread that creates the activity, so stopWaitScreen from a task callback
	 * dismisses the dialog on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mProgressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (mProgressDialog != null) mProgressDialog.dismiss();
		}
	};
	private InputFilter[] filters = new InputFilter[]{new AlphaNumFilter()};
	/**
	 * onCreate overwrites this with the callback stored on the application, so a value set before
	 * then is replaced.
	 */
	private OnPostInheritCallback mCallback = null;
	public AccountInheritanceActivity setCallback(OnPostInheritCallback callback){
		mCallback = callback;
		return this;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.account_inheritance);
		
		mApp = NailMovieApplication.getInstance();
		mCallback = mApp.getInheritCallback();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mEdtId = (EditText) findViewById(R.id.edt_id);
		mEdtId.setFilters(filters);
		mEdtPassword = (EditText) findViewById(R.id.edt_password);
		mEdtPassword.setFilters(filters);
		mBtnInherit = (Button) findViewById(R.id.btn_inherit);
		mBtnInherit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A passing check also stores the entered ID and password in mId and mPassword for
				// inherit().
				if(checkFieldsAndAlertIfErrorExists()) {
					new AlertDialog.Builder(AccountInheritanceActivity.this)
					.setTitle("パスワード引き継ぎ")
					.setMessage("この端末でログインすると他の端末での購入履歴は全て削除されます。よろしいですか？")
					.setCancelable(false)
					.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// From here on, each failure path must call stopWaitScreen, or the
							// dialog stays up and blocks the back key.
							startWaitScreen("引き継ぎ処理中");
							inherit();
						}
					})
					.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { }
					})
					.show();
				}
			}
		});
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		// Back always finishes the screen; any other key returns false without reaching the
		// superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			back();
			result = true;
		}
		return result;		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Clears the application's copy of the callback too, so it does not outlive this screen.
		if(mApp != null) mApp.setInheritCallback(null);
		mCallback = null;
		mApp = null;

		if (mProgressDialog != null) mProgressDialog.dismiss();
		mProgressDialog = null;
		mEdtId = null;
		mEdtPassword = null;
		mBtnInherit = null;
		mBtnCancel = null;
		filters = null;
		
		cleanupView(findViewById(R.id.linear_layout_base));
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				back();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Tests the inserted chunk as a whole: pasting "ab1" is kept, but "ab-1" is dropped entirely,
	 * not reduced to "ab1". A deletion has an empty source, and returning empty keeps it a
	 * deletion.
	 */
	class AlphaNumFilter implements InputFilter {
        //半角英数のみに制限
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest,int dstart, int dend) {
                String regex = "^[a-zA-Z0-9]+$";
                //英数の場合だけ返す
                if(source.toString().matches(regex)){
                        return source;
                }else{
                        return "";
                }
        }
	}
	
	public void onPostInherit() {
		if(mCallback != null) mCallback.postInherit();
	}
	public static interface OnPostInheritCallback {
		public void postInherit();
	}
	
	@Override
	protected void back() {
		finish();
	}
	protected boolean checkFieldsAndAlertIfErrorExists() {	
		String dialogMessage = null;
		CharSequence id = mEdtId.getText();
		CharSequence password = mEdtPassword.getText();
		
		// Checks run in order and only the first failure is shown, so an empty ID hides a too-long
		// password. Lengths are measured after trimming, but the values stored below are not
		// trimmed.
		if(id == null || id.toString().trim().length() == 0) {
			dialogMessage = "IDが入力されていません。";
		} else if (password == null || password.toString().trim().length() == 0) {
			dialogMessage = "パスワードが入力されていません。";
		} else if (id.toString().trim().length() > 20) {
			dialogMessage = "IDは20文字以内で入力してください。";
		} else if (password.toString().trim().length() > 20) {
			dialogMessage = "パスワードは20文字以内で入力してください。";
		}
		
		boolean result = false;
		if(dialogMessage != null && dialogMessage.length() > 0) {
			notifyMessage(dialogMessage);
		} else {
			mId = id.toString();
			mPassword = password.toString();
			result = true;
		}
		return result;
	}

	/**
	 * Each call creates a new dialog and replaces the reference to any earlier one.
	 */
	protected void startWaitScreen(String message){
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(message);
		mProgressDialog.setMessage("しばらくお待ちください...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Consumes the back and search keys, so the dialog cannot be cancelled by the user.
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean isSearchKey = KeyEvent.KEYCODE_SEARCH == keyCode;
				boolean isBackKey = KeyEvent.KEYCODE_BACK == keyCode;
				return isSearchKey || isBackKey;
			}
		});
		mProgressDialog.show();
	}
	
	protected void stopWaitScreen(){
		mProgressHandler.sendEmptyMessage(0);
	}
	/**
	 * A stt of 0 means the credentials matched no user; any other value is stored as the user
	 * number before the movie list is requested. If the device identifier cannot be read, the wait
	 * screen closes with no message shown.
	 */
	protected void inherit(){
		try {
			final AsyncInheritAccountTask inheritTask = new AsyncInheritAccountTask();
			String androidUDID = Identifier.getUDID(this.getApplicationContext());
			AsyncInheritAccountTask.PostParam userInfo = inheritTask.new PostParam(mId, mPassword, androidUDID);
			inheritTask.setCallback(new AsyncInheritAccountTask.AsyncInheritAccountTaskCallback() {						
				@Override
				public void postExecute(AsyncInheritAccountTask.Result result) {
					String errorDialogMessage = "";
					try {
						if(result == null) {
							throw new Exception("Server returned invalid results.");
						} else if(result.stt == 0) {
							throw new ExceptionWithNotify("No valid user for ID and password.", "入力されたIDとパスワードは登録されていません。");
						} else {
							NailMovieApplication.setUid(result.stt);
							NailMovieApplication.setInheritanceId(mId);
							NailMovieApplication.setInheritancePassword(mPassword);							
							getMovieList();
						}
					} catch (ExceptionWithNotify e) {
						Logger.i(TAG, e.getMessage(), e);
						errorDialogMessage = e.getMessageNotified();
					} catch (Exception e) {
						Logger.e(TAG, e.getMessage(), e);
						errorDialogMessage = "サーバへの接続に失敗しました。混み合っている可能性があります。"
										+"しばらくしてからもう一度お試しください。\n\n"
										+"何度もこのメッセージが表示される場合、お手数ですがアプリ作成者へご連絡ください。";
					}
					// Non-empty only when an exception was caught above; on success, the wait
					// screen stays up for getMovieList.
					if(errorDialogMessage.length() > 0) {
						stopWaitScreen();
						notifyMessage(errorDialogMessage);	
					}
				}
			});
			inheritTask.execute(userInfo);
		} catch (Identifier.IdentifierException e) {
			Logger.e(TAG, e.getMessage(), e);
			stopWaitScreen();
		}
	}
	/**
	 * Reads back the user number that inherit() just stored. A null or empty list finishes the
	 * hand-over at once; otherwise updateDb finishes it after the catalog loads. An exception here
	 * only closes the wait screen, with no message.
	 */
	protected void getMovieList(){
		try {
			final AsyncGetMovieListTask movieTask = new AsyncGetMovieListTask();
			Integer serverUid = NailMovieApplication.getUid();
			String androidUDID = Identifier.getUDID(this.getApplicationContext());
			AsyncGetMovieListTask.PostParam userInfo = movieTask.new PostParam(serverUid, androidUDID);
			AsyncGetMovieListTask.AsyncGetMovieListTaskCallback callback = new AsyncGetMovieListTask.AsyncGetMovieListTaskCallback() {
				@Override
				public void postExecute(ArrayList<AsyncGetMovieListTask.Result> results) {
					try {
						if(results != null && results.size() > 0){
							updateDb(results);	
						} else {
							stopWaitScreen();
							onPostInherit();
							back();
						}
					} catch (Exception e){
						Logger.e(TAG, e.getMessage(), e);
						stopWaitScreen();
					}
				}
			};			
			movieTask.setCallback(callback);
			movieTask.execute(userInfo);
		} catch (Identifier.IdentifierException e) {
			Logger.e(TAG, e.getMessage(), e);
			stopWaitScreen();
		} catch (Exception e){
			Logger.e(TAG, e.getMessage(), e);
			stopWaitScreen();
		}
	}

	/**
	 * Loads the full catalog, then saves each movie in the user's list whose id is not among the
	 * locally stored playable movies, using that movie's catalog entry and the list's limit date.
	 * Example: the list holds ids 3 and 5, and id 3 is already playable locally, so only 5 is
	 * saved.
	 */
	protected void updateDb(ArrayList<AsyncGetMovieListTask.Result> userMovies){
		final AsyncLoadMoviesXmlTask task = new AsyncLoadMoviesXmlTask();
		task.setCallback(new AsyncLoadMoviesXmlTask.AsyncLoadMoviesXmlTaskCallback() {
			@Override
			public void postExecute(ArrayList<Movie> allMovies) {
				String errorDialogMessage = "";
				try {
					if (allMovies == null) {
						throw new ExceptionWithNotify("could not get allmovies.xml", "サーバへの接続に失敗しました。混み合っている可能性があります。"
								+"しばらくしてからもう一度お試しください。\n\n"
								+"何度もこのメッセージが表示される場合、お手数ですがアプリ作成者へご連絡ください。");
					}
					
					// Keyed by id so that each entry in the user's list needs only one lookup.
					Map<Integer, EntityMovie> dbMoviesMap = new HashMap<Integer, EntityMovie>();
					ModelMovie modelMovie = new ModelMovie(getApplicationContext());
					List<EntityMovie> dbMovies = modelMovie.findAllPlayables();
					for(EntityMovie movie : dbMovies){
						dbMoviesMap.put(movie.getId(), movie);
					}
					// Fetched again because mApp is set to null in onDestroy.
					mApp = NailMovieApplication.getInstance();
					for(AsyncGetMovieListTask.Result userMovie : userMovies){
						if(dbMoviesMap.get(userMovie.movieId) == null) {
							for(Movie movie : allMovies){
								if(movie.id.equals(userMovie.movieId)){
									mApp.saveMovieToDb(movie, userMovie.getLimitDateByUnixTime(),false);
								}
							}
						} 						
					}					
					// Reached only when every save succeeded; the dialog closes, the inherit
					// callback fires and the screen finishes.
					stopWaitScreen();		
					onPostInherit();
					back();
				} catch (ExceptionWithNotify e) {
					Logger.i(TAG, e.getMessage(), e);
					errorDialogMessage = e.getMessageNotified();
				} catch (Exception e) {
					Logger.e(TAG, e.getMessage(), e);
					errorDialogMessage = "引き継ぎ処理中にエラーが発生しました。サーバーが混み合っている可能性があります。"
										+"しばらくしてからもう一度お試しください。\n\n"
										+"何度もこのメッセージが表示される場合、お手数ですがアプリ作成者へご連絡ください。";
				}
				
				// Set only by the catch blocks, so the error dialog appears only on failure.
				if(errorDialogMessage.length() > 0) {
					stopWaitScreen();
					notifyMessage(errorDialogMessage);	
				}
			}
		});
		// The catalog is always fetched from this fixed address.
		String url = "http://media.example/nailmovie/xml/allmovies.xml";
		task.execute(url);
	}
}
