/*
 * Starts the screen that asks the user to confirm the backup lock chosen for fingerprint unlock.
 * launchConfirmationActivity reads the stored backup lock type from FingerScanUtil. It then builds
 * an explicit intent for either the pattern or the password confirmation activity in the
 * fingerscan package and starts it for a result under the caller's request code. When a fragment
 * is supplied, it receives the password result instead of the activity.
 */
package com.almero.app.fingerscan.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.util.Log;

import com.almero.stubs.LockPatternUtils;

public final class FingerScanChooseLockSettingsHelper {

    private final String TAG = FingerScanChooseLockSettingsHelper.class.getSimpleName();

    /**
     * These codes are compared against the value from getFingerScanBackupLock, and 0 has no case
     * in the switch.
     */
    private final int FINGERPRINT_BACKUPLOCK_UNLOCK = 0;
    private final int FINGERPRINT_BACKUPLOCK_PIN = 1;
    private final int FINGERPRINT_BACKUPLOCK_PATTERN = 2;
    private final int FINGERPRINT_BACKUPLOCK_PASSWORD = 3;
    private LockPatternUtils mLockPatternUtils;
    private Activity mActivity;
    private Fragment mFragment;
    private FingerScanUtil mFingerUtil;

    public FingerScanChooseLockSettingsHelper(Activity activity) {
        this.mActivity = activity;
        mLockPatternUtils = new LockPatternUtils(activity);
        mFingerUtil= new FingerScanUtil(activity);
    }

    public FingerScanChooseLockSettingsHelper(Activity activity, Fragment fragment) {
        this(activity);
        mFragment = fragment;
    }

    public LockPatternUtils utils() {
        return mLockPatternUtils;
    }

    /**
     * Returns true only if an activity was started; with lock 0 or any unlisted value nothing is
     * launched and false comes back. PIN and password share one screen, and message and details
     * reach only the pattern screen.
     */
    public boolean launchConfirmationActivity(int request,
            CharSequence message, CharSequence details, boolean bumper_state, int from_which_app, boolean new_register) {

        boolean launched = false;
        int lock = 0;

        // The backup lock type is looked up anew on every call rather than stored in the helper.
        lock = mFingerUtil.getFingerScanBackupLock(mActivity);

        switch (lock) {
            case FINGERPRINT_BACKUPLOCK_PIN:
                launched = confirmPassword(request, bumper_state, from_which_app,new_register);
                break;
            case FINGERPRINT_BACKUPLOCK_PATTERN:
                launched = confirmPattern(request, message, details, bumper_state, from_which_app,new_register);
                break;
            case FINGERPRINT_BACKUPLOCK_PASSWORD:
                launched = confirmPassword(request, bumper_state, from_which_app,new_register);
                break;
        }
        return launched;
    }

    /**
     * Always starts from mActivity, so the result arrives in the activity's onActivityResult even
     * when a fragment was supplied.
     */
    private boolean confirmPattern(int request, CharSequence message, CharSequence details, boolean bumper_state, int from_which_app, boolean new_register) {

        final Intent intent = new Intent();

        intent.putExtra("com.android.settings.FingerScanConfirmLockPattern.header", message);
        intent.putExtra("com.android.settings.FingerScanConfirmLockPattern.footer", details);
        intent.putExtra("fingerscan_bumper_state", bumper_state);
        intent.putExtra("from_which_app", from_which_app);
        intent.putExtra("new_register", new_register);
        intent.setClassName("com.almero.app.fingerscan",
                "com.almero.app.fingerscan.FingerScanConfirmLockPattern");
        
        mActivity.startActivityForResult(intent, request);
        return true;
    }

    private boolean confirmPassword(int request, boolean bumper_state, int from_which_app, boolean new_register) {
        Log.v(TAG, "confirmPassword()");

        final Intent intent = new Intent();
        intent.putExtra("fingerscan_bumper_state", bumper_state);
        intent.putExtra("from_which_app", from_which_app);
        intent.putExtra("new_register", new_register);
        intent.setClassName("com.almero.app.fingerscan",
                "com.almero.app.fingerscan.FingerScanConfirmLockPassword");
        // Starting from the fragment routes the result to the fragment's onActivityResult with the
        // same request code.
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, request);
        } else {
            mActivity.startActivityForResult(intent, request);
        }
        return true;
    }
}
