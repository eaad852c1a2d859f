/*
 * Drives the reset screen by mode extra, through its alert dialogs and the real verify screen,
 * then checks that template rows and sensor templates agree. Mode 0 asks first and runs
 * verification, using mode 40, or 41 when the screen lock quality is fingerprint. It then removes
 * every finger; with a fingerprint lock it asks a second time and keeps only the verified finger.
 * Mode 35 removes fingers 0 and 1 and mode 36 removes fingers 5 to 9, while a PIN backup lock
 * stays.
 */
package com.almero.app.fingerscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;

import com.almero.app.fingerscan.utils.FingerScanUtil;
import com.almero.stubs.LockPatternUtils;
import com.crucialtec.biometric.FingerprintHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Reset (FingerScanResetActivity), with the real verify screen and the sensor stand-in's finger. */
@RunWith(RobolectricTestRunner.class)
public class ResetTest {

    private static final String KEY_MODE_TYPE = "key_Mode_type";
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Sensor on, an unplugged battery broadcast, and fingers 0, 1 and 5 enrolled both as templates
     * and as rows before each test.
     */
    @Before
    public void bumperOnAndThreeFingers() {
        SystemProperties.set("persist.finger.bumper.state", "1");
        FingerprintHandler.enableSensor();
        Fingers.battery();
        Fingers.enrol(0, "left thumb");
        Fingers.enrol(1, "left index");
        Fingers.enrol(5, "right thumb");
    }

    /** Template rows and sensor templates, as "rows / templates". */
    private String stored() {
        // Row indexes, then sensor indexes, each sorted; right after setup this gives "[0, 1, 5] /
        // [0, 1, 5]".
        return Arrays.toString(Fingers.rows()) + " / " + Arrays.toString(Fingers.templates());
    }

    private static FingerScanResetActivity open(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FingerScanResetActivity.class)
                .putExtra(KEY_MODE_TYPE, mode);
        return Robolectric.buildActivity(FingerScanResetActivity.class, intent).setup().get();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles so the click's dialogs and removals have taken effect before the next check.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void verifyThenEveryFingerRemoved() {
        FingerScanResetActivity reset = open(0);
        assertEquals(app.getString(R.string.reset_for_verify_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        // Fingers.verify swipes the right thumb and passes the verify result (31) back; the mode
        // the reset screen sent to verify was 40.
        assertEquals(40, Fingers.verify(reset, "right thumb").getIntExtra(KEY_MODE_TYPE, -1));
        assertEquals("[] / []", stored());
        assertTrue(reset.isFinishing());
    }

    @Test
    public void fingerprintScreenLockAsksFirstThenKeepsOnlyTheVerifiedFinger() {
        Settings.Secure.putInt(app.getContentResolver(), LockPatternUtils.KEY_QUALITY, LockPatternUtils.QUALITY_FINGERPRINT);
        FingerScanResetActivity reset = open(0);
        assertEquals(app.getString(R.string.reset_used_otherapp_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(41, Fingers.verify(reset, "left index").getIntExtra(KEY_MODE_TYPE, -1));

        assertEquals(app.getString(R.string.reset_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Nothing is removed until the second confirmation; after it, only finger 1, the verified
        // one, remains.
        assertEquals("[0, 1, 5] / [0, 1, 5]", stored());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[1] / [1]", stored());
        assertTrue(reset.isFinishing());
    }

    @Test
    public void verifiedFingerIsStillKeptWhenTheConfirmationIsRestored() {
        Settings.Secure.putInt(app.getContentResolver(), LockPatternUtils.KEY_QUALITY, LockPatternUtils.QUALITY_FINGERPRINT);
        ActivityController<FingerScanResetActivity> reset = Robolectric.buildActivity(FingerScanResetActivity.class,
                new Intent(app, FingerScanResetActivity.class)).setup();
        click(AlertDialog.BUTTON_POSITIVE);
        Fingers.verify(reset.get(), "left index");
        Bundle saved = new Bundle();
        // The state is saved after the verified finger is known, so the restored screen must still
        // keep finger 1.
        reset.saveInstanceState(saved).pause().stop().destroy();
        // The framework shows the saved confirmation again; Robolectric does not save managed dialogs, so it is shown here.
        Robolectric.buildActivity(FingerScanResetActivity.class, reset.getIntent()).setup(saved).get().showDialog(2);
        assertEquals(app.getString(R.string.reset_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[1] / [1]", stored());
    }

    @Test
    public void removingOneHandKeepsTheBackupLockWhileTheOtherHandHoldsFingers() {
        FingerScanUtil util = new FingerScanUtil(app);
        util.setFingerScanBackupLock(app, util.FINGERPRINT_BACKUPLOCK_PIN);
        // Mode 35 removes fingers 0 and 1, leaving 5; re-enrolling 1 then leaves the left hand one
        // finger while 36 removes the right hand.
        open(35);
        click(AlertDialog.BUTTON_POSITIVE);
        Fingers.enrol(1, "left index");
        open(36); // left hand only at 1, not at 0
        click(AlertDialog.BUTTON_POSITIVE);
        // The PIN backup lock survives each one-hand removal while the other hand holds a finger:
        // 1 after removing 5, then 9 after removing 1.
        assertEquals(util.FINGERPRINT_BACKUPLOCK_PIN, util.getFingerScanBackupLock(app));
        Fingers.enrol(9, "right little");
        open(35); // right hand only at 9, not at 5
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[9] / [9]", stored());
        assertEquals(util.FINGERPRINT_BACKUPLOCK_PIN, util.getFingerScanBackupLock(app));
    }

    @Test
    public void removeRightRemovesIndicesFiveToNineOnly() {
        // With 9 added, mode 36 removes both 5 and 9 and keeps the left-hand fingers 0 and 1.
        Fingers.enrol(9, "right little");
        FingerScanResetActivity reset = open(36);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[0, 1] / [0, 1]", stored());
        assertTrue(reset.isFinishing());
    }
}
