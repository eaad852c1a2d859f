/*
 * Shows four security rows (secret mode, lock screen, secret box, message) and lets the user link
 * finger scan to each app's lock. The activity hosts SecureSettingsFragment, which inflates the
 * rows and hands them back through the activity's fields and shared click listener. Each onResume
 * checks the finger scan switch through FingerScanUtil and listens for changes to it. It then
 * reads every app's lock type from a content provider, the keyguard or another package's
 * preferences, and pushes state and finger-used flags into the rows. A click either offers set-up
 * when no lock exists or launches that app's lock check, and a successful result marks finger scan
 * as used for that app.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.almero.stubs.LockPatternUtils;
import com.almero.app.fingerscan.utils.FingerScanUtil;

public class FingerScanSecureSettingsActivity extends PreferenceActivity {

	private final String TAG = FingerScanSecureSettingsActivity.class.getSimpleName();

	// Request id order 
	private final int SECRET_MODE_NEW = 10;
	/**
	 * Tens digit picks the target app and units digit picks the flow, 0 to set up a lock and 1 to
	 * confirm an existing one; onActivityResult handles each NEW/CONFIRM pair the same way.
	 */
	private final int SECRET_MODE_CONFIRM = 11;
	private final int LOCK_SCREEN_NEW = 20;
	private final int LOCK_SCREEN_CONFIRM = 21;
	private final int SECRET_BOX_NEW = 30;
	private final int SECRET_BOX_CONFIRM = 31;
	private final int MESSAGE_NEW = 40;
	private final int MESSAGE_CONFIRM = 41;

	//URI
	protected static final Uri CONTENT_URI_FOR_SECRET_MODE = Uri.parse("content://com.almero.app.secret.settings/table_secret_mode_settings");

	private static final String AUTHORITY = "com.almero.app.safebox";
	private static final String SCHEME = "content://";
	private static final String PATH_NOTES = "/settings";
	public static final Uri CONTENT_URI_FOR_SECRET_BOX = Uri.parse(SCHEME + AUTHORITY + PATH_NOTES);

	//LOCK
	protected static final int SECRET_BOX_LOCK_TYPE_FINGERSCAN	= 0;
	/**
	 * Codes stored in the lock_type and setting_type columns: getSecretModeState and
	 * getSecretBoxState map 1, 2, 3 onto PATTERN, PIN, PASSWORD and 0 or 9 onto NONE.
	 */
	protected static final int SECRET_BOX_LOCK_TYPE_PATTERN		= 1;
	protected static final int SECRET_BOX_LOCK_TYPE_PIN			= 2;
	protected static final int SECRET_BOX_LOCK_TYPE_PASSWORD	= 3;
	protected static final int SECRET_BOX_LOCK_TYPE_SETTING		= 9;

	// Lock screen and secret box results
	protected static final int LOCK_SCREEN_RESULT_VERIFY_OK = 1;
	/**
	 * Custom result codes accepted in onActivityResult alongside RESULT_OK; any other code leaves
	 * the finger-used flag unchanged.
	 */
	protected static final int SECRET_BOX_RESULT_VERIFY_OK = 31;
	protected static final int SECRET_BOX_RESULT_ENROL_OK = 32;
	protected static final int SECRET_BOX_RESULT_ADD_ENROL_OK = 33;

	// Finger scan result
	protected static final int SECRET_BOX_RESULT_OTHER_APP_FINGERSCAN_FAIL = 101;

	//DB
	protected static final String LOCK_TYPE = "lock_type";
	/**
	 * Column read from the secret box provider, while LOCK_TYPE is read from the secret mode
	 * provider.
	 */
	public static final String COLUMN_TYPE = "setting_type";


	// Action for New, Confirm Password
	private static final String ACTION_FOR_LOCK_SCREEN = "android.app.action.SET_NEW_PASSWORD";
	private Context mContext;
	private FingerScanUtil mFingerUtil;


	private final void LOGV(String tag, String msg) {
		FingerScanUtil.LOGV(tag, msg);
	}

	//Preference 
	private FingerScanSecureSettingsPreference mSecretMode;
	/**
	 * Assigned only in SecureSettingsFragment.onCreate, which runs once the committed transaction
	 * executes before onResume; getSecureStates and the click listener dereference them without
	 * null checks.
	 */
	private FingerScanSecureSettingsPreference mLockScreen;
	private FingerScanSecureSettingsPreference mSecretBox;
	private FingerScanSecureSettingsPreference mMessage;

	// State
	private int mSecretModeState;
	/**
	 * Hold FingerScanSecureSettingsPreference codes, or -1 from getLockScreenState; refreshed on
	 * each onResume and read by the click listener to choose between set-up and confirmation.
	 */
	private int mLockScreenState;
	private int mSecretBoxState;
	private int mMessageState;

	private boolean mIsFingerUsedForSecretMode;
	private boolean mIsFingerUsedForLockScreen;
	private boolean mIsFingerUsedForSecretBox;
	private boolean mIsFingerUsedForMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content,
				new SecureSettingsFragment()).commit();

		mContext = this;
		mFingerUtil = new FingerScanUtil(mContext);
	}

	/**
	 * Static, so the framework can create it again on restore; it writes its activity's
	 * preference fields and shares that activity's click listener.
	 */
	public static class SecureSettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FingerScanSecureSettingsActivity activity = (FingerScanSecureSettingsActivity) getActivity();

			addPreferencesFromResource(R.xml.secure_settings);
			setRetainInstance(true);

			// findPreference returns null if a key is missing from secure_settings; each cast and
			// call below assumes all four keys exist as FingerScanSecureSettingsPreference
			// entries.
			activity.mSecretMode = (FingerScanSecureSettingsPreference)findPreference("key_secret_mode");
			activity.mSecretMode.setOnPreferenceClickListener(activity.onPreferenceClickListener);
			activity.mSecretMode.setPreferenceImage(R.drawable.icon_security_secretmode);

			activity.mLockScreen = (FingerScanSecureSettingsPreference)findPreference("key_lock_screen");
			activity.mLockScreen.setOnPreferenceClickListener(activity.onPreferenceClickListener);
			activity.mLockScreen.setPreferenceImage(R.drawable.icon_security_lockscreeen);

			activity.mSecretBox = (FingerScanSecureSettingsPreference)findPreference("key_secret_box");
			activity.mSecretBox.setOnPreferenceClickListener(activity.onPreferenceClickListener);
			activity.mSecretBox.setPreferenceImage(R.drawable.icon_security_secretbox);

			activity.mMessage = (FingerScanSecureSettingsPreference)findPreference("key_message");
			activity.mMessage.setOnPreferenceClickListener(activity.onPreferenceClickListener);
			activity.mMessage.setPreferenceImage(R.drawable.icon_security_fingerprint);
		}
	}

	/**
	 * Rows whose state is NONE get the set-up dialog; rows with a lock start that app's lock check
	 * for a result, but only while finger scan is not yet marked as used for it, so tapping an
	 * already linked row does nothing.
	 */
	Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {

			if (preference == mSecretMode) {
				LOGV(TAG, "mSecretMode");
				if (mSecretModeState == FingerScanSecureSettingsPreference.NONE) {
					showSecureDialog(SECRET_MODE_NEW);
				} else if (mSecretModeState == FingerScanSecureSettingsPreference.PATTERN 
						|| mSecretModeState == FingerScanSecureSettingsPreference.PIN 
						|| mSecretModeState == FingerScanSecureSettingsPreference.PASSWORD) {
					if (!mFingerUtil.checkFingerScanUsedAppFlag(mContext, mFingerUtil.SECRET_MODE_LOCK)) {
						Intent intent = new Intent("com.almero.app.secret.LOCK_CHECK");
						startActivityForResult(intent, SECRET_MODE_CONFIRM);
					}
				}
			}

			else if (preference == mLockScreen) {
				LOGV(TAG, "mLockScreenState " + mLockScreenState);
				// ACCOUNT and the -1 unknown state from getLockScreenState match neither branch,
				// so clicks on this row are ignored in those states.
				if (mLockScreenState == FingerScanSecureSettingsPreference.NONE) {
					showSecureDialog(LOCK_SCREEN_NEW);
				} else if (mLockScreenState == FingerScanSecureSettingsPreference.PATTERN 
						|| mLockScreenState == FingerScanSecureSettingsPreference.PIN 
						|| mLockScreenState == FingerScanSecureSettingsPreference.PASSWORD
						|| mLockScreenState == FingerScanSecureSettingsPreference.FACE) {
					if (!mFingerUtil.checkFingerScanUsedAppFlag(mContext, mFingerUtil.LOCK_SCREEN)) {
						Intent intent = new Intent(ACTION_FOR_LOCK_SCREEN);
						// RESULT_OK or LOCK_SCREEN_RESULT_VERIFY_OK coming back under
						// LOCK_SCREEN_CONFIRM marks finger scan as used for the lock screen.
						intent.putExtra("only_for_confirm", true);
						startActivityForResult(intent, LOCK_SCREEN_CONFIRM);
					}
				}
			}

			else if (preference == mSecretBox) {
				LOGV(TAG, "mSecretBox");
				if (mSecretBoxState == FingerScanSecureSettingsPreference.NONE) {
					showSecureDialog(SECRET_BOX_NEW);
				} else {
					if (!mFingerUtil.checkFingerScanUsedAppFlag(mContext, mFingerUtil.SAFEBOX_LOCK)) {
						Intent intent = new Intent("com.almero.app.safebox.lockscreen");
						startActivityForResult(intent, SECRET_BOX_CONFIRM);
					}
				}
			}

			else if (preference == mMessage) {
				LOGV(TAG, "mMessage");
				if (mMessageState == FingerScanSecureSettingsPreference.NONE) {
					showSecureDialog(MESSAGE_NEW);
				} else {
					// The returned flag is not used and no activity is started for the message
					// row.
					mFingerUtil.checkFingerScanUsedAppFlag(mContext, mFingerUtil.MESSAGE_LOCK);
				}
			}
			// Returning false leaves the click unconsumed, so the framework's default handling of
			// the preference still runs.
			return false;
		}
	};


	/**
	 * Builds a non-cancelable yes/no dialog for one of the four NEW request ids passed by the
	 * click listener; Yes starts the matching set-up flow and No only closes the dialog.
	 */
	private void showSecureDialog(int what) {
		AlertDialog.Builder builder = null;
		String message = getString(R.string.secure_settings_setup_message);

		builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);


		switch (what) {
		case SECRET_MODE_NEW: {
			builder.setTitle(message);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent("com.almero.app.secret.SETUP_WIZARD");
					intent.putExtra("start_different_app", true);
					// Started with startActivity, not for a result, so no SECRET_MODE_NEW reply
					// reaches onActivityResult; the new state is picked up by getSecureStates on
					// the next onResume.
					startActivity(intent);
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			break;
		}
		case LOCK_SCREEN_NEW: {
			builder.setTitle(message);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(ACTION_FOR_LOCK_SCREEN);
					intent.putExtra("exclude_no_securities", true);
					// Started for a result, so a successful set-up under LOCK_SCREEN_NEW also
					// marks finger scan as used in onActivityResult.
					startActivityForResult(intent, LOCK_SCREEN_NEW);
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			break;
		}
		case SECRET_BOX_NEW: {
			builder.setTitle(message);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction("com.almero.app.safebox.lockscreen");
					startActivityForResult(intent, SECRET_BOX_NEW);
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			break;
		}
		case MESSAGE_NEW: {
			builder.setTitle(message);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			break;
		}
		}
		// The back key cannot dismiss the dialog, so the user must answer Yes or No.
		builder.setCancelable(false);
		Dialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onResume() {
		LOGV(TAG, "onResume()");
		super.onResume();

		// If the finger scan switch is already off on entry, the activity ends at once with
		// RESULT_BUMPER_OFF.
		int state = mFingerUtil.getFingerScanBumperState(mContext);
		if (state == mFingerUtil.BUMPER_STATE_OFF) {
			interrupted();
		}

		//broadcaster for the finger scan setting
		registerReceiver(mBumperStateReceiver, mFingerUtil.getBumperIntentFilter());
		getSecureStates();
	}

	/**
	 * Any broadcast matching FingerScanUtil's bumper filter closes the screen with
	 * RESULT_BUMPER_OFF; the intent is only logged, not inspected.
	 */
	BroadcastReceiver mBumperStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOGV(TAG, "intent.getAction() - " + intent.getAction());
			interrupted();
			finish();
		}
	};

	/**
	 * For each row: read the app's lock type, ask FingerScanUtil whether finger scan is used for
	 * it, then push both into the preference, which updates its label and finger mark.
	 */
	private void getSecureStates() {
		// Secret Mode
		mSecretModeState = getSecretModeState();
		mIsFingerUsedForSecretMode = mFingerUtil.checkFingerScanUsedAppFlag(mContext, mFingerUtil.SECRET_MODE_LOCK);
		mSecretMode.setPreferenceState(mSecretModeState, mIsFingerUsedForSecretMode);

		// Lock Screen
		mLockScreenState = getLockScreenState();
		mIsFingerUsedForLockScreen = mFingerUtil.checkFingerScanUsedAppFlag(mContext, mFingerUtil.LOCK_SCREEN);
		mLockScreen.setPreferenceState(mLockScreenState, mIsFingerUsedForLockScreen);

		// Secret Box
		mSecretBoxState = getSecretBoxState();
		mIsFingerUsedForSecretBox = mFingerUtil.checkFingerScanUsedAppFlag(mContext, mFingerUtil.SAFEBOX_LOCK);
		mSecretBox.setPreferenceState(mSecretBoxState, mIsFingerUsedForSecretBox);

		// Message
		mMessageState = getMessageState();
		mIsFingerUsedForMessage = mFingerUtil.checkFingerScanUsedAppFlag(mContext, mFingerUtil.MESSAGE_LOCK);
		mMessage.setPreferenceState(mMessageState, mIsFingerUsedForMessage);

		LOGV(TAG, "secret_mode " + mSecretModeState + ", lock_screen " + mLockScreenState 
				+ ", secret_box " + mSecretBoxState + ", message " + mMessageState);
	}

	/**
	 * Reads lock_type from the first row of the secret mode provider. A null cursor or empty
	 * result keeps type 0, which maps to NONE, as do 9 and any unlisted value since state starts
	 * at 0; for example a stored 2 becomes PIN.
	 */
	private int getSecretModeState() {
		int type = 0;
		int state = 0;
		Cursor cursor = getContentResolver().query(CONTENT_URI_FOR_SECRET_MODE,
				new String[] {LOCK_TYPE}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				type = cursor.getInt(0);
			}
		}

		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

		switch (type) {
		case SECRET_BOX_LOCK_TYPE_FINGERSCAN: {
			state = FingerScanSecureSettingsPreference.NONE;
			break;
		}
		case SECRET_BOX_LOCK_TYPE_SETTING: {
			state = FingerScanSecureSettingsPreference.NONE;
			break;
		}
		case SECRET_BOX_LOCK_TYPE_PATTERN: {
			state = FingerScanSecureSettingsPreference.PATTERN;
			break;
		}
		case SECRET_BOX_LOCK_TYPE_PIN: {
			state = FingerScanSecureSettingsPreference.PIN;
			break;
		}
		case SECRET_BOX_LOCK_TYPE_PASSWORD: {
			state = FingerScanSecureSettingsPreference.PASSWORD;
			break;
		}
		}
		return state;
	}

	/**
	 * Not secure gives NONE, weak biometric in use and installed gives FACE, otherwise the stored
	 * password quality decides; for example NUMERIC with a password enabled gives PIN, while
	 * NUMERIC without one stays NONE.
	 */
	private int getLockScreenState() {
		LockPatternUtils utils =  new LockPatternUtils(mContext);
		int quality = utils.getKeyguardStoredPasswordQuality();
		int state = FingerScanSecureSettingsPreference.NONE;

		LOGV(TAG, "getKeyguardStoredPasswordQuality() " + utils.getKeyguardStoredPasswordQuality());

		if (utils.isSecure()) {
			if (utils.usingBiometricWeak() && utils.isBiometricWeakInstalled()) {
				state = FingerScanSecureSettingsPreference.FACE;
			} else {
				switch (quality) {
				case DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED:
				case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING: {
					// A pattern-quality keyguard without an enabled pattern yields -1, which
					// setPreferenceState does not recognize, leaving the row's previous label.
					if (utils.isLockPatternEnabled()) {
						if (utils.isPermanentlyLocked()) {
							state = FingerScanSecureSettingsPreference.ACCOUNT;
						} else {
							state = FingerScanSecureSettingsPreference.PATTERN;
						}
					} else {
						// secure but no pattern set: unknown state
						state = -1;
					}
					break;
				}
				case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC: {
					if (utils.isLockPasswordEnabled()) {
						state = FingerScanSecureSettingsPreference.PIN;
					}
					break;
				}
				case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
				case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
				case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX: {
					if (utils.isLockPasswordEnabled()) {
						state = FingerScanSecureSettingsPreference.PASSWORD;
					}
				}
				default:
					break;
				}
			}
		}
		return state;
	}

	/**
	 * Same mapping as getSecretModeState, read from the setting_type column of the secret box
	 * provider; the default is SECRET_BOX_LOCK_TYPE_SETTING (9), so a missing row also yields
	 * NONE.
	 */
	private int getSecretBoxState() {
		int type = SECRET_BOX_LOCK_TYPE_SETTING;
		int state = 0;
		Cursor mCursor = getContentResolver().query(CONTENT_URI_FOR_SECRET_BOX, 
				new String[] {COLUMN_TYPE}, null, null, null);
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				type = mCursor.getInt(0);
			}
		}

		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}

		switch (type) {
		case SECRET_BOX_LOCK_TYPE_FINGERSCAN: {
			state = FingerScanSecureSettingsPreference.NONE;
			break;
		}
		case SECRET_BOX_LOCK_TYPE_SETTING: {
			state = FingerScanSecureSettingsPreference.NONE;
			break;
		}
		case SECRET_BOX_LOCK_TYPE_PATTERN: {
			state = FingerScanSecureSettingsPreference.PATTERN;
			break;
		}
		case SECRET_BOX_LOCK_TYPE_PIN: {
			state = FingerScanSecureSettingsPreference.PIN;
			break;
		}
		case SECRET_BOX_LOCK_TYPE_PASSWORD: {
			state = FingerScanSecureSettingsPreference.PASSWORD;
			break;
		}
		}

		return state;
	}

	/**
	 * Reads the message app's default shared preferences through a context for its package. A
	 * missing key defaults to 0 (NONE); 1 gives PATTERN and 2 gives PASSWORD, not PIN as in the
	 * other sources; if the package is not installed, NameNotFoundException is caught and NONE is
	 * returned.
	 */
	private int getMessageState() {
		int state = FingerScanSecureSettingsPreference.NONE;

		Context mMmsContext;
		try {
			mMmsContext = mContext.createPackageContext("com.almero.app.mms", Context.CONTEXT_IGNORE_SECURITY);

			// MODE_MULTI_PROCESS makes getSharedPreferences reload the file when it has changed on
			// disk, so values written by the other app's process are seen.
			SharedPreferences sp =  mMmsContext.getSharedPreferences(mMmsContext.getPackageName()+ "_preferences", 
					Context.MODE_MULTI_PROCESS);


			int type = sp.getInt("pref_key_chatting_style_msg_lock_type", SECRET_BOX_LOCK_TYPE_FINGERSCAN);
			LOGV(TAG, "getMessageState() type " + type);


			// message app lock types: 1 pattern, 2 password
			switch (type) {
			case SECRET_BOX_LOCK_TYPE_FINGERSCAN: {
				state = FingerScanSecureSettingsPreference.NONE;
				break;
			}
			case SECRET_BOX_LOCK_TYPE_PATTERN: {
				state = FingerScanSecureSettingsPreference.PATTERN;
				break;
			}
			case 2: {
				state = FingerScanSecureSettingsPreference.PASSWORD;
				break;
			}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return state;
	}

	/**
	 * Only marks finger scan as used on success; failures, cancellations and the message request
	 * ids change nothing. Secret mode accepts only RESULT_OK, lock screen also 1, secret box also
	 * 31, 32 and 33.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LOGV(TAG, "onActivityResult() requestCode " + requestCode + ", resultCode " + resultCode);

		switch (requestCode) {
		case SECRET_MODE_NEW:
		case SECRET_MODE_CONFIRM: {
			switch (resultCode) {
			case Activity.RESULT_OK: {
				mFingerUtil.setFingerScanUsed(mFingerUtil.SECRET_MODE_LOCK, true);
				break;
			}
			}
			break;
		}

		case LOCK_SCREEN_NEW:
		case LOCK_SCREEN_CONFIRM: {
			switch (resultCode) {
			case Activity.RESULT_OK:
			case LOCK_SCREEN_RESULT_VERIFY_OK: {
				mFingerUtil.setFingerScanUsed(mFingerUtil.LOCK_SCREEN, true);
				break;
			}
			}
			break;
		}

		case SECRET_BOX_NEW:
		case SECRET_BOX_CONFIRM: {
			switch (resultCode) {
			case Activity.RESULT_OK:
			case SECRET_BOX_RESULT_VERIFY_OK:
			case SECRET_BOX_RESULT_ENROL_OK:
			case SECRET_BOX_RESULT_ADD_ENROL_OK:{
				mFingerUtil.setFingerScanUsed(mFingerUtil.SAFEBOX_LOCK, true);
				break;
			}
			}
			break;
		}
		case MESSAGE_NEW:
		case MESSAGE_CONFIRM:
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Balances registerReceiver in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException, so the two calls must stay paired.
		unregisterReceiver(mBumperStateReceiver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Sets RESULT_BUMPER_OFF before finishing so the starting activity receives it; called both on
	 * entry when the switch is off and from the bumper receiver.
	 */
	public void interrupted(){
		LOGV(TAG, "interrupted() - FingerScanUtil.RESULT_BUMPER_OFF");
		setResult(FingerScanUtil.RESULT_BUMPER_OFF);
		finish();
	}

}
