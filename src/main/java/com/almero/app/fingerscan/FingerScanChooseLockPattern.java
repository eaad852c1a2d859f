/*
 * Lets the user draw a lock pattern as the fingerscan backup lock, drawn twice before it is
 * stored. As in the password chooser, the activity rewrites its intent so PreferenceActivity opens
 * only ChooseLockPatternFragment. It ends the screen with RESULT_BUMPER_OFF when the bumper is
 * found off on resume or the off broadcast arrives. Inside the fragment, the pattern listener and
 * the two footer buttons move a Stage value, and updateStage redraws the header, the buttons and
 * the pattern view from that value. A pattern that is too short or does not match is shown as
 * wrong and wiped after two seconds.
 */
package com.almero.app.fingerscan;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.widget.LinearLayoutWithDefaultTouchRecepient;
import com.android.internal.widget.LockPatternView;
import com.almero.app.fingerscan.utils.FingerScanUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts ChooseLockPatternFragment to choose the fingerscan backup lock pattern. It finishes with
 * RESULT_OK once the pattern is saved, RESULT_CANCELED on cancel or back, or with result 20 when
 * the bumper goes off while it is shown.
 */
public class FingerScanChooseLockPattern extends PreferenceActivity {

	private static final String TAG = FingerScanChooseLockPattern.class.getSimpleName();

	private FingerScanUtil mFingerUtil;
	/**
	 * The fragment sets this static flag from the launching intent. onResume only finishes on a
	 * stored bumper-off state while it is true, and a value from an earlier launch stays until a
	 * fragment view sets it again.
	 */
	static boolean mBumperState;

