/*
 * Lets the user pick a numeric PIN or a password as the fingerscan backup lock, entered twice
 * before it is stored. The activity rewrites its own intent so that PreferenceActivity shows only
 * ChooseLockPasswordFragment, without headers, and isValidFragment admits only that fragment. The
 * fragment reads the quality and the length limits from the intent and validates the first entry.
 * It holds that entry in mFirstPassword and saves through FingerScanUtil only when the second
 * entry equals it. Meanwhile the activity watches the bumper through the static mBumperState,
 * which the fragment sets: a stored off state on resume, or the off broadcast while resumed, ends
 * the screen through interrupted().
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.almero.app.fingerscan.utils.FingerScanUtil;

/**
 * Hosts ChooseLockPasswordFragment to choose the fingerscan backup lock PIN or password. It
 * finishes with RESULT_OK once the secret is saved, RESULT_CANCELED on cancel or back, or with
 * result 20 when the bumper goes off while it is shown.
 */
public class FingerScanChooseLockPassword extends PreferenceActivity {
    private static final String TAG = FingerScanChooseLockPassword.class.getSimpleName();

    /**
     * Static flag shared with the fragment, which copies the fingerscan_bumper_state extra into it
     * when its view is created. onResume only treats a stored bumper-off state as an interruption
     * while it is true. Because it is static, a value from an earlier launch stays until a
     * fragment view sets it again.
     */
    static boolean mBumperState = false;
    private FingerScanUtil mFingerUtil;

