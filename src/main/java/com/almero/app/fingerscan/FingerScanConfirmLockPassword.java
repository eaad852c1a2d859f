/*
 * Asks the user to re-enter the fingerscan backup PIN or password on a preference-style screen
 * that shows one fragment. Each entry is checked through FingerScanUtil. A match finishes with
 * RESULT_OK and returns the text. A miss raises a static counter, and at five misses the entry is
 * disabled for 30 seconds using a static elapsed-realtime deadline. If AccountManager reports any
 * account, a dialog also offers an account-verification activity, and its result is passed on.
 * While resumed, the host activity listens for a bumper-off broadcast and then finishes with
 * RESULT_BUMPER_OFF.
 */
package com.almero.app.fingerscan;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.almero.stubs.LockPatternUtils;
import com.almero.app.fingerscan.utils.FingerScanUtil;

public class FingerScanConfirmLockPassword extends PreferenceActivity{
    private static final String TAG = FingerScanConfirmLockPassword.class.getSimpleName();

    /**
     * Shared by the activity and the fragment: onCreate resets it to 0 on a fresh launch or
     * restores it from saved state, and handleNext increments it on each miss.
     */
    public static int countWrongPin = 0;
    /** Until this elapsedRealtime the entry takes no PIN or password; static, so a relaunch keeps it. */
    static long sLockoutDeadline = 0;
    /**
     * The fragment's onCreateView reads these three values from the launching intent. mBumperState
     * decides whether a bumper-off state seen in onResume ends the screen, and mBumperState and
     * mNewRegister are passed on to the account-verification activity.
     */
    static boolean mBumperState = false;
	static boolean mNewRegister = false;
    private static int mWhichApp = 0;
    private FingerScanUtil mFingerUtil;
    /**
     * Set in the activity's onCreate. The static nested fragment uses it as the context of the
     * dialog in showCreateDialog.
     */
    private static Context mContext;

    /**
     * Registered in onResume and unregistered in onPause, so the broadcast acts only while the
     * screen is in front. Only the bumper "off" action ends the screen; any other action is just
     * logged.
     */
    BroadcastReceiver mBumperStateReceiver = new BroadcastReceiver(){
    	@Override
    	public void onReceive(Context context, Intent intent){
    		LOGV(TAG, "intent.getAction() - " + intent.getAction());
    		if (intent.getAction().equals("com.almero.app.fingerscan.bumper.test.off")) {
    			interrupted();
    		}
    	}
    };

    private static final void LOGD(String className, String text) {
        FingerScanUtil.LOGD(className, text);
    }
    private static final void LOGV(String className, String text) {
        FingerScanUtil.LOGV(className, text);
    }
    private static final void LOGE(String className, String text) {
        FingerScanUtil.LOGE(className, text);
    }

    @Override
    public Intent getIntent(){
        // Wraps the launching intent so PreferenceActivity opens ConfirmLockPasswordFragment
        // directly without a header list. The current counter is added each time the intent is
        // read.
        Intent modIntent = new Intent(super.getIntent());
        modIntent.putExtra(EXTRA_SHOW_FRAGMENT, ConfirmLockPasswordFragment.class.getName());
        modIntent.putExtra(EXTRA_NO_HEADERS, true);
        modIntent.putExtra("countWrongPin", countWrongPin);
        return modIntent;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Accepts only the fragment named in getIntent, so no other fragment can be injected
        // through EXTRA_SHOW_FRAGMENT.
        return ConfirmLockPasswordFragment.class.getName().equals(fragmentName);
    }

