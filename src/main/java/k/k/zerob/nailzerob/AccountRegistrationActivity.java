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
import android.widget.Toast;

import jp.co.renrivel.common.ExceptionWithNotify;
import jp.co.renrivel.common.Identifier;
import jp.co.renrivel.common.Logger;

/**
 * Screen for setting an account ID and password. With no stored ID it registers the ID first and
 * then the password; once an ID is stored, only the password is sent and the ID field is locked.
 */
public class AccountRegistrationActivity extends NailMovieBaseActivity {

	public static final String TAG = "AccountRegistrationActivity";
	
	// Define static fields.
	public static final Integer STATE_ID_UNREGISTERED = 0;
	public static final Integer STATE_ID_REGISTERED = 1;
	
	// Set definitions of each UI parts.
	private EditText mEdtId;
	private EditText mEdtPassword;
	private EditText mEdtPasswordConfirm;
	private Button mBtnRegister;
	private Button mBtnCancel;
	
	// Define dialog fields.
	private ProgressDialog mProgressDialog;
	
	private String mId = null;
	private String mPassword = null;
	/**
	 * Only ever assigned one of the two constants above. The checks compare with ==, which on
	 * Integer compares references, so other Integer instances would not match.
	 */
	private Integer mIdState = STATE_ID_UNREGISTERED;
	