	private static final void LOGV(String tag, String msg) {
		FingerScanUtil.LOGV(tag, msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFingerUtil = new FingerScanUtil(this);
		// In the change-backup-lock mode the screen keeps the backup lock title
		if (getIntent().getIntExtra(mFingerUtil.KEY_MODE_TYPE, 0) == mFingerUtil.TYPE_SETTINGS_CHANGE_BACKUP_LOCK) {
			setTitle(R.string.fingerscan_backup_lock);
		}
	}

	@Override
	public Intent getIntent() {
		// Returns a fresh copy of the launching intent with the fragment extras added, so the
		// caller's extras survive and PreferenceActivity opens straight into the fragment.
		Intent modIntent = new Intent(super.getIntent());
		modIntent.putExtra(EXTRA_SHOW_FRAGMENT,
				ChooseLockPatternFragment.class.getName());
		modIntent.putExtra(EXTRA_NO_HEADERS, true);
		return modIntent;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Catches a bumper that went off while the screen was paused and the receiver was not
		// registered.
		int state = mFingerUtil.getFingerScanBumperState(this);
		if(state == mFingerUtil.BUMPER_STATE_OFF && mBumperState)
			interrupted();
		registerReceiver(mBumperStateReceiver, mFingerUtil.getBumperIntentFilter());
	}
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBumperStateReceiver);
	}
	/**
	 * Registered only while resumed; only the bumper-off action ends the screen.
	 */
	BroadcastReceiver mBumperStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOGV(TAG, "intent.getAction() - " + intent.getAction());

			String action = intent.getAction();
			if(action.equals("com.almero.app.fingerscan.bumper.test.off")) {
				interrupted();
			}
		}
	};

	public void interrupted(){
		LOGV(TAG, "interrupted() - FingerScanUtil.RESULT_BUMPER_OFF");
		setResult(FingerScanUtil.RESULT_BUMPER_OFF);
		finish();
	}
	/**
	 * Takes a pattern of at least MIN_PATTERN_CELLS cells, then the same pattern again to confirm
	 * it, and saves it as the backup lock.
	 */
	public static class ChooseLockPatternFragment extends Fragment implements View.OnClickListener {
		/**
		 * A first pattern with fewer cells gets ChoiceTooShort. For example, 3 cells are refused
		 * and an L of 4 cells is accepted. The confirmation is only compared with the first
		 * pattern, not counted.
		 */
		private static final int MIN_PATTERN_CELLS = 4;
		/**
		 * Milliseconds a pattern marked wrong stays on screen before it is wiped.
		 */
		private static final int WRONG_PATTERN_CLEAR_TIMEOUT_MS = 2000;
		public FingerScanUtil mFingerUtil;

		LockPatternView mLockPatternView;
		TextView mHeaderTextView;
		private Button mFooterLeftButton;
		private Button mFooterRightButton;
		private Stage mStage;
		// The first pattern, kept until it is drawn again
		private List<LockPatternView.Cell> mChosenPattern;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mFingerUtil = new FingerScanUtil(getActivity());
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.choose_lock_pattern, null);
			mHeaderTextView = (TextView) view.findViewById(R.id.headerText);
			mLockPatternView = (LockPatternView) view.findViewById(R.id.lockPattern);
			((LinearLayoutWithDefaultTouchRecepient) view.findViewById(R.id.topLayout))
					.setDefaultTouchRecepient(mLockPatternView);
			mFooterLeftButton = (Button) view.findViewById(R.id.footerLeftButton);
			mFooterRightButton = (Button) view.findViewById(R.id.footerRightButton);
			mFooterLeftButton.setOnClickListener(this);
			mFooterRightButton.setOnClickListener(this);

			// Writes the activity-wide static flag that the host's onResume check reads.
			mBumperState = getActivity().getIntent().getBooleanExtra("fingerscan_bumper_state", false);

			mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
			updateStage(Stage.Introduction);
			return view;
		}

		private LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

			// Starting or clearing a pattern cancels a pending wipe, so a wipe scheduled for an
			// earlier error cannot erase what the user is drawing now.
			public void onPatternStart() {
				mLockPatternView.removeCallbacks(mClearPatternRunnable);
			}

			public void onPatternCleared() {
				mLockPatternView.removeCallbacks(mClearPatternRunnable);
			}

			public void onPatternDetected(List<LockPatternView.Cell> pattern) {
				// In the two confirm stages, the drawing is compared with the first pattern
				// through their patternToString forms. In every other stage, including
				// ChoiceConfirmed, a drawing is taken as a new first choice and replaces
				// mChosenPattern.
				if (mStage == Stage.NeedToConfirm || mStage == Stage.ConfirmWrong) {
					if (mFingerUtil.patternToString(mChosenPattern).equals(mFingerUtil.patternToString(pattern))) {
						updateStage(Stage.ChoiceConfirmed);
					} else {
						updateStage(Stage.ConfirmWrong);
					}
				} else if (pattern.size() < MIN_PATTERN_CELLS) {
					updateStage(Stage.ChoiceTooShort);
				} else {
					// The view reuses its list, so keep a copy
					mChosenPattern = new ArrayList<LockPatternView.Cell>(pattern);
					updateStage(Stage.FirstChoiceValid);
				}
			}

			public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
			}
		};

		Runnable mClearPatternRunnable = new Runnable() {
			public void run() {
				mLockPatternView.clearPattern();
			}
		};

		@Override
		public void onClick(View v) {
			// The left button reads Retry while a first choice is shown (too short or valid) and
			// Cancel otherwise. Retry drops the held pattern and returns to Introduction, while
			// Cancel finishes with RESULT_CANCELED.
			if (v == mFooterLeftButton) {
				if (mStage == Stage.ChoiceTooShort || mStage == Stage.FirstChoiceValid) {
					// Retry
					mChosenPattern = null;
					mLockPatternView.clearPattern();
					updateStage(Stage.Introduction);
				} else {
					getActivity().setResult(RESULT_CANCELED);
					getActivity().finish();
				}
			} else if (mStage == Stage.FirstChoiceValid) {
				// Wipes the first drawing so the confirmation starts on an empty grid.
				mLockPatternView.clearPattern();
				updateStage(Stage.NeedToConfirm);
			} else if (mStage == Stage.ChoiceConfirmed) {
				saveBackupLock();
				getActivity().setResult(RESULT_OK);
				getActivity().finish();
			}
		}

		/**
		 * Saves the held pattern, passes null for the PIN and the password, and then marks the
		 * pattern as the active kind.
		 */
		private void saveBackupLock() {
			mFingerUtil.setFingerScanBackupLockPattern(getActivity(), mChosenPattern);
			mFingerUtil.setFingerScanBackupLockPin(getActivity(), null);
			mFingerUtil.setFingerScanBackupLockPassword(getActivity(), null);
			mFingerUtil.setFingerScanBackupLock(getActivity(), mFingerUtil.FINGERPRINT_BACKUPLOCK_PATTERN);
		}

		final void updateStage(Stage stage) {
			// mStage is set first because the pattern listener and onClick decide everything from
			// it.
			mStage = stage;
			boolean firstChoice = stage == Stage.Introduction || stage == Stage.ChoiceTooShort
					|| stage == Stage.FirstChoiceValid;
			// The left label is Retry only in the two stages where onClick treats it as Retry, and
			// Cancel in every other stage.
			mFooterLeftButton.setText(stage == Stage.ChoiceTooShort || stage == Stage.FirstChoiceValid
					? R.string.lockpattern_retry_button_text : R.string.lockpattern_tutorial_cancel_label);
			mFooterRightButton.setText(firstChoice ? R.string.lockpattern_continue_button_text
					: R.string.lockpattern_confirm_button_text);
			mFooterRightButton.setEnabled(stage == Stage.FirstChoiceValid || stage == Stage.ChoiceConfirmed);

			switch (stage) {
				case Introduction :
					mHeaderTextView.setText(R.string.lockpattern_recording_intro_header);
				break;
				case ChoiceTooShort :
					mHeaderTextView.setText(R.string.lockpattern_recording_incorrect_too_short);
				break;
				case FirstChoiceValid :
					mHeaderTextView.setText(R.string.lockpattern_pattern_entered_header);
				break;
				case NeedToConfirm :
					mHeaderTextView.setText(R.string.lockpattern_need_to_confirm);
				break;
				case ConfirmWrong :
					mHeaderTextView.setText(R.string.lockpattern_need_to_unlock_wrong);
				break;
				case ChoiceConfirmed :
					mHeaderTextView.setText(R.string.lockpattern_pattern_confirmed_header);
				break;
			}

			// Only the two error stages draw the pattern in the wrong style and schedule the wipe
			// after WRONG_PATTERN_CLEAR_TIMEOUT_MS.
			if (stage == Stage.ChoiceTooShort || stage == Stage.ConfirmWrong) {
				mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				postClearPatternRunnable();
			}
		}

		final void postClearPatternRunnable() {
			// Cancels any pending wipe before posting, so repeated errors leave one wipe, timed
			// from the latest error.
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
			mLockPatternView.postDelayed(mClearPatternRunnable,
					WRONG_PATTERN_CLEAR_TIMEOUT_MS);
		}
	}

	/**
	 * The flow is Introduction, then ChoiceTooShort or FirstChoiceValid, then NeedToConfirm, then
	 * ConfirmWrong or ChoiceConfirmed. Retry or a new first drawing can send it back.
	 */
	enum Stage {

		Introduction,

		ChoiceTooShort,

		FirstChoiceValid,

		NeedToConfirm,

		ConfirmWrong,

		ChoiceConfirmed
	}
}