    /**
     * Holds the entry field, verifies each submission, shows errors and lockouts in the header,
     * and handles the account-verification result.
     */
    public static class ConfirmLockPasswordFragment extends Fragment
    implements OnEditorActionListener, TextWatcher {
        public FingerScanUtil mFingerUtil;
        public static final int REQUEST_GOOGLE_ACCOUNT = 10;
        private LockPatternUtils mLockPatternUtils;
        private TextView mPasswordEntry;
        TextView mHeaderText;
        private static final long ERROR_MESSAGE_TIMEOUT = 3000;
        private Handler mHandler = new Handler();
        private ImageView mIconImageView;
        private TextView mIconTextView;

        /**
         * Five misses trigger a lockout of LOCKOUT_TIMEOUT, which is 30000 ms.
         */
        public final int MAX_WRONG_PATTERN_PIN = 5;
        private static final long LOCKOUT_TIMEOUT = 30000;
        public final String FINGERPRINT_BACKUP_PASSWORD = "fingerscan_backup_lock_password";
        public final String PACKAGE_NAME = "com.almero.app.fingerscan";
        public final String ACTIVITY_GOOGLE_ACCOUNT = "com.almero.app.fingerscan.GoogleAccountVerifyActivity";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mFingerUtil = new FingerScanUtil(getActivity());
            mLockPatternUtils = new LockPatternUtils(getActivity());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            mLockPatternUtils.getKeyguardStoredPasswordQuality();
            View view = inflater.inflate(R.layout.confirm_lock_password, null);

            mPasswordEntry = (TextView) view.findViewById(R.id.password_entry);
            mPasswordEntry.setOnEditorActionListener(this);
            mPasswordEntry.addTextChangedListener(this);

            mHeaderText = (TextView) view.findViewById(R.id.headerText);
            // The lock counts as a password only when the stored backup-lock type equals the
            // password constant. Every other value is treated as a PIN, which sets the header and
            // the input type.
            final boolean isAlpha = mFingerUtil.getFingerScanBackupLock(getActivity()) == mFingerUtil.FINGERPRINT_BACKUPLOCK_PASSWORD;

            mHeaderText.setText(isAlpha ? R.string.lockpassword_confirm_your_password_header
                    : R.string.lockpassword_confirm_your_pin_header);

    		Activity activity = getActivity();
            mBumperState = activity.getIntent().getBooleanExtra("fingerscan_bumper_state", false);
            mWhichApp = activity.getIntent().getIntExtra("from_which_app", 0);
            mNewRegister = activity.getIntent().getBooleanExtra("new_register", false);
    		mIconImageView = (ImageView) view.findViewById(R.id.icon);
    		mIconTextView = (TextView) view.findViewById(R.id.icon_title);

    		// Values 0, 1 and 2 pick the icon and title. Any other value leaves the layout's
    		// defaults.
    		switch (mWhichApp){
    		case 0: //fingerprint
    			mIconImageView.setImageResource(R.drawable.icon_security_fingerprint);
    			mIconTextView.setText(R.string.icon_title_fingerprint);
    			break;
    		case 1: //secret mode setting
    			mIconImageView.setImageResource(R.drawable.icon_security_secretmode);
    			mIconTextView.setText(R.string.icon_title_secret_mode);
    			break;
    		case 2: //secret box setting
    			mIconImageView.setImageResource(R.drawable.icon_security_secretbox);
    			mIconTextView.setText(R.string.icon_title_secret_box);
    			break;
    		}

            // A PIN gets a numeric, masked keyboard. A password keeps the layout's own input type.
            int currentType = mPasswordEntry.getInputType();
            mPasswordEntry.setInputType(isAlpha ? currentType
                    : InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

            if (activity instanceof PreferenceActivity) {
                PreferenceActivity preferenceActivity = (PreferenceActivity) activity;
                preferenceActivity.showBreadCrumbs(getText(isAlpha ?
                        R.string.lockpassword_confirm_your_password_header
                        : R.string.lockpassword_confirm_your_pin_header),
                        getText(isAlpha ?
                                R.string.lockpassword_confirm_your_password_header
                                : R.string.lockpassword_confirm_your_pin_header));
            }

			// When the view is rebuilt after the limit was already reached, this only logs whether
			// accounts exist. The lockout itself is applied again in onResume.
			if (countWrongPin >= MAX_WRONG_PATTERN_PIN) {
				// google account  check...
				Account[] googleAccount = android.accounts.AccountManager.get(getActivity()).getAccounts();
				if (googleAccount.length == 0) { // google account is not existed...
					LOGV(TAG, "googleAccount== null");
				} else { // google account is existed...
					LOGV(TAG, "googleAccount!= null");
				}
			}

            return view;
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            handleLockout();
        }

        /** While the lockout lasts, the entry is disabled; it comes back when the lockout ends. */
        private void handleLockout() {
            // With the default deadline of 0 or a deadline that has passed, left is at most 0 and
            // the UI is left alone. Example: a lockout set at 10,000 ms has a deadline of 40,000;
            // if the screen resumes at 25,000, the entry is re-enabled 15,000 ms later.
            long left = sLockoutDeadline - SystemClock.elapsedRealtime();
            if (left <= 0) {
                return;
            }
            final boolean isAlpha = mFingerUtil.getFingerScanBackupLock(getActivity()) == mFingerUtil.FINGERPRINT_BACKUPLOCK_PASSWORD;
            // Drops any pending showError reset so it cannot replace the lockout header while the
            // lockout is still running.
            mHandler.removeCallbacksAndMessages(null);
            mPasswordEntry.setText(null);
            mPasswordEntry.setEnabled(false);
            mHeaderText.setText(R.string.txt_verify_5_fail_popup_title);
            mHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    mPasswordEntry.setEnabled(true);
                    mHeaderText.setText(isAlpha ? R.string.lockpassword_confirm_your_password_header
                            : R.string.lockpassword_confirm_your_pin_header);
                }
            }, left);
        }

        private void handleNext() {
            final String password = mPasswordEntry.getText().toString();
            mFingerUtil.getFingerScanBackupLock(getActivity());

            // The entry is rejected only when both the PIN check and the password check fail, so
            // text matching either one is accepted.
            if ( !mFingerUtil.checkFingerScanBackupLockPin(getActivity(), password) &&
                 !mFingerUtil.checkFingerScanBackupLockPassword(getActivity(), password) ) {

            	countWrongPin++;

            	// The fifth miss (the counter going from 4 to 5) reaches the limit. The counter is
            	// not reset here, so every miss after the first lockout starts another 30-second
            	// lockout.
            	if (countWrongPin >= MAX_WRONG_PATTERN_PIN) {
            		// google account  check...
            		Account[] googleAccount = android.accounts.AccountManager.get(getActivity()).getAccounts();
            		if (googleAccount.length == 0) { // google account is not existed...
            			LOGV(TAG, "googleAccount== null");
            		} else { // google account is existed...
            			LOGV(TAG, "googleAccount!= null");
                        showCreateDialog();
            		}
            		// The deadline must be set before handleLockout, which reads it to find the
            		// full 30000 ms left.
            		sLockoutDeadline = SystemClock.elapsedRealtime() + LOCKOUT_TIMEOUT;
            		handleLockout();
            		return;
            	}
                showError(R.string.lockpattern_need_to_unlock_wrong);

            } else {
            	// On success, the entered text is returned to the caller under the
            	// FINGERPRINT_BACKUP_PASSWORD key.
            	Intent intent = new Intent();
        		intent.putExtra(FINGERPRINT_BACKUP_PASSWORD, password);
        		getActivity().setResult(Activity.RESULT_OK, intent);
            	getActivity().finish();
            }
        }

        /**
         * Shows msg, clears the entry, and puts the confirm header back after
         * ERROR_MESSAGE_TIMEOUT (3 s).
         */
        private void showError(int msg) {
        	final boolean isAlpha = mFingerUtil.getFingerScanBackupLock(getActivity()) == mFingerUtil.FINGERPRINT_BACKUPLOCK_PASSWORD;
            mHeaderText.setText(msg);
            mPasswordEntry.setText(null);
            mHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    mHeaderText.setText(isAlpha ? R.string.lockpassword_confirm_your_password_header
                            : R.string.lockpassword_confirm_your_pin_header);
                }
            }, ERROR_MESSAGE_TIMEOUT);
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // IME_NULL covers the hardware Enter key, and Done and Next also submit. Other actions
            // return false so the system handles them.
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                handleNext();
                handled = true;
            }
            return handled;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
        }

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
            case REQUEST_GOOGLE_ACCOUNT:
    			switch (resultCode) {
        		case Activity.RESULT_OK:
                    LOGV(TAG, "onActivityResult() OK");
        			getActivity().setResult(Activity.RESULT_OK);
                	getActivity().finish();
        			break;
        		case Activity.RESULT_CANCELED:
                    LOGV(TAG, "onActivityResult() CANCELED : ");
        			break;
        		case FingerScanUtil.RESULT_BUMPER_OFF:
                    LOGV(TAG, "onActivityResult() RESULT_BUMPER_OFF");
        			getActivity().setResult(FingerScanUtil.RESULT_BUMPER_OFF);
                	getActivity().finish();
        			break;
                }
            	break;
            }

		}

        /**
         * "Yes" starts the verification activity by explicit class name with the bumper and
         * new-register flags. Its result returns to this fragment's onActivityResult because the
         * fragment's own startActivityForResult is used. "No" only dismisses the dialog.
         */
        private void showCreateDialog(){

	        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
	        alert_confirm.setMessage(R.string.confirm_password_msg).setTitle(R.string.confirm_password_title)
                    .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                    			Intent confirmIntent = new Intent();
                    			confirmIntent.setClassName(PACKAGE_NAME, ACTIVITY_GOOGLE_ACCOUNT);
                    			confirmIntent.putExtra("fingerscan_bumper_state", mBumperState);
                    			confirmIntent.putExtra("new_register", mNewRegister);
                    			startActivityForResult(confirmIntent, REQUEST_GOOGLE_ACCOUNT);
                            }
                    }).setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
	        alert_confirm.setCancelable(true);
	        AlertDialog alert = alert_confirm.create();
	        alert.show();
      }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the fragment can open its dialog, which builds on this context.
        mContext = this;
        mFingerUtil = new FingerScanUtil(FingerScanConfirmLockPassword.this);

        CharSequence msg = getText(R.string.lockpassword_confirm_your_password_header);
        showBreadCrumbs(msg, msg);

		// On recreation the count of misses is restored from the bundle. A fresh launch resets it
		// to 0 but leaves sLockoutDeadline unchanged.
		if (savedInstanceState != null){
			Log.v(TAG, "savedInstanceState != null()");
	        countWrongPin = savedInstanceState.getInt("countWrongPin", 0);
		} else {
			Log.v(TAG, "savedInstanceState == null()");
	        countWrongPin = 0;
		}
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("countWrongPin", countWrongPin);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The receiver is not registered while the screen is paused, so this check catches a
		// bumper that was turned off in the meantime. The screen ends only when the launcher
		// reported the bumper as on.
		int bumperState = mFingerUtil.getFingerScanBumperState(mContext);
		if (bumperState == mFingerUtil.BUMPER_STATE_OFF &&  mBumperState == true) {
			interrupted();
		}
		registerReceiver(mBumperStateReceiver, mFingerUtil.getBumperIntentFilter());
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBumperStateReceiver);
	}

	/**
	 * Called both from the receiver and from onResume. It reports RESULT_BUMPER_OFF to the caller
	 * and closes the screen.
	 */
	public void interrupted(){
		LOGV(TAG, "interrupted() - FingerScanUtil.RESULT_BUMPER_OFF");
		setResult(FingerScanUtil.RESULT_BUMPER_OFF);
		finish();
	}
}
