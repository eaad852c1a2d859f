/*
 * Robolectric tests for choosing the fingerscan backup lock through FingerScanChooseLockGeneric
 * and its PIN, password and pattern choosers, for changing it through FingerScanChangeBackupLock,
 * and for FingerScanVerifyBackupActivity. Each choose test presets all three secrets, picks one
 * kind and enters it twice. It hands the chooser's result back to the generic screen and checks
 * that the new kind is stored and the other two are cleared. The tests expect kind 1 for PIN, 2
 * for pattern and 3 for password. setUp turns the bumper property on and reports a secure lock
 * screen and a battery, and tearDown turns the bumper property off.
 */
package com.almero.app.fingerscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.widget.ListView;

import com.android.internal.widget.LockPatternView;
import com.almero.app.fingerscan.utils.FingerScanUtil;
import com.crucialtec.biometric.FingerprintHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Choose the backup lock (PIN, password, pattern), change it, and the verify-backup screen. */
@RunWith(RobolectricTestRunner.class)
public class BackupLockTest {
    /**
     * Cells as {row, column}: the top row from left to right, then one step down in the last
     * column. That makes four cells, exactly the pattern chooser's minimum.
     */
    private static final int[][] L_SHAPE = {{0, 0}, {0, 1}, {0, 2}, {1, 2}};
    private Application app;
    private FingerScanUtil util;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        util = new FingerScanUtil(app);
        SystemProperties.set("persist.finger.bumper.state", "1");
        // The device: a secure lock screen (password length limit 16) and a battery, not charging
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN, true);
        Fingers.battery();
    }

    @After
    public void tearDown() {
        SystemProperties.set("persist.finger.bumper.state", "0");
    }

    /** FingerScanChooseLockGeneric with no confirmation; with the fallback extra as the register screen starts it. */
    private Activity generic(boolean fallback, int mode) {
        // The extras a register screen sends. confirm_credentials false skips asking for the
        // current lock, and the mode and fallback values are chosen by each test.
        Intent start = new Intent(app, FingerScanChooseLockGeneric.class)
                .putExtra("fingerscan_backup_lock_fallback", fallback)
                .putExtra("confirm_credentials", false).putExtra("key_Mode_type", mode);
        return Robolectric.buildActivity(FingerScanChooseLockGeneric.class, start).setup().get();
    }

    /**
     * Finds the preference row with this key in the list adapter and clicks it. A missing key
     * fails with an AssertionError naming the key.
     */
    private static void clickRow(Activity activity, String key) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Idles the main looper after setup so work posted during start-up has run before the test
        // acts.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Presets a PIN, a password and a pattern, so each choose test can see that saving one kind
     * clears the other two.
     */
    private void presetOthers() {
        util.setFingerScanBackupLockPin(app, "9999");
        util.setFingerScanBackupLockPassword(app, "old1pass");
        util.setFingerScanBackupLockPattern(app, Arrays.asList(LockPatternView.Cell.of(2, 2), LockPatternView.Cell.of(2, 1),
                LockPatternView.Cell.of(2, 0), LockPatternView.Cell.of(1, 0)));
    }

    /**
     * Two equal entries pass validation and confirmation, so the chooser must finish with
     * RESULT_OK. That result is then fed to the generic screen as its onActivityResult would
     * receive it.
     */
    private Activity chooseSecret(Activity generic, String key, String secret) {
        clickRow(generic, key);
        IntentForResult next = shadowOf(generic).getNextStartedActivityForResult();
        assertEquals(FingerScanChooseLockPassword.class.getName(), next.intent.getComponent().getClassName());
        Activity chooser = open(FingerScanChooseLockPassword.class, next.intent);
        Fingers.enter(chooser, secret);
        Fingers.enter(chooser, secret);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        shadowOf(generic).receiveResult(next.intent, Activity.RESULT_OK, null);
        return chooser;
    }

    @Test
    public void choosePinStoresPinAndClearsOthers() {
        presetOthers();
        Activity generic = generic(true, 10);
        chooseSecret(generic, "unlock_set_pin", "1234");
        assertTrue(generic.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(generic).getResultCode());
        assertEquals(1, util.getFingerScanBackupLock(app));
        assertEquals("1234", util.getFingerScanBackupLockPin(app));
        assertNull(util.getFingerScanBackupLockPassword(app));
        // The tests expect a cleared pattern to read back as an empty string, while a cleared PIN
        // or password reads null.
        assertEquals("", util.getFingerScanBackupLockPattern(app));
    }

    @Test
    public void choosePasswordStoresPasswordAndClearsOthers() {
        presetOthers();
        Activity generic = generic(true, 10);
        chooseSecret(generic, "unlock_set_password", "abc12");
        assertEquals(Activity.RESULT_OK, shadowOf(generic).getResultCode());
        assertEquals(3, util.getFingerScanBackupLock(app));
        assertEquals("abc12", util.getFingerScanBackupLockPassword(app));
        assertNull(util.getFingerScanBackupLockPin(app));
        assertEquals("", util.getFingerScanBackupLockPattern(app));
    }

    @Test
    public void choosePatternStoresPatternAndClearsOthers() {
        presetOthers();
        Activity generic = generic(true, 10);
        clickRow(generic, "unlock_set_pattern");
        IntentForResult next = shadowOf(generic).getNextStartedActivityForResult();
        assertEquals(FingerScanChooseLockPattern.class.getName(), next.intent.getComponent().getClassName());
        Activity chooser = open(FingerScanChooseLockPattern.class, next.intent);
        Fingers.draw(chooser, L_SHAPE);
        assertEquals(chooser.getString(R.string.lockpattern_pattern_entered_header), Fingers.header(chooser));
        chooser.findViewById(R.id.footerRightButton).performClick();
        Fingers.draw(chooser, L_SHAPE);
        assertEquals(chooser.getString(R.string.lockpattern_pattern_confirmed_header), Fingers.header(chooser));
        chooser.findViewById(R.id.footerRightButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        shadowOf(generic).receiveResult(next.intent, Activity.RESULT_OK, null);

        assertEquals(Activity.RESULT_OK, shadowOf(generic).getResultCode());
        assertEquals(2, util.getFingerScanBackupLock(app));
        // The pattern is checked against freshly built cells of the same L shape, not against the
        // list that was drawn.
        assertTrue(util.checkFingerScanBackupLockPattern(app, Arrays.asList(LockPatternView.Cell.of(0, 0),
                LockPatternView.Cell.of(0, 1), LockPatternView.Cell.of(0, 2), LockPatternView.Cell.of(1, 2))));
        assertNull(util.getFingerScanBackupLockPin(app));
        assertNull(util.getFingerScanBackupLockPassword(app));
    }

    @Test
    public void tooShortOrTooLongPinAndMismatchedReentryShowTheirMessages() {
        Activity generic = generic(true, 10);
        clickRow(generic, "unlock_set_pin");
        Activity chooser = open(FingerScanChooseLockPassword.class, shadowOf(generic).getNextStartedActivityForResult().intent);
        Fingers.enter(chooser, "12");
        assertEquals(chooser.getString(R.string.lockpassword_pin_too_short, 4), Fingers.header(chooser));
        Fingers.enter(chooser, "12345678901234567");
        assertEquals("PIN must be at most 16 digits.", Fingers.header(chooser));
        Fingers.enter(chooser, "1234567890123456");
        assertEquals(chooser.getString(R.string.lockpassword_confirm_your_pin_header), Fingers.header(chooser));
        Fingers.enter(chooser, "1234567890123457");
        assertEquals(chooser.getString(R.string.lockpassword_confirm_pins_dont_match), Fingers.header(chooser));
        assertFalse(chooser.isFinishing());
    }

    @Test
    public void withoutFallbackExtraThePinScreenStillStarts() {
        Activity generic = generic(false, 0);
        clickRow(generic, "unlock_set_pin");
        Intent next = shadowOf(generic).getNextStartedActivity();
        assertEquals(FingerScanChooseLockPassword.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(generic.isFinishing());
    }

    @Test
    public void changeBackupLockVerifiesFingerThenChoosesNewLock() {
        Fingers.enrol(0, "thumb");
        util.setFingerScanBackupLockPin(app, "1111");
        util.setFingerScanBackupLock(app, 1);
        Activity change = open(FingerScanChangeBackupLock.class, new Intent(app, FingerScanChangeBackupLock.class));
        IntentForResult verifyIntent = shadowOf(change).getNextStartedActivityForResult();
        Activity verify = open(FingerScanVerifyActivity.class, verifyIntent.intent);
        // Advances the clock 300 ms before the swipe, so the verify screen is ready to take it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(FingerprintHandler.swipe("thumb"));
        ShadowLooper.idleMainLooper();
        assertEquals(31, shadowOf(verify).getResultCode());
        shadowOf(change).receiveResult(verifyIntent.intent, 31, null);

        Intent chooseIntent = shadowOf(change).getNextStartedActivity();
        assertTrue(change.isFinishing());
        ActivityController<FingerScanChooseLockGeneric> generic =
                Robolectric.buildActivity(FingerScanChooseLockGeneric.class, chooseIntent).setup();
        chooseSecret(generic.get(), "unlock_set_pin", "2468");
        assertEquals(app.getString(R.string.toast_change_backuplock), ShadowToast.getTextOfLatestToast());
        // The generic screen finishes only on the pause and resume that follow the toast.
        generic.pause().resume();
        assertTrue(generic.get().isFinishing());
        assertEquals(1, util.getFingerScanBackupLock(app));
        assertTrue(util.checkFingerScanBackupLockPin(app, "2468"));
        assertFalse(util.checkFingerScanBackupLockPin(app, "1111"));
    }

    @Test
    public void verifyBackupMapsOkTo31AndPassesBumperOff() {
        util.setFingerScanBackupLockPin(app, "1234");
        util.setFingerScanBackupLock(app, 1);
        Activity backup = open(FingerScanVerifyBackupActivity.class, new Intent(app, FingerScanVerifyBackupActivity.class));
        IntentForResult confirm = shadowOf(backup).getNextStartedActivityForResult();
        assertEquals(FingerScanConfirmLockPassword.class.getName(), confirm.intent.getComponent().getClassName());
        shadowOf(backup).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        assertEquals(31, shadowOf(backup).getResultCode());
        assertTrue(backup.isFinishing());

        backup = open(FingerScanVerifyBackupActivity.class, new Intent(app, FingerScanVerifyBackupActivity.class));
        confirm = shadowOf(backup).getNextStartedActivityForResult();
        shadowOf(backup).receiveResult(confirm.intent, 20, null);
        assertEquals(20, shadowOf(backup).getResultCode());

        backup = open(FingerScanVerifyBackupActivity.class, new Intent(app, FingerScanVerifyBackupActivity.class));
        app.sendBroadcast(new Intent(util.ACTION_BUMPER_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(20, shadowOf(backup).getResultCode());
        assertTrue(backup.isFinishing());
    }
}
