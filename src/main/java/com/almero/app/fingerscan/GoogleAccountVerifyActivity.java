/*
 * Checks that the user knows the password of an account already on the device before returning
 * RESULT_OK to the caller. A click looks for the typed name among the AccountManager accounts and,
 * if it finds one, asks confirmCredentials to check the typed password. Its callback records
 * success in mIsCorresponded and posts CHECK_CORRESPOND to mHandler, which closes the spinner and
 * then finishes, shows a new-register dialog, or clears the fields. A second handler delays
 * soft-keyboard show and hide requests made in onResume and onPause. In bumper mode, a bumper-off
 * state at resume or a bumper-off broadcast ends the screen with FingerScanUtil.RESULT_BUMPER_OFF.
 */
package com.almero.app.fingerscan;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.almero.app.fingerscan.utils.FingerScanUtil;

import java.io.IOException;

public class GoogleAccountVerifyActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener {
	private final String TAG = "AccountTest";
	private Context mContext;
	private FingerScanUtil mFingerUtil;
	
	// UI member
	TextView mDescription;
	EditText mAccountTxt;
	EditText mPasswordTxt;
	
	/**
	 * Read from the launching intent. Only when it is true does a bumper-off state or broadcast
	 * end this screen, and together with mNewRegister it decides whether success shows the
	 * new-register dialog.
	 */
	private boolean mIsBumper;
	private final int EVENT_ASYNC_OPEN_SW_KEYBOARD = 1; 
	private final int EVENT_ASYNC_CLOSE_SW_KEYBOARD = 2;
	private final int EVENT_ASYNC_VISIBLE_SW_KEYBOARD = 3;

	private final String KEY_MODE_TYPE = "key_Mode_type";
	/**
	 * Passed as the KEY_MODE_TYPE extra to FingerScanRegisterActivity when the user accepts the
	 * new-register dialog.
	 */
	private final int TYPE_GOOGLE_ACCOUNT_NEW_REGISTER = 37;
	private final int DIALOG_GOOGLEACCOUNT_NEW_REGISTER = 0;
	/**
	 * Two minutes in milliseconds before a fallback CHECK_CORRESPOND runs, so the spinner is
	 * dismissed even if the credential callback never arrives.
	 */
	private final int PROGRESS_BAR_TIMER = 120000;
	/**
	 * Set in onDestroy. Both handlers check it and drop messages that arrive after the activity is
	 * gone.
	 */
	private Boolean mFinishedActivity = false;

	// New Register
	private boolean mNewRegister;
	