    /**
     * Only the bumper-off action ends the screen; any other action delivered here is logged and
     * ignored.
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

    private static final void LOGV(String className, String text) {
        FingerScanUtil.LOGV(className, text);
    }

    @Override
    public Intent getIntent(){
        // Each call builds a fresh copy of the launching intent with the fragment extras added, so
        // the caller's extras are still there. PreferenceActivity reads EXTRA_SHOW_FRAGMENT and
        // EXTRA_NO_HEADERS from getIntent(), so it opens straight into the fragment, and the
        // fragment's getActivity().getIntent() sees the same extras.
        Intent modIntent = new Intent(super.getIntent());
        modIntent.putExtra(EXTRA_SHOW_FRAGMENT, ChooseLockPasswordFragment.class.getName());
        modIntent.putExtra(EXTRA_NO_HEADERS, true);
        return modIntent;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity refuses to load any fragment name for which this returns false, so no
        // other fragment can be shown here.
        return ChooseLockPasswordFragment.class.getName().equals(fragmentName);
    }

    /**
     * The first entry must pass validatePassword. The second must equal it exactly and is not
     * validated again, since it can only match an entry that already passed.
     */
    public static class ChooseLockPasswordFragment extends Fragment
    implements OnEditorActionListener, View.OnClickListener {
        public FingerScanUtil mFingerUtil;
        private TextView mPasswordEntry;
        TextView mHeaderText;
        private Button mNextButton;
        private static final long ERROR_MESSAGE_TIMEOUT = 3000;
        private Handler mHandler = new Handler();

        private boolean mIsAlpha;
        private int mPasswordMinLength;
        private int mPasswordMaxLength;
        // The first entry, kept until it is entered again; null while on the first entry
        private String mFirstPassword;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mFingerUtil = new FingerScanUtil(getActivity());

            Intent intent = getActivity().getIntent();
            // A missing extra means NUMERIC, so a caller that sends no quality gets PIN mode.
            int quality = intent.getIntExtra("lockscreen.password_type",
                    DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
            // A PIN for NUMERIC, a password for any quality above it
            mIsAlpha = quality > DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
            // When the caller leaves the limits out, entries must be 4 to 16 characters long.
            mPasswordMinLength = intent.getIntExtra("lockscreen.password_min", 4);
            mPasswordMaxLength = intent.getIntExtra("lockscreen.password_max", 16);
            LOGV(TAG, "onCreate() quality " + quality + ", min " + mPasswordMinLength
                    + ", max " + mPasswordMaxLength + ", mode " + intent.getIntExtra(mFingerUtil.KEY_MODE_TYPE, 0)
                    + ", fallback " + intent.getBooleanExtra(mFingerUtil.FINGERPRINT_BACKUP_LOCK_FALLBACK, false));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.choose_lock_password, null);

            mPasswordEntry = (TextView) view.findViewById(R.id.password_entry);
            mPasswordEntry.setOnEditorActionListener(this);
            // Password mode keeps the layout's input type. PIN mode replaces it with a numeric
            // password type, so the keyboard offers digits and the entry is masked.
            int currentType = mPasswordEntry.getInputType();
            mPasswordEntry.setInputType(mIsAlpha ? currentType
                    : InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

            mHeaderText = (TextView) view.findViewById(R.id.headerText);
            mNextButton = (Button) view.findViewById(R.id.next_button);
            mNextButton.setOnClickListener(this);
            view.findViewById(R.id.cancel_button).setOnClickListener(this);

            // Writes the activity-wide static flag, so the host's onResume check follows what this
            // launch asked for.
            mBumperState = getActivity().getIntent().getBooleanExtra("fingerscan_bumper_state", false);
            updateHeader();
            return view;
        }

        /**
         * The prompt and button label depend only on whether a first entry is held: choose and
         * continue without one, confirm and OK with one.
         */
        private void updateHeader() {
            if (mFirstPassword == null) {
                mHeaderText.setText(mIsAlpha ? R.string.lockpassword_choose_your_password_header
                        : R.string.lockpassword_choose_your_pin_header);
                mNextButton.setText(R.string.lockpassword_continue_label);
            } else {
                mHeaderText.setText(mIsAlpha ? R.string.lockpassword_confirm_your_password_header
                        : R.string.lockpassword_confirm_your_pin_header);
                mNextButton.setText(R.string.lockpassword_ok_label);
            }
        }

        /**
         * @return the message for an unacceptable password, or null if it may be used
         */
        private String validatePassword(String password) {
            // The checks run in order and the first failure wins: too short, too long, a non-digit
            // in PIN mode, then no letter in password mode. With limits 4 and 16, "12" fails as
            // too short and 17 digits fail as too long. "abc12" passes in password mode because it
            // contains letters.
            if (password.length() < mPasswordMinLength) {
                return getString(mIsAlpha ? R.string.lockpassword_password_too_short
                        : R.string.lockpassword_pin_too_short, mPasswordMinLength);
            }
            if (password.length() > mPasswordMaxLength) {
                return getString(mIsAlpha ? R.string.lockpassword_password_too_long
                        : R.string.lockpassword_pin_too_long, mPasswordMaxLength);
            }
            boolean hasLetter = false;
            for (int i = 0; i < password.length(); i++) {
                char c = password.charAt(i);
                // In PIN mode only the characters 0 to 9 pass, and the first other character
                // returns its message at once.
                if (!mIsAlpha && (c < '0' || c > '9')) {
                    return getString(R.string.lockpassword_pin_contains_non_digits);
                }
                // Letters are only checked in password mode, where an entry made only of digits
                // and symbols is refused.
                hasLetter |= Character.isLetter(c);
            }
            if (mIsAlpha && !hasLetter) {
                return getString(R.string.lockpassword_password_requires_alpha);
            }
            return null;
        }

        /**
         * There are three paths. With no first entry, the entry is validated, held, and the field
         * is cleared for the confirmation. If the second entry matches, the secret is saved and
         * the screen finishes with RESULT_OK. If it differs, the first entry is dropped so the
         * user starts over.
         */
        private void handleNext() {
            final String password = mPasswordEntry.getText().toString();

            if (mFirstPassword == null) {
                String error = validatePassword(password);
                if (error != null) {
                    showError(error);
                    return;
                }
                mFirstPassword = password;
                mPasswordEntry.setText(null);
                updateHeader();
            } else if (mFirstPassword.equals(password)) {
                saveBackupLock(password);
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else {
                // The reset comes before updateHeader and showError, so the prompt restored after
                // the error timeout is the choose prompt, not the confirm one.
                mFirstPassword = null;
                updateHeader();
                showError(getString(mIsAlpha ? R.string.lockpassword_confirm_passwords_dont_match
                        : R.string.lockpassword_confirm_pins_dont_match));
            }
        }

        /**
         * Stores the secret under its own kind, passes null for the other two kinds, clears the
         * pattern, and then records which kind is active.
         */
        private void saveBackupLock(String password) {
            Activity activity = getActivity();
            if (mIsAlpha) {
                mFingerUtil.setFingerScanBackupLockPassword(activity, password);
                mFingerUtil.setFingerScanBackupLockPin(activity, null);
                mFingerUtil.setFingerScanBackupLock(activity, mFingerUtil.FINGERPRINT_BACKUPLOCK_PASSWORD);
            } else {
                mFingerUtil.setFingerScanBackupLockPin(activity, password);
                mFingerUtil.setFingerScanBackupLockPassword(activity, null);
                mFingerUtil.setFingerScanBackupLock(activity, mFingerUtil.FINGERPRINT_BACKUPLOCK_PIN);
            }
            mFingerUtil.setFingerScanBackupLockPattern(activity, null);
        }

        /**
         * The message replaces the header for ERROR_MESSAGE_TIMEOUT (3000 ms), and then
         * updateHeader restores the prompt for the current step. Removing pending handler work
         * first means a second error restarts the 3 s wait, so an older callback cannot cut the
         * new message short.
         */
        private void showError(String msg) {
            mHeaderText.setText(msg);
            mPasswordEntry.setText(null);
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    updateHeader();
                }
            }, ERROR_MESSAGE_TIMEOUT);
        }

        @Override
        public void onClick(View v) {
            // Only the next and cancel buttons have this listener, so any other view id is treated
            // as cancel.
            if (v.getId() == R.id.next_button) {
                handleNext();
            } else {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // IME_NULL is what a hardware Enter key sends, so Enter, Done and Next all act like
            // the next button. Other actions return false and get the default handling.
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                handleNext();
                handled = true;
            }
            return handled;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFingerUtil = new FingerScanUtil(FingerScanChooseLockPassword.this);

        // In the change-backup-lock mode the screen keeps the backup lock title
        if (getIntent().getIntExtra(mFingerUtil.KEY_MODE_TYPE, 0) == mFingerUtil.TYPE_SETTINGS_CHANGE_BACKUP_LOCK) {
            setTitle(R.string.fingerscan_backup_lock);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Catches a bumper that went off while the screen was paused and the receiver was not
        // registered.
        int bumperState = mFingerUtil.getFingerScanBumperState(this);
        if (bumperState == mFingerUtil.BUMPER_STATE_OFF &&  mBumperState == true) {
            interrupted();
        }
        // The receiver is registered only between onResume and onPause, matching the unregister in
        // onPause.
        registerReceiver(mBumperStateReceiver, mFingerUtil.getBumperIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBumperStateReceiver);
    }

    /**
     * Finishes with FingerScanUtil.RESULT_BUMPER_OFF, so the caller can tell a bumper interruption
     * from RESULT_CANCELED.
     */
    public void interrupted(){
        LOGV(TAG, "interrupted() - FingerScanUtil.RESULT_BUMPER_OFF");
        setResult(FingerScanUtil.RESULT_BUMPER_OFF);
        finish();
    }
}