	@SuppressLint("HandlerLeak")
	private Handler mProgressHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			if (mProgressDialog != null) mProgressDialog.dismiss();
			
		};
	};
	
	/**
	 * One AlphaNumFilter instance is shared by the ID and both password fields.
	 */
	private InputFilter[] filters = new InputFilter[] {
		new AlphaNumFilter()
	};
	
	protected Integer getIdState() {
		return mIdState;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	// Call super class's method.
		super.onCreate(savedInstanceState);
		
		// Set and initialize layout items.
        setContentView(R.layout.account_registration);
        
        // Set display home as up.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialize text fields.
        mEdtId = (EditText)findViewById(R.id.edt_id);
        mEdtId.setFilters(filters);
        
        mEdtPassword = (EditText)findViewById(R.id.edt_password);
        mEdtPassword.setFilters(filters);
        
        mEdtPasswordConfirm = (EditText)findViewById(R.id.edt_password_confirm);
        mEdtPasswordConfirm.setFilters(filters);
        
        // Set listener for register button.
        mBtnRegister = (Button)findViewById(R.id.btn_register);
        mBtnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Check fields and if some errors occur alert to user.
				// If id is already registered, only the password fields are checked.
				Boolean isOnlyPasswordCheck = getIdState() == STATE_ID_REGISTERED;
				
				// On success mId and mPassword hold the field values, so the message below can use
				// them.
				if (checkFieldsAndAlertIfErrorExists(isOnlyPasswordCheck)) {
					// Confirmation message when some register process start.
					String message = "以下の内容で設定してよろしいですか？\n\n";
					if (getIdState() == STATE_ID_UNREGISTERED) {
						message += "ID: " + mId.toString() + " (後で変更不可)\n";
					}
					message += "パスワード: " + mPassword.toString();
					if (getIdState() == STATE_ID_UNREGISTERED) {
						message += " (後で変更できます)";
					}
					
					new AlertDialog.Builder(AccountRegistrationActivity.this)
					.setTitle("パスワード登録")
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// Show wait dialog which is alive until server side 
							// process have finished.
							startWaitScreen("登録処理中");
							
							// If id-state is UNREGISTERED, call register-id process,
							// if id-state is REGISTERED, call register process only.
							if (getIdState() == STATE_ID_UNREGISTERED) {
								// Only the ID step runs here. A status of 1 from the server chains
								// into registerPassword, so the wait screen stays up across both
								// requests.
								registerId();
							}
							else {
								registerPassword();
							}
						}
						
					})
					.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing.
						}
						
					})
					.show();
					
				}
				
			}
        	
        });
        
        // Set listener for cancel button.
        mBtnCancel = (Button)findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Call back process.
				back();
			}
		});
        
    }
    
    @Override
    public void onResume() {
    	
    	super.onResume();
    	
    	// Get id via inheritance and check status.
    	String id = NailMovieApplication.getInheritanceId();
    	// State only ever moves to REGISTERED here; an empty or missing stored ID leaves the
    	// current state unchanged.
    	if (id != null && id.length() > 0) {
    		mIdState = STATE_ID_REGISTERED;
    	}
    	
    	// Update ui fields for next state process.
    	updateFieldUi();
    	
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	// Only the back key is consumed; every other key reports unhandled without going to the
    	// superclass.
    	boolean reqProcessed = false;
    	
    	switch(keyCode) {
	    	// For backs key.
	    	case KeyEvent.KEYCODE_BACK:
	    			// Call back process and do nothing for event.
	    			back();
	    			// Set request has been processed at here.
	    			reqProcessed = true;
	    			break;
	    	
	    	default:
	    		break;
    	}
    	
    	return reqProcessed;
    }
    
    @Override
    public void onDestroy() {

    	// Call super class's method.
    	super.onDestroy();
    	
    	// The wait dialog is dismissed so it does not outlive the activity's window when the
    	// screen closes mid-request.
    	if (mProgressDialog != null) mProgressDialog.dismiss();
    	mProgressDialog = null;
    	
    	mEdtId = null;
    	mEdtPassword = null;
    	mEdtPasswordConfirm = null;
    	mBtnRegister = null;
    	mBtnCancel = null;
    	
    	filters = null;
    	
    	// Call cleanup view.
    	cleanupView(findViewById(R.id.linear_layout_base));
    	
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean reqProcessed = false;
    	
    	switch (item.getItemId()) {
    		case android.R.id.home:
    				// Call back process with "Up" button.
    				back();
    				// Set event has been processed.
    				reqProcessed = true;
    				break;
    		default:
    				reqProcessed = super.onOptionsItemSelected(item);
    				break;
    	}
    	
    	return reqProcessed;
    }
    
    @Override
    protected void back() {
    	finish();
    }
    
    /**
     * Name: registerId
     * Param: NONE
     * Return: NONE
     */
    protected void registerId() {

    	try {
    		// Create new task object for register process.
    		AsyncRegisterAccountTask regIdTask = new AsyncRegisterAccountTask();
    		// Get android udid.
    		String androidUDID = Identifier.getUDID(getApplicationContext());
    		// Create new param object for posted.
    		AsyncRegisterAccountTask.PostParam userInfo = regIdTask.new PostParam(mId, mPassword, androidUDID);
    		
    		// Set callback for register task.
    		regIdTask.setCallback(new AsyncRegisterAccountTask.AsyncRegisterAccountTaskCallback() {
    			
    			// Runs after the ID request. Null means no usable response, -1 means the ID is
    			// taken, and 1 moves on to the password step.
    			@Override
    			public void postExecute(AsyncRegisterAccountTask.Result stt) {
    				// Clear error dialog message.
    				String errorDialogMessage = "";
    				
    				try {
    					// Check status code is null? , and check error code is -1?
    					if (stt == null) {
    						// Throw exception because occurred system critical errors.
    						throw new Exception("Server returned invalid results.");
    					}
    					else if (stt.stt.intValue() == -1) {
    						// Throw exception because it occurs when database already 
    						// has the id data which same as value was input.
    						throw new ExceptionWithNotify("Specified ID is already used.",
    							"このIDは使用されています。別のIDをご設定ください。");
    					}
    					else if (stt.stt.intValue() == 1) {
    						// Call register password process.
    						registerPassword();
    					}
    				} catch (ExceptionWithNotify e) {
    					// Write message log.
    					Logger.i(TAG, e.getMessage(), e);
    					// Get error dialog message.
    					errorDialogMessage = e.getMessageNotified();
    				} catch (Exception e) {
    					// Write error log for system message.
    					Logger.e(TAG, e.getMessage(), e);
    					// Set error dialog message.
    					errorDialogMessage = "登録中にエラーが発生しました。" +
    							"サーバーが混み合っている可能性があります。" +
    							"しばらくしてからもう一度お試しください。\n" +
    							"何度もこのメッセージが表示される場合、" +
    							"お手数ですがアプリ作成者へご連絡ください。";
    				}
    				
    				// Show error dialog when error message has been set.
    				if (errorDialogMessage.length() > 0) {
    					// Stop wait screen first, second call notify message method.
    					stopWaitScreen();
    					// The dismissal is only posted at this point, so the error dialog is
    					// requested before the wait dialog actually closes.
    					notifyMessage(errorDialogMessage);
    				}
    				
    			}
    			
    		});
    		
    		// Request entry at server.
    		regIdTask.execute(userInfo);
    		
    	} catch (Identifier.IdentifierException e1) {
    		
    		// Write error log.
    		Logger.e(TAG, e1.getMessage(), e1);
    		
    		// Close waiting page.
    		stopWaitScreen();
    	}
    	
    }
    
    /**
     * Name: registerPassword<br>
     * Param: NONE<br>
     * Return: NONE
     */
    protected void registerPassword() {

    	try {
    		// Create new task object for register process.
    		AsyncRegisterPasswordTask regPassTask = new AsyncRegisterPasswordTask();
    		// Get android udid.
    		String androidUDID = Identifier.getUDID(getApplicationContext());
    		// Create new param object for posted.
    		AsyncRegisterPasswordTask.PostParam userInfo = regPassTask.new PostParam(mId, mPassword, androidUDID);

    		// Set callback for register task.
    		regPassTask.setCallback(new AsyncRegisterPasswordTask.AsyncRegisterPasswordTaskCallback() {
    			
    			// Any status other than -1 counts as success, and that status value is stored as
    			// the application's uid.
    			@Override
    			public void postExecute(AsyncRegisterPasswordTask.Result stt) {
    				// Clear error dialog message.
    				String errorDialogMessage = "";
    				
    				try {
    					// Check status code is null?
    					if (stt == null) {
    						// Throw exception because occurred system critical errors.
    						throw new Exception("Server returned invalid results.");
    					}
    					else if (stt.stt.intValue() == -1) {
    						// Throw exception because occurs when server error.
    						throw new ExceptionWithNotify("Server process failed.",
    							"サーバーでエラーが起こりました。" +
    							"恐れ入りますが、再度ご設定ください。");
    					}
    					
    					// Update status of id state.
    					mIdState = STATE_ID_REGISTERED;
    					
    					// Set uid for application.
    					NailMovieApplication.setUid(stt.stt);
    					
    					// Save id and password for the time.
						NailMovieApplication.setInheritanceId(mId);
						// The ID and password are saved only after the server accepts them;
						// updateFieldUi then reads them back to lock the ID field.
						NailMovieApplication.setInheritancePassword(mPassword);
						
						// Notify that password registration has been done normally.
						Toast.makeText(getApplicationContext(), 
								"パスワードの登録が完了しました。", Toast.LENGTH_LONG).show();
						
						// Update ui fields because some values have been updated.
						updateFieldUi();
						
						// Then stop waiting screen.
    					stopWaitScreen();
    					
    				} catch (ExceptionWithNotify e) {
    					// Write message log.
    					Logger.i(TAG, e.getMessage(), e);
    					// Get error dialog message.
    					errorDialogMessage = e.getMessageNotified();
    				} catch (Exception e) {
    					// Write error log for system message.
    					Logger.e(TAG, e.getMessage(), e);
    					// Set error dialog message.
    					errorDialogMessage = "登録中にエラーが発生しました。" +
    							"サーバーが混み合っている可能性があります。" +
    							"しばらくしてからもう一度お試しください。\n" +
    							"何度もこのメッセージが表示される場合、" +
    							"お手数ですがアプリ作成者へご連絡ください。";
    				}
    				
    				// Show error dialog when error message has been set.
    				if (errorDialogMessage.length() > 0) {
    					// Stop wait screen first, second notify message method is called.
    					stopWaitScreen();
    					notifyMessage(errorDialogMessage);
    				}
    				
    			}
    			
    		});
    		
    		// Request entry at server.
    		regPassTask.execute(userInfo);
    		
    	} catch (Identifier.IdentifierException e1) {
    		
    		// Write error log.
    		Logger.e(TAG, e1.getMessage(), e1);
    		
    		// Close waiting page.
    		stopWaitScreen();
    	}
    	
    }
    
    /**
     * Name: checkFieldsAndAlertIfErrorExists<br>
     * Param: 1. isOnlyPasswordCheck<br>
     * - true -> checks only password fields.<br>
     * - false -> checks id and password fields.<br>
     * Return: true -> no error was found.<br>
     * false -> some error found.
     */
    protected boolean checkFieldsAndAlertIfErrorExists(Boolean isOnlyPasswordCheck) {

    	// Only the first failing check is reported, in this order: empty ID, empty password, empty
    	// confirmation, mismatch, ID too long, password too long.
    	String dialogMessage = null;
    	
    	// Get and check form items by each value.
    	CharSequence id = mEdtId.getText();
    	CharSequence password = mEdtPassword.getText();
    	CharSequence passwordConfirm = mEdtPasswordConfirm.getText();
    	
    	// Check user inputs for ID and Password
    	if (!isOnlyPasswordCheck && (id == null || id.toString().trim().length() == 0)) {
    		dialogMessage = "IDが入力されていません。";
    	}
    	else if (password == null || password.toString().trim().length() == 0) {
    		dialogMessage = "パスワードが入力されていません。";
    	}
    	else if (passwordConfirm == null || passwordConfirm.toString().trim().length() == 0) {
    		dialogMessage = "パスワードが入力されていません。";
    	}
    	else if (!password.toString().equals(passwordConfirm.toString())) {
    		dialogMessage = "パスワードが一致しません。";
    	}
        else if (!isOnlyPasswordCheck && id.toString().trim().length() > 20) {
        	dialogMessage = "IDは20文字以内で入力してください。";
        }
        else if (password.toString().trim().length() > 20) {
        	dialogMessage = "パスワードは20文字以内で入力してください。";
        }
    	
    	boolean reqProcessed = false;
    	
    	// If some message has set, show error dialog.
    	if (dialogMessage != null && dialogMessage.length() > 0) {
    		// Set not request processed flag to true.
    		reqProcessed = false;
    		// Returns false, so the confirmation dialog is not shown.
    		notifyMessage(dialogMessage);
    	}
    	else {
        	// Set values after value is confirmed.
    		mId = id.toString();
    		mPassword = password.toString();
    		// Set request processed flag to true.
    		reqProcessed = true;
    	}
    	
    	return reqProcessed;
    }
    
    /**
     * Name: startWaitScreen<br>
     * Param: String (string for title label)<br>
     * Return: NONE
     */
    protected void startWaitScreen(String message) {

    	// A new dialog is created each time and replaces the reference; stopWaitScreen and
    	// onDestroy act only on the newest one.
    	mProgressDialog = new ProgressDialog(this);
    	
    	mProgressDialog.setTitle(message);
    	mProgressDialog.setMessage("しばらくお待ちください...");
    	mProgressDialog.setIndeterminate(true);
    	mProgressDialog.setCanceledOnTouchOutside(false);
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	
    	// Set listener for disable hardware key.
    	// If set TRUE in the this listener, event of it will not be sent to parent.
    	mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
    		
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
				
				// Disable search and back key on dialog.
				if (KeyEvent.KEYCODE_SEARCH == keyCode || 
					KeyEvent.KEYCODE_BACK == keyCode) {
					
					// Don't call parent.
					return true;
				}
				else {
					return false;
				}
			}
		});
    	
    	// Show ProgressDialog.
    	mProgressDialog.show();
    	
    }
    
    /**
     * Name: stopWaitScreen<br>
     * Param: NONE<br>
     * Return: NONE
     */
    protected void stopWaitScreen() {
    	// Send message to handler, then stop waiting screen.
    	mProgressHandler.sendEmptyMessage(0);
    }
    
    /**
     * Name: updateFieldUi<br>
     * Param: NONE<br>
     * Return: NONE
     */
    protected void updateFieldUi() {
    	// Get id and password via inheritance.
    	mId = NailMovieApplication.getInheritanceId();
    	mPassword = NailMovieApplication.getInheritancePassword();
    	
    	// Set password value in password fields.
    	mEdtPassword.setText(mPassword);
    	mEdtPasswordConfirm.setText(mPassword);
    	
    	// Once an ID exists the field is filled and disabled, matching the confirmation text that
    	// says the ID cannot be changed later.
    	if (mId != null && mId.length() > 0) {
    		// Set id value in id field.
    		mEdtId.setText(mId);
    		// Disable editting id field.
    		mEdtId.setEnabled(false);
    		mEdtId.setFocusable(false);
    	}
    	
    	if (mPassword != null && mPassword.length() > 0) {
    		// Set password value in fields.
    		mEdtPassword.setText(mPassword);
    		mEdtPasswordConfirm.setText(mPassword);
    	}
    	
    }
    
    /**
     * Applied to each insertion. If any inserted character is not an ASCII letter or digit, the
     * whole insertion is dropped, e.g. pasting "ab-1" adds nothing.
     */
    class AlphaNumFilter implements InputFilter {
    	
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
			
			// A deletion passes an empty source, which fails the pattern and returns "", the same
			// replacement, so deleting still works.
			if (!source.toString().matches("^[a-zA-Z0-9]+$")) {
				
				// Destruct all input value in the case that input value is not number, character.
		        return "";
			}
			
			return source;
		}
    	
    }

}