	// Account System
	private ProgressDialog mProgressBar;
	/**
	 * Shares the value 1 with EVENT_ASYNC_OPEN_SW_KEYBOARD, but the two go to different Handler
	 * objects, so removeMessages on one never touches the other.
	 */
	private final int CHECK_CORRESPOND = 1;
	private final int CHECK_CORRESPOND_TIME = 1000;
	private final int DELAY_PROGRESS_BAR = 2;
	/**
	 * Set to true only by the credential callback on a verified result; the CHECK_CORRESPOND
	 * branch reads it to choose success or failure.
	 */
	private boolean mIsCorresponded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_account_verify);
		Log.v("MainActivity", "onCreate");
		mContext = this;
		mFingerUtil = new FingerScanUtil(mContext);
		
		Button button = (Button) findViewById(R.id.ok);
		button.setOnClickListener(this);
		button.setOnFocusChangeListener(this);
		
		mDescription = (TextView) findViewById(R.id.description);
		mAccountTxt = (EditText) findViewById(R.id.login);
		mPasswordTxt = (EditText) findViewById(R.id.password);
		
		mAccountTxt.setOnFocusChangeListener(this);
		mPasswordTxt.setOnFocusChangeListener(this);
		mAccountTxt.setTypeface(Typeface.DEFAULT);
		mPasswordTxt.setTypeface(Typeface.DEFAULT);
		
		Intent intent = getIntent();
		mIsBumper = intent.getBooleanExtra("fingerscan_bumper_state", false);
		
		mNewRegister = getIntent().getBooleanExtra("new_register", false);
		
		// Account System
		mProgressBar = new ProgressDialog(mContext);
		// Not cancelable, so the spinner stays up until the CHECK_CORRESPOND branch or onDestroy
		// dismisses it.
		mProgressBar.setCancelable(false);
		mProgressBar.setTitle(getString(R.string.progress_title));
		mProgressBar.setMessage(getString(R.string.progress_msg));
		mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	@Override
	public void onClick(View v) {
		LOGV(TAG, "onClick");
		final String inputAccount = mAccountTxt.getText().toString();
		final String inputPassword = mPasswordTxt.getText().toString();

		AccountManager mgr = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accounts = mgr.getAccounts();

		// Linear search by exact, case-sensitive name match. A match breaks the loop with bError
		// false; otherwise bError stays true, including when the device has no accounts (N = 0).
		int N = accounts.length;
		boolean bError = true;
		Account mAccount = null;

		for (int i = 0; i < N; i++) {
			if (inputAccount.equals(accounts[i].name)) {
				mAccount = accounts[i];
				bError = false;
				break;
			} else {
				bError = true;
			}
		}
		if (bError) {
			LOGV(TAG, "sendEmptyMessage");
			// No matching account: CHECK_CORRESPOND is posted at once with no credential check, so
			// the handler decides from mIsCorresponded as it stands.
			mHandler.sendEmptyMessage(CHECK_CORRESPOND);
			return;
		}
		
		// Account System
		mProgressBar.show();
		// Timeout guard. If no callback posts CHECK_CORRESPOND within 120000 ms, this message runs
		// the same result handling, and whichever runs first removes the other.
		mHandler.sendEmptyMessageDelayed(CHECK_CORRESPOND, PROGRESS_BAR_TIMER);
		
		Bundle options = new Bundle();
		// The typed password goes to the authenticator under KEY_PASSWORD. With a null Handler the
		// callback runs on the main thread, and KEY_BOOLEAN_RESULT in the result says whether the
		// password was accepted.
		options.putString(AccountManager.KEY_PASSWORD, inputPassword);

		mgr.confirmCredentials(mAccount, options, null,
				new AccountManagerCallback<Bundle>() {
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							// getResult throws if the request was cancelled or the authenticator
							// failed. Those catches return, but the finally block still posts
							// CHECK_CORRESPOND, leaving mIsCorresponded unchanged.
							Bundle result = future.getResult();
							boolean verified = result
									.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
							LOGV(TAG, "result verified " + verified);
							if (verified) {
								mIsCorresponded = true;
							}
						} catch (OperationCanceledException e) {
							return;
						} catch (IOException e) {
							return;
						} catch (AuthenticatorException e) {
							return;
						} finally {
							LOGV(TAG, "sendEmptyMessageDelayed");
							// Posted one second later whether or not verification succeeded.
							// Together with the timeout, this is how a found account reaches the
							// result handling.
							mHandler.sendEmptyMessageDelayed(CHECK_CORRESPOND, CHECK_CORRESPOND_TIME);
						}
					}
				}, null);
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LOGV(TAG, "handleMessage");
			// A credential callback can still post here after a bumper-off finish destroyed the screen.
			if (mFinishedActivity) return;
			// On success it sets RESULT_OK and shows the new-register dialog (bumper mode plus the
			// new_register extra) or finishes; on failure loginFail clears the fields. Both
			// message kinds are then removed, so a pending timeout or late callback cannot repeat
			// this.
			if (msg.what == CHECK_CORRESPOND) {
				if (mProgressBar.isShowing() == true) {
					mProgressBar.dismiss();
				}
				if (mIsCorresponded) {
					setResult(RESULT_OK);
					if (mIsBumper && mNewRegister) {
						showDialog(DIALOG_GOOGLEACCOUNT_NEW_REGISTER);
					} else {
						finish();					
					}
				} else {
					loginFail();
				}
				mHandler.removeMessages(DELAY_PROGRESS_BAR);
				mHandler.removeMessages(CHECK_CORRESPOND);
				return;
			} else if (msg.what == DELAY_PROGRESS_BAR) {
				if (mProgressBar.isShowing() == true) {
					mProgressBar.dismiss();
				}
				mAccountTxt.setText("");
				mPasswordTxt.setText("");
				mHandler.removeMessages(DELAY_PROGRESS_BAR);
				mHandler.removeMessages(CHECK_CORRESPOND);
			}
		}
	};
	
	/**
	 * Clears both fields and shows the error text in the description view, then restores the
	 * normal description 2000 ms later with a Runnable posted to mHandler.
	 */
	private void loginFail() {
		mAccountTxt.setText("");
		mPasswordTxt.setText("");
		mDescription.setText(R.string.vpn_auth_error_dialog_msg);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mDescription.setText(R.string.description);
			}
		}, 2000);
	}

	/**
	 * Reached through showDialog, and the keyboard is hidden before the dialog appears. Only
	 * DIALOG_GOOGLEACCOUNT_NEW_REGISTER is built; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mAccountTxt.getWindowToken(), 0);
		
		Dialog dialog = null;
		switch (id) {
		case DIALOG_GOOGLEACCOUNT_NEW_REGISTER:
			LOGD(TAG, "onCreateDialog() DIALOG_SHOW_EMPTY_DATA ");
			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK);

			builder.setTitle(R.string.popup_new_register_title);
			builder.setMessage(R.string.popup_new_register_message);

			builder.setPositiveButton(R.string.btn_fingerscan_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Accepting starts the registration screen in new-register mode and
							// ends this one with RESULT_OK. The dialog is not cancelable, so this
							// button is its only way out.
							Intent intent = new Intent(GoogleAccountVerifyActivity.this, FingerScanRegisterActivity.class);
							intent.putExtra(KEY_MODE_TYPE, TYPE_GOOGLE_ACCOUNT_NEW_REGISTER);
							startActivity(intent);
							dialog.dismiss();
							setResult(RESULT_OK);
							finish();
						}
					});

			builder.setCancelable(false);
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	
	// Life Cycle
	@Override
	protected void onPause() {
		super.onPause();
		// Registered in onResume and unregistered here, so bumper broadcasts are handled only
		// while the screen is in the foreground.
		unregisterReceiver(mBumperStateReceiver);
		procCloseSWKeyboard();
	}

	@Override
	protected void onResume() {
		super.onResume();
		int bumperState = mFingerUtil.getFingerScanBumperState(mContext);
		// Catches a bumper switched off while this screen was paused, when the receiver was not
		// registered.
		if ((bumperState == mFingerUtil.BUMPER_STATE_OFF) && mIsBumper) {
			interrupted();
		}
		registerReceiver(mBumperStateReceiver, mFingerUtil.getBumperIntentFilter());
		procOpenSWKeyboard();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before any queued message can run, so both handlers ignore anything still pending or
		// posted later by the credential callback.
		mFinishedActivity = true;
		mProgressBar.dismiss();
		if (mHandler.hasMessages(CHECK_CORRESPOND) == true) {
			mHandler.removeMessages(CHECK_CORRESPOND);
		}
	}

	public void procCloseSWKeyboard() {
		// Keyboard requests go through mHandlerInputMethod: hiding is queued with no delay, and
		// showing runs 300 ms later.
		mHandlerInputMethod.sendEmptyMessageDelayed(EVENT_ASYNC_CLOSE_SW_KEYBOARD, 0);
	}
	public void procOpenSWKeyboard() {
		mHandlerInputMethod.sendEmptyMessageDelayed(EVENT_ASYNC_OPEN_SW_KEYBOARD, 300);
	}
	
	public void procVisibleSWKeyboard() {
		mHandlerInputMethod.sendEmptyMessageDelayed(EVENT_ASYNC_VISIBLE_SW_KEYBOARD, 300);
	}
	
	private final Handler mHandlerInputMethod = new Handler() {
		public void handleMessage(Message msg) {
			if (mFinishedActivity) return;
			InputMethodManager imm;
			switch(msg.what) {
			case EVENT_ASYNC_OPEN_SW_KEYBOARD:
				// Keeps the keyboard visible and resizes the layout, then shows it for whichever
				// field has focus; with neither focused it only makes the account field focusable.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if(mAccountTxt.hasFocus()) {
					imm.showSoftInput(mAccountTxt, 0);
				} else if (mPasswordTxt.hasFocus()) {
					imm.showSoftInput(mPasswordTxt, 0);
				} else {
					mAccountTxt.setFocusable(true);
				}
				break;
			case EVENT_ASYNC_CLOSE_SW_KEYBOARD:
				imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if(mAccountTxt.hasFocus()) {
					imm.hideSoftInputFromWindow(mAccountTxt.getWindowToken(), 0);
				} else if(mPasswordTxt.hasFocus()) {
					imm.hideSoftInputFromWindow(mPasswordTxt.getWindowToken(), 0);
				}
				break;
			case EVENT_ASYNC_VISIBLE_SW_KEYBOARD:
				imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if(mAccountTxt.hasFocus()){
					// Asks for a forced show on the focused field's window, then makes a normal
					// showSoftInput request if that field still has focus.
					imm.showSoftInputFromInputMethod(mAccountTxt.getWindowToken(), InputMethodManager.SHOW_FORCED);
					if(mAccountTxt.hasFocus()) {
						imm.showSoftInput(mAccountTxt, 0);
					}
				} else if(mPasswordTxt.hasFocus()) {
					imm.showSoftInputFromInputMethod(mPasswordTxt.getWindowToken(), InputMethodManager.SHOW_FORCED);
					if(mPasswordTxt.hasFocus()) {
						imm.showSoftInput(mPasswordTxt, 0);
					}
				}
				break;
			}
		}
	};
	protected void onSaveInstanceState(Bundle outState) {
        outState.putString("saved_account", mAccountTxt.getText().toString());
        outState.putString("saved_password", mAccountTxt.getText().toString());
        super.onSaveInstanceState(outState);
    }

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		InputMethodManager imm;
		switch(v.getId()) {
		case R.id.login:
			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if(hasFocus) {
				imm.showSoftInput(mAccountTxt, 0);
			}
			break;
		case R.id.password:
			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if(hasFocus) {
				imm.showSoftInput(mPasswordTxt, 0);
			}
			break;
		// Focus on the OK button hides the keyboard from both fields' windows.
		case R.id.ok:
			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if(hasFocus) {
				imm.hideSoftInputFromWindow(mAccountTxt.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(mPasswordTxt.getWindowToken(), 0);
			}
			break;
		}
	}
	
	// Bumper
	BroadcastReceiver mBumperStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOGV(TAG, "intent.getAction() - " + intent.getAction());
			String action = intent.getAction();
			// Only the bumper-off test action ends the screen; any other action delivered through
			// the filter is only logged.
			if (action.equals("com.almero.app.fingerscan.bumper.test.off")) {
				interrupted();
			}
		}
	};
	
	/**
	 * Reports FingerScanUtil.RESULT_BUMPER_OFF to the caller instead of RESULT_OK and finishes;
	 * onDestroy then blocks pending result messages.
	 */
	public void interrupted() {
		LOGV(TAG, "interrupted() - FingerScanUtil.RESULT_BUMPER_OFF");
		setResult(FingerScanUtil.RESULT_BUMPER_OFF);
		finish();
	}
	
	// Logger
	private final void LOGD(String key, String msg) {
		FingerScanUtil.LOGD(key, msg);
	}
	private final void LOGV(String key, String msg) {
		FingerScanUtil.LOGV(key, msg);
	}
	@SuppressWarnings("unused")
	private final void LOGE(String key, String msg){
		FingerScanUtil.LOGE(key, msg);
	}
}
