/*
 * Confirms the user's FingerScan backup lock pattern in a settings-style activity and reports the
 * outcome through the activity result. The activity's getIntent makes PreferenceActivity show
 * ConfirmLockPatternFragment without headers. The fragment reads the launch extras, checks each
 * drawn pattern with FingerScanUtil and finishes with RESULT_OK on a match. Wrong patterns raise a
 * static counter; from the fifth one a 30-second lockout is armed, and when the device has
 * accounts a dialog offers account verification. A bumper-off broadcast, a bumper-off state seen
 * on resume, or the verification activity's result can finish the activity with RESULT_BUMPER_OFF
 * instead.
 */
package com.almero.app.fingerscan;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.widget.LinearLayoutWithDefaultTouchRecepient;
import com.almero.stubs.LockPatternUtils;
import com.android.internal.widget.LockPatternView;
import com.almero.app.fingerscan.utils.FingerScanUtil;

import java.util.List;

public class FingerScanConfirmLockPattern extends PreferenceActivity {

	private static final String TAG = FingerScanConfirmLockPattern.class.getSimpleName();
	public static final long FAILED_ATTEMPT_COUNTDOWN_INTERVAL_MS = 1000L;
	public static final String HEADER_TEXT = "com.android.settings.FingerScanConfirmLockPattern.header";
	public static final String HEADER_WRONG_TEXT = "com.android.settings.FingerScanConfirmLockPattern.header_wrong";
	public static final String FOOTER_TEXT = "com.android.settings.FingerScanConfirmLockPattern.footer";
	public static final String PACKAGE = "com.android.settings";
	
	/**
	 * Static so the wrong-attempt count outlives a fragment recreation. The fragment saves it in
	 * its instance state and reads it back in onCreate.
	 */
	public static int countWrongPattern = 0;
	/** Until this elapsedRealtime the pad takes no pattern; static, so a relaunch keeps it. */
	static long sLockoutDeadline = 0;
	private FingerScanUtil mFingerUtil;
	/**
	 * Static, set in the activity's onCreate; the fragment's showCreateDialog uses it as the
	 * dialog context.
	 */
	private static Context mContext;
	/**
	 * These three are filled from launch extras in the fragment's onCreateView. Being static, they
	 * hold the previous launch's values until that runs again.
	 */
	private static int mWhichApp;
	static boolean mNewRegister;
	static boolean mBumperState;	

	private static final void LOGD(String tag, String msg) {
		FingerScanUtil.LOGD(tag, msg);
	}

	private static final void LOGV(String tag, String msg) {
		FingerScanUtil.LOGV(tag, msg);
	}

