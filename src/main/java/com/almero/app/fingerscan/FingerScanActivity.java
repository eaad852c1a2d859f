/*
 * Routes an incoming request either to fingerprint verification or to the enrolment path, and
 * passes a single result code back to its caller. When checkFingerScan reports true, onCreate
 * forwards the secret and launcher flags to FingerScanVerifyActivity. Otherwise it shows the
 * empty-data dialog or goes straight to the help screen, and the help result then opens
 * FingerScanRegisterActivity. onActivityResult maps each child's result onto this activity's
 * result and finishes. The bumper state is checked on every resume and watched by a receiver while
 * resumed; a bumper-off state ends the activity with RESULT_BUMPER_OFF.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.almero.app.fingerscan.utils.FingerScanUtil;

public class FingerScanActivity extends Activity {
	private final String TAG = FingerScanActivity.class.getSimpleName();

	/**
	 * Result codes handed back to the caller through setResult; the verify child is also expected
	 * to return RESULT_VERIFY_OK and RESULT_OTHER_APP_FINGERSCAN_FAIL, which are passed on
	 * unchanged.
	 */
	public final String       KEY_MODE_TYPE             = "key_Mode_type";
	public final int          TYPE_ACCESS_OTHER_APP     = 0x00;	
	public final int          RESULT_OTHER_APP_FINGERSCAN_FAIL  = 0x65; 
	public final int          RESULT_VERIFY_OK          = 0x1f;
	public final int          RESULT_ENROL_OK           = 0x20;
	public final int          RESULT_ADD_ENROL_OK       = 0x21;
	public String      KEY_CALLING_LOCKSCREEN    = "CallingLockScreen";
	private final String      RESULT_ENROL_DIALOG_CANCEL= "ResultEnrolDialogCancel";

	private final int         REQUEST_VERIFY            = 0x15;
	private final int         REQUEST_ENROL             = 0x16;
	private final int         REQUEST_HELP              = 0x18;


	private final int         DIALOG_SHOW_EMPTY_DATA    = 0x00;

	private final String      KEY_MODE_SECRET               = "app_protection";
	private final String      KEY_MODE_LAUCHER          = "from_secret_panel";
	private final String KEY_MODE_FROM_SETTING = "from_setting";
	private final String DIALOG_TYPE = "dialog_type";
	private final String LOCK_TYPE = "lock_type";
	private final String KEY_MODE_FROM_SECRET_MODE = "from_secret_mode";

	private boolean mLauncher = false;
	private boolean mIsFromSetting = false;
	private boolean mIsFromSecretMode = false;

	private int mSettingDlgType = 0;
	private int mSettingLockType = 0;

	public Context mContext = null;
	private boolean mSecret = false;

	/**
	 * Thin static wrappers so every log call in this class goes through FingerScanUtil's logging.
	 */
	private static void LOGD(String tag, String msg) {
		FingerScanUtil.LOGD(tag, msg);
	}

	private static void LOGV(String tag, String msg) {
		FingerScanUtil.LOGV(tag, msg);
	}

	private static void LOGE(String tag, String msg) {
		FingerScanUtil.LOGE(tag, msg);
	}

	private FingerScanUtil mFingerUtil = null;

	/**
	 * Only the first creation starts a child activity or dialog, so a recreated instance does not
	 * launch verification a second time.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		mFingerUtil = new FingerScanUtil(mContext);
		LOGD(TAG, "onCreate()");
		LOGV(TAG,"getCallingActivity : "+getCallingActivity());
		// On recreation the dialog opened through showDialog is rebuilt by the framework through
		// onCreateDialog, so only the fields that dialog reads are restored here before returning.
		if (savedInstanceState != null) 
		{
			LOGV(TAG, "savedInstanceState != null ");	
			// The restored empty-data dialog is built again, so it needs the settings flags too.
			mIsFromSetting = getIntent().getBooleanExtra(KEY_MODE_FROM_SETTING, false);
			mSettingDlgType = getIntent().getIntExtra(DIALOG_TYPE, 0);
			mSettingLockType = getIntent().getIntExtra(LOCK_TYPE, 0);
			return;
		}
		LOGV(TAG, "savedInstanceState == null ");

		// When checkFingerScan reports false, the activity takes the enrolment path instead of
		// verifying; the extras are read here because onCreateDialog depends on them.
		if (!mFingerUtil.checkFingerScan(this)) {
			mIsFromSetting = getIntent().getBooleanExtra(KEY_MODE_FROM_SETTING,
					false);
			mIsFromSecretMode = getIntent().getBooleanExtra(KEY_MODE_FROM_SECRET_MODE, false);
			
			LOGV(TAG,"mIsFromSetting = "+mIsFromSetting);
			LOGV(TAG,"mIsFromSecretMode = "+mIsFromSecretMode);
			
			if(mIsFromSetting) {
				mSettingDlgType = getIntent().getIntExtra(DIALOG_TYPE, 0);
				mSettingLockType = getIntent().getIntExtra(LOCK_TYPE, 0);

				LOGV(TAG,"mSettingDlgType = "+mSettingDlgType);
				LOGV(TAG,"mSettingLockType = "+mSettingLockType);
			}
			
			// Secret mode skips the dialog and opens help directly; the REQUEST_HELP result then
			// chains into registration in onActivityResult.
			if (mIsFromSecretMode) {
				Intent intent = new Intent(this, FingerScanHelpActivity.class);
				intent.putExtra(KEY_MODE_TYPE, TYPE_ACCESS_OTHER_APP);
				startActivityForResult(intent, REQUEST_HELP);
			} else {
				showDialog(DIALOG_SHOW_EMPTY_DATA);
			}
			return;
		}
		// Verification path: both flags default to false when the caller leaves them out.
		mSecret = getIntent().getBooleanExtra(KEY_MODE_SECRET, false);
		LOGV(TAG, "mSecret  :" + mSecret);

		mLauncher = getIntent().getBooleanExtra(KEY_MODE_LAUCHER, false);	
		LOGV(TAG," mLauncher getBooleanExtra :" + mLauncher);

		Intent intent = new Intent();
		intent.setClass(this, FingerScanVerifyActivity.class);
		// Both flags are forwarded under the same keys.
		intent.putExtra(KEY_MODE_SECRET, mSecret);
		intent.putExtra(KEY_MODE_LAUCHER, mLauncher);
		startActivityForResult(intent, REQUEST_VERIFY);
	}

	protected void onStop() {
		LOGD(TAG, "onStop()");
		super.onStop();
	}

	protected void onDestroy() {
		LOGD(TAG, "onDestroy()");
		super.onDestroy();
	}

	/**
	 * A RESULT_BUMPER_OFF from any child is checked first, so it ends this activity whatever the
	 * request code was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOGD(TAG, "onActivityResult() resultCode :" + resultCode);
		LOGD(TAG,"");

		if (resultCode == FingerScanUtil.RESULT_BUMPER_OFF) {
			LOGV(TAG, "onActivityResult() RESULT_BUMPER_OFF");
			setResult(FingerScanUtil.RESULT_BUMPER_OFF);
			finish();
		} else if (requestCode == REQUEST_VERIFY) {
			// A result code not listed here matches no case, so the activity neither sets a result
			// nor finishes.
			switch (resultCode) {			
			case Activity.RESULT_CANCELED:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			case RESULT_VERIFY_OK:
				LOGV(TAG, "onActivityResult()"+ "REQUEST_VERIFY OK");
				setResult(RESULT_VERIFY_OK);
				finish();
				break;
			case RESULT_OTHER_APP_FINGERSCAN_FAIL:
				// The child's error code is only logged; the caller receives just
				// RESULT_OTHER_APP_FINGERSCAN_FAIL.
				int errorCode = data.getIntExtra("error_code", 0);
				LOGV(TAG, "onActivityResult() errorCode : "+ errorCode);
				setResult(RESULT_OTHER_APP_FINGERSCAN_FAIL);
				finish();
				break;
			}
		} else if (requestCode == REQUEST_ENROL) {
			switch (resultCode) {
			// A plain RESULT_OK from registration is translated to RESULT_ENROL_OK for the caller.
			case Activity.RESULT_OK:
				LOGV(TAG, "onActivityResult()" + "REQUEST_ENROL  OK");
				setResult(RESULT_ENROL_OK);
				finish();
				break;
			case Activity.RESULT_CANCELED:
				LOGV(TAG, "onActivityResult()" + " REQUEST_ENROL CANCEL ");
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			case FingerScanUtil.RESULT_BUMPER_OFF:
				LOGV(TAG, "onActivityResult() RESULT_BUMPER_OFF");
				setResult(FingerScanUtil.RESULT_BUMPER_OFF);
				finish();
				break;
			}
		} else if (requestCode == REQUEST_HELP) {
			LOGV(TAG, "onActivityResult()REQUEST_HELP");
			Intent intent = new Intent();
			intent.setClass(FingerScanActivity.this, FingerScanRegisterActivity.class);
			intent.putExtra(KEY_MODE_TYPE, TYPE_ACCESS_OTHER_APP);
			startActivityForResult(intent, REQUEST_ENROL);
		}
	}

	/**
	 * Builds the single managed dialog; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = null;
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SHOW_EMPTY_DATA:
			LOGD(TAG,"onCreateDialog() DIALOG_SHOW_EMPTY_DATA ");

			builder = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);                        
			
			// For example, a settings caller with dialog_type 1 and lock_type 3 gets the before
			// title and the PIN message, while a caller not from settings always gets the generic
			// texts.
			if(mIsFromSetting) {
				builder.setTitle(getTitleResourceId(mSettingDlgType, mSettingLockType));
				builder.setMessage(getMessageResourceId(mSettingDlgType, mSettingLockType));
			} else {
				builder.setTitle(R.string.empty_data_dlg_titile);
				builder.setMessage(R.string.empty_data_dlg_message);	
			}
			
			builder.setPositiveButton(R.string.empty_data_dlg_btn_txt,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(FingerScanActivity.this,
									FingerScanHelpActivity.class);
							intent.putExtra(KEY_MODE_TYPE, TYPE_ACCESS_OTHER_APP);
							LOGD(TAG,"getCallingPackage()" +getCallingPackage());
							// getCallingPackage is non-null only when this activity was started
							// for a result, so the null check covers plain startActivity launches.
							if(getCallingPackage() != null && getCallingPackage().equals("com.android.settings")) {
			                intent.putExtra(KEY_CALLING_LOCKSCREEN, true);
							} else {
			                intent.putExtra(KEY_CALLING_LOCKSCREEN, false);
							}
							startActivityForResult(intent, REQUEST_HELP);
						}
					});

			// Only the Cancel button adds the dialog-cancel extra; back or an outside touch goes
			// through the cancel listener and returns RESULT_CANCELED with no data.
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent();
							intent.putExtra(RESULT_ENROL_DIALOG_CANCEL, true);
							setResult(Activity.RESULT_CANCELED, intent	);
							finish();
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					setResult(Activity.RESULT_CANCELED);
					dialog.dismiss();
					finish();
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Back always ends with RESULT_CANCELED, even while a dialog is open or before any child has
	 * returned.
	 */
	public void onBackPressed() {
		LOGD(TAG, "onBackPressed()");
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle save) {
		super.onSaveInstanceState(save);
		Log.v(TAG, "onSaveInstanceState()");
	}

	/**
	 * dlgType 1 gives the "before" title for any lockType. Otherwise only lock types 2 to 4 map to
	 * the "after" title, and all else gives the generic empty-data title. For example, (1, 7)
	 * gives the before title, (0, 3) the after title, and (0, 5) the generic one.
	 */
	private int getTitleResourceId(int dlgType, int lockType) {
		int resId = R.string.empty_data_dlg_titile;

		if(dlgType == 1) {
			resId = R.string.fingerscan_dlg_title_before_chooselock_regi;
		}
		else {
			switch(lockType) {
			case 2:
			case 3:
			case 4:
				resId = R.string.fingerscan_dlg_title_after_chooselock_regi;
				break;
			}
		}
		return resId;
	}

	/**
	 * dlgType 1 maps lock types 2 to 5 to pattern, PIN, password and face unlock. Any other
	 * dlgType maps only 2 to 4. Unmatched pairs give the generic empty-data message.
	 */
	private int getMessageResourceId(int dlgType, int lockType) {
		int resId = R.string.empty_data_dlg_message;

		if(dlgType == 1) {
			switch(lockType) {
			case 2:
				resId = R.string.fingerscan_dlg_msg_before_chooselock_regi_pattern;
				break;
			case 3:
				resId = R.string.fingerscan_dlg_msg_before_chooselock_regi_pin;
				break;
			case 4:
				resId = R.string.fingerscan_dlg_msg_before_chooselock_regi_password;
				break;	
			case 5:
				resId = R.string.fingerscan_dlg_msg_before_chooselock_regi_faceunlock;
				break;
			}
		}
		else {
			switch(lockType) {
			case 2:
				resId = R.string.fingerscan_dlg_msgs_after_chooselock_regi_pattern;
				break;
			case 3:
				resId = R.string.fingerscan_dlg_msgs_after_chooselock_regi_pin;
				break;
			case 4:
				resId = R.string.fingerscan_dlg_msgs_after_chooselock_regi_password;
				break;	
			}
		}

		return resId;
	}
	
	/**
	 * Fires for whatever actions getBumperIntentFilter lists; every one of them is treated as the
	 * bumper going off.
	 */
	BroadcastReceiver mBumperStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LOGV(TAG,"intent.getAction() - " + intent.getAction());
			interrupted();
			finish();
		}
	};

	/**
	 * The state is re-read on resume because broadcasts sent while paused are not received;
	 * registration here is paired with the unregister in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mFingerUtil.getFingerScanBumperState(mContext) == mFingerUtil.BUMPER_STATE_OFF) 
			interrupted();
		registerReceiver(mBumperStateReceiver, mFingerUtil.getBumperIntentFilter());
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
		unregisterReceiver(mBumperStateReceiver);
	}
	
	/**
	 * Sets RESULT_BUMPER_OFF, the same code onActivityResult passes up from children, so callers
	 * see a single bumper-off signal.
	 */
	public void interrupted() {
		LOGV(TAG, "interrupted() - FingerScanUtil.RESULT_BUMPER_OFF");
		setResult(FingerScanUtil.RESULT_BUMPER_OFF);
		finish();
	}
}