	private static final void LOGE(String tag, String msg) {
		FingerScanUtil.LOGE(tag, msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
        mFingerUtil = new FingerScanUtil(this);
		CharSequence msg = getText(R.string.lockpassword_confirm_your_pattern_header);
		showBreadCrumbs(msg, msg);       
	}
	
	@Override
	public Intent getIntent() {
		// Copies the launching intent and forces the fragment to show, with no headers. It also
		// carries the current wrong count as "countWrongPin".
		Intent modIntent = new Intent(super.getIntent());
		modIntent.putExtra(EXTRA_SHOW_FRAGMENT,
				ConfirmLockPatternFragment.class.getName());
		modIntent.putExtra(EXTRA_NO_HEADERS, true);
		modIntent.putExtra("countWrongPin", countWrongPattern);
		return modIntent;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A bumper-off state counts as an interruption only when the launch reported the bumper on
		// through the fingerscan_bumper_state extra.
		int state = mFingerUtil.getFingerScanBumperState(mContext);
		if(state == mFingerUtil.BUMPER_STATE_OFF && mBumperState)
			interrupted();
		// Registered here and unregistered in onPause, so bumper broadcasts are handled only while
		// the activity is in the foreground.
		registerReceiver(mBumperStateReceiver, mFingerUtil.getBumperIntentFilter());
	}
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBumperStateReceiver);
	}
	BroadcastReceiver mBumperStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOGV(TAG, "intent.getAction() - " + intent.getAction());
			
			String action = intent.getAction();
			// Only this action interrupts; any other action the filter lets through is just
			// logged.
			if(action.equals("com.almero.app.fingerscan.bumper.test.off")) {
				interrupted();
			}
		}
	};
	
	/**
	 * Sets RESULT_BUMPER_OFF before finishing so the caller can tell this exit apart from a
	 * confirmed pattern or a cancel.
	 */
	public void interrupted(){
		LOGV(TAG, "interrupted() - FingerScanUtil.RESULT_BUMPER_OFF");
		setResult(FingerScanUtil.RESULT_BUMPER_OFF);
		finish();
	}
	public static class ConfirmLockPatternFragment extends Fragment {
		public static final int REQUEST_GOOGLE_ACCOUNT = 10;
		private static final String KEY_NUM_WRONG_ATTEMPTS = "num_wrong_attempts";
		public FingerScanUtil mFingerUtil;

		/**
		 * Shared threshold: at this many wrong patterns a lockout is armed and the account dialog
		 * may be offered.
		 */
		public final int MAX_WRONG_PATTERN_PIN = 5;
		/**
		 * Saved, restored and reset on resume, but lockout and dialog decisions read
		 * countWrongPattern, not this field.
		 */
		private int mNumWrongConfirmAttempts;
		private CountDownTimer mCountdownTimer;
		private Handler mHandler = new Handler();
		private static final int WRONG_PATTERN_CLEAR_TIMEOUT_MS = 2000;
		/**
		 * Added to elapsedRealtime to form sLockoutDeadline, so the remaining time can be
		 * recomputed after a pause.
		 */
		private static final long LOCKOUT_TIMEOUT_MS = 30000;

		LockPatternView mLockPatternView;
		TextView mHeaderTextView;
		private TextView mIconTextView;
		private ImageView mIconImageView;
		CharSequence mHeaderText;
		private CharSequence mHeaderWrongText;

		public final String FINGERPRINT_BACKUP_PATTERN = "fingerscan_backup_lock_pattern";
		public final String PACKAGE_NAME = "com.almero.app.fingerscan";
		public final String ACTIVITY_GOOGLE_ACCOUNT = "com.almero.app.fingerscan.GoogleAccountVerifyActivity";
		
		private LockPatternUtils mLockPatternUtils;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			mFingerUtil = new FingerScanUtil(getActivity());			
			mLockPatternUtils = new LockPatternUtils(getActivity());
			// After a recreation the count continues from the saved state. A fresh start resets
			// the shared count to 0.
			if (savedInstanceState != null) {
				Log.v(TAG, "savedInstanceState != null()");
				countWrongPattern = savedInstanceState.getInt("countWrongPin", 0);
			} else {
				Log.v(TAG, "savedInstanceState == null()");
				countWrongPattern = 0;
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.confirm_lock_pattern,
					null);
			mHeaderTextView = (TextView) view.findViewById(R.id.headerText);
			mLockPatternView = (LockPatternView) view.findViewById(R.id.lockPattern);
			((LinearLayoutWithDefaultTouchRecepient) view.findViewById(R.id.topLayout))
					.setDefaultTouchRecepient(mLockPatternView);
			Intent intent = getActivity().getIntent();
			mBumperState = intent.getBooleanExtra("fingerscan_bumper_state", false);
			mWhichApp = getActivity().getIntent().getIntExtra("from_which_app",0);
			mNewRegister = getActivity().getIntent().getBooleanExtra("new_register", false);
			
			mIconImageView = (ImageView) view.findViewById(R.id.icon);
			mIconTextView = (TextView) view.findViewById(R.id.icon_title);
			// 0 (also the default when the extra is missing) shows the fingerprint icon, 1 secret
			// mode and 2 secret box; any other value keeps the layout's default icon and title.
			switch(mWhichApp){
				case 0:				
					mIconImageView.setImageResource(R.drawable.icon_security_fingerprint);
					mIconTextView.setText(R.string.icon_title_fingerprint);
					break;
				case 1:				
					mIconImageView.setImageResource(R.drawable.icon_security_secretmode);
					mIconTextView.setText(R.string.icon_title_secret_mode);
					break;
				case 2:				
					mIconImageView.setImageResource(R.drawable.icon_security_secretbox);	
					mIconTextView.setText(R.string.icon_title_secret_box);
					break;
				default:
					break;
			}
			if (intent != null) {

				mHeaderText = getResources().getString(R.string.master_clear_gesture_prompt);
				mHeaderWrongText = getResources().getString(R.string.lockpattern_need_to_unlock_wrong);
			}

			// Tactile feedback only when a FingerScan backup pattern is set
			mLockPatternView.setHapticFeedbackEnabled(mFingerUtil.isFingerScanBackupLock(getActivity()));
			mLockPatternView.setOnPatternListener(mConfirmExistingLockPatternListener);
			updateStage(Stage.NeedToUnlock);

			if (savedInstanceState != null) {
				mNumWrongConfirmAttempts = savedInstanceState.getInt(KEY_NUM_WRONG_ATTEMPTS);
				
			} else {
				// on first launch, if no lock pattern is set, then finish with
				// success (don't want user to get stuck confirming something
				// that doesn't exist).
				
				if (mFingerUtil.getFingerScanBackupLockPattern(getActivity()) == null) {
					LOGV(TAG, "getFingerScanBackupLockPattern == null");
					getActivity().setResult(RESULT_OK);
					getActivity().finish();
				}				
			}
			
			// When five or more wrong attempts carry over a recreation, the accounts are only
			// queried and logged here; the dialog itself is offered from updateStage.
			if(countWrongPattern >= MAX_WRONG_PATTERN_PIN) {
				
				Account[] googleAccount = AccountManager.get(getActivity())
						.getAccounts();
				if (googleAccount.length == 0) {
					LOGV(TAG, "googleAccount== null");
				} else {
					LOGV(TAG, "googleAccount!= null");
				}
			}
			// Clears the pad 2000 ms after the view is built.
			postClearPatternRunnable();
			
			return view;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// deliberately not calling super
			outState.putInt(KEY_NUM_WRONG_ATTEMPTS, mNumWrongConfirmAttempts);
			outState.putInt("countWrongPin", countWrongPattern);
		}

		@Override
		public void onPause() {
			super.onPause();

			// The pad stays disabled after the cancel; onResume recomputes the remaining lockout
			// and builds a new timer.
			if (mCountdownTimer != null) {
				mCountdownTimer.cancel();
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			mNumWrongConfirmAttempts = 0;
			updateStage(Stage.NeedToUnlock);
			// Runs after the NeedToUnlock reset, so a deadline still ahead disables the pad again
			// straight away.
			handleAttemptLockout();
		}

		/** While the lockout lasts, the pad is locked out; it unlocks when the lockout ends. */
		private void handleAttemptLockout() {
			long left = sLockoutDeadline - SystemClock.elapsedRealtime();
			if (left <= 0) {
				return;
			}
			updateStage(Stage.LockedOut);
			// Each tick, every 1000 ms, writes the same fixed message, so no number counts down.
			// For example, with 30000 ms left the header is rewritten about 30 times and onFinish
			// then re-enables input.
			mCountdownTimer = new CountDownTimer(left, FAILED_ATTEMPT_COUNTDOWN_INTERVAL_MS) {
				@Override
				public void onTick(long millisUntilFinished) {
					mHeaderTextView.setText(R.string.txt_verify_5_fail_popup_title);
				}

				@Override
				public void onFinish() {
					updateStage(Stage.NeedToUnlock);
				}
			}.start();
		}
		
		/**
		 * Start and clear events cancel the pending clear so a pattern being drawn is not wiped
		 * halfway.
		 */
		private LockPatternView.OnPatternListener mConfirmExistingLockPatternListener = new LockPatternView.OnPatternListener() {

			public void onPatternStart() {
				mLockPatternView.removeCallbacks(mClearPatternRunnable);
			}

			public void onPatternCleared() {
				mLockPatternView.removeCallbacks(mClearPatternRunnable);
			}

			public void onPatternDetected(List<LockPatternView.Cell> pattern) {
				if (mFingerUtil.checkFingerScanBackupLockPattern(getActivity(), pattern)) {
					
					Intent intent = new Intent();
					intent.putExtra(FINGERPRINT_BACKUP_PATTERN, mFingerUtil.patternToString(pattern));
					
					// Success is reported only through RESULT_OK; the intent built just above is
					// never handed to setResult.
					getActivity().setResult(RESULT_OK);
					getActivity().finish();
				} else {
					// updateStage raises countWrongPattern before the check below, so the check
					// sees this attempt included.
					updateStage(Stage.NeedToUnlockWrong);
					postClearPatternRunnable();					
					// Example: the count is 4, this wrong pattern makes it 5, and the deadline is
					// set to now + 30000 ms. Nothing here lowers the count, so each later wrong
					// pattern arms a fresh 30 s lockout.
					if (countWrongPattern >= MAX_WRONG_PATTERN_PIN) {
						sLockoutDeadline = SystemClock.elapsedRealtime() + LOCKOUT_TIMEOUT_MS;
						handleAttemptLockout();
					}
				}					
			}

			public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
			}
		};

		/**
		 * Shared by postClearPatternRunnable and the listener so the same instance can be removed
		 * before it is posted again.
		 */
		Runnable mClearPatternRunnable = new Runnable() {
			public void run() {
				mLockPatternView.clearPattern();
			}
		};

		/**
		 * Switches the header text and the pad's input state for a stage. NeedToUnlockWrong also
		 * counts one failed attempt, so it must be entered exactly once per wrong pattern.
		 */
		final void updateStage(Stage stage) {
			switch (stage) {
				case NeedToUnlock :
					if (mHeaderText != null) {
						mHeaderTextView.setText(mHeaderText);
					} else {
						mHeaderTextView
								.setText(R.string.lockpattern_need_to_unlock);
					}
	
					mLockPatternView.setEnabled(true);
					mLockPatternView.enableInput();
				break;
	
				case NeedToUnlockWrong :
					countWrongPattern++;
					LOGV(TAG, "NeedToUnlockWrong countWrongPattern: " + countWrongPattern);
					// From the fifth wrong pattern on, a dialog opens on every wrong attempt, but
					// only if AccountManager returns at least one account. With none, the lockout
					// alone applies.
					if (countWrongPattern >= MAX_WRONG_PATTERN_PIN) {
						Account[] googleAccount = AccountManager.get(getActivity())
								.getAccounts();
						if (googleAccount.length == 0) {
							LOGV(TAG, "googleAccount== null");
						} else {
							LOGV(TAG, "googleAccount!= null");
							showCreateDialog();
						}
					}
	
					if (mHeaderWrongText != null) {
						mHeaderTextView.setText(mHeaderWrongText);
					} else {
						mHeaderTextView.setText(R.string.lockpattern_need_to_unlock_wrong);
					}
		
					// Restores the prompt after 2000 ms. During a lockout the next onTick writes
					// the lockout message back within a second.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mHeaderTextView.setText(mHeaderText);					
						}
					}, WRONG_PATTERN_CLEAR_TIMEOUT_MS);
					// Input stays enabled, so a new pattern can be drawn while the wrong one is
					// still shown.
					mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
					mLockPatternView.setEnabled(true);
					mLockPatternView.enableInput();
				break;
	
				// The pad stays disabled until a NeedToUnlock stage re-enables it, from onFinish
				// or onResume.
				case LockedOut :
					mLockPatternView.clearPattern();
					mLockPatternView.setEnabled(false);
				break;

				default:
				break;
			}
		}

		/**
		 * Removing first keeps at most one clear pending, timed 2000 ms from the latest call.
		 */
		final void postClearPatternRunnable() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
			mLockPatternView.postDelayed(mClearPatternRunnable,
					WRONG_PATTERN_CLEAR_TIMEOUT_MS);
		}

		/**
		 * Only request 10, started by showCreateDialog, is handled.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if(requestCode == REQUEST_GOOGLE_ACCOUNT){
				switch(resultCode){
					case RESULT_OK:
						LOGV(TAG, "onActivityResult() OK");
						getActivity().setResult(RESULT_OK);
						getActivity().finish();
						break;
					// A cancelled verification keeps the activity open for another pattern
					// attempt.
					case RESULT_CANCELED:
						LOGV(TAG, "onActivityResult() CANCELED : ");
						break;
					// Passes the bumper-off result on to this activity's own caller.
					case FingerScanUtil.RESULT_BUMPER_OFF:
						LOGV(TAG, "onActivityResult() RESULT_BUMPER_OFF");
						getActivity().setResult(FingerScanUtil.RESULT_BUMPER_OFF);
						getActivity().finish();
						break;
					default:
						break;
					}
			}
		}		
		/**
		 * Offers verification through an account in place of the pattern. The request is started
		 * from the fragment, so its result comes back to this fragment's onActivityResult.
		 */
		private void showCreateDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setMessage(R.string.confirm_pattern_msg);
			builder.setTitle(R.string.confirm_pattern_title);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setClassName(PACKAGE_NAME, ACTIVITY_GOOGLE_ACCOUNT);
							intent.putExtra("fingerscan_bumper_state", mBumperState);
							intent.putExtra("new_register", mNewRegister);
							startActivityForResult(intent, REQUEST_GOOGLE_ACCOUNT);							
						}
					})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			builder.setCancelable(true);
			Dialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * NeedToUnlock shows the prompt with input on, NeedToUnlockWrong counts a failure and marks
	 * the pattern wrong, and LockedOut clears and disables the pad.
	 */
	enum Stage {

		NeedToUnlock,

		NeedToUnlockWrong,

		LockedOut
	}
}
